/*
 * Predicates deciding which FileInfo entries a clean removes; ClearPeriods maps each period code
 * to one of these four implementations.
 */
package com.taltezo.msgcleanerlib;

import androidx.annotation.NonNull;

import java.util.Calendar;

public abstract class CleanFilter {
    public abstract boolean matches(@NonNull FileInfo fileInfo);

    @SuppressWarnings("MagicNumber")
    public static final class DateFilter extends CleanFilter {
        /**
         * Epoch milliseconds, fixed when the filter is built, so a filter kept past midnight keeps
         * the earlier day's cutoff.
         */
        private final long cutoffTime;

        public DateFilter(int field, int amount) {
            this.cutoffTime = computeCutoff(field, amount);
        }

        /**
         * Moves now by amount units of the Calendar field, then truncates to local midnight: on 15
         * March at 14:30 with MONTH and -1 the cutoff becomes 15 February 00:00.
         */
        private long computeCutoff(int field, int amount) {
            final Calendar cal = Calendar.getInstance();
            cal.add(field, amount);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime().getTime();
        }

        @Override
        public boolean matches(@NonNull FileInfo fileInfo) {
            // Strictly older only: a file modified exactly at the cutoff instant is kept.
            return fileInfo.getModified() < cutoffTime;
        }
    }


    public static final class SizeFilter extends CleanFilter {
        private final int minSize;

        public SizeFilter(int minSize) {
            this.minSize = minSize;
        }

        @Override
        public boolean matches(@NonNull FileInfo fileInfo) {
            // Inclusive bound: with 100 * 1024 a file whose size is exactly 102400 matches.
            return fileInfo.getSize() >= minSize;
        }
    }


    public static final class AlwaysFilter extends CleanFilter {
        @Override
        public boolean matches(@NonNull FileInfo fileInfo) {
            return true;
        }
    }


    public static final class NeverFilter extends CleanFilter {
        @Override
        public boolean matches(@NonNull FileInfo fileInfo) {
            return false;
        }
    }
}
