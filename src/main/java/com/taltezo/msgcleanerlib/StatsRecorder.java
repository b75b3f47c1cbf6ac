/*
 * Keeps usage statistics in AppSettings: counts and byte totals of clears run from the UI and in
 * the background, plus the time and size of the last background clear. getStatData reads every
 * counter into a StatData snapshot, treating a missing value as zero, while the record methods
 * read each current value, add to it and write the result back through the settings editor.
 */
package com.taltezo.msgcleanerlib;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Date;

public final class StatsRecorder {
    /**
     * All state lives in preferences and this class holds none, so several instances over the same
     * settings see the same numbers.
     */
    private final AppSettings settings;


    public StatsRecorder(@NonNull AppSettings settings) {
        this.settings = settings;
    }

    @NotNull
    public final StatsRecorder.StatData getStatData() {
        // Each getter is called twice, once for the null check and once for the value; the
        // argument order must match the StatData constructor, where swapping two long fields would
        // still compile.
        return new StatData(
                this.settings.getLaunchTimes().get() == null ? 0 : this.settings.getLaunchTimes().get(),
                this.settings.getClearTimesInUi().get() == null ? 0 : this.settings.getClearTimesInUi().get(),
                this.settings.getTotalClearedSizeInUi().get() == null ? 0L : this.settings.getTotalClearedSizeInUi().get(),
                this.settings.getLastBgTime().get() == null ? 0L : this.settings.getLastBgTime().get(),
                this.settings.getLastClearedSizeInBg().get() == null ? 0L : this.settings.getLastClearedSizeInBg().get(),
                this.settings.getClearTimesInBg().get() == null ? 0 : this.settings.getClearTimesInBg().get(),
                this.settings.getTotalClearedSizeInBg().get() == null ? 0L : this.settings.getTotalClearedSizeInBg().get());
    }

    public final void recordBgClear(long clearedSize) {
        // Time and count go in one apply(): after a background clear that freed 0, only these two
        // change, and lastClearedSizeInBg keeps the previous run's size.
        this.settings.getEditor().lastBgTimeKey().put(new Date().getTime())
                .clearTimesInBgKey().put((this.settings.getClearTimesInBg().get() == null ? 0 : this.settings.getClearTimesInBg().get()) + 1).apply();
        // Size fields are written only for a positive size: with a total of 5000 and clearedSize
        // 1200, lastClearedSizeInBg becomes 1200 and totalClearedSizeInBg 6200; with 0 both stay
        // as they were.
        if (clearedSize > 0L) {
            this.settings.getEditor().lastClearedSizeInBgKey().put(clearedSize)
                    .totalClearedSizeInBgKey().put(clearedSize + (this.settings.getTotalClearedSizeInBg().get() == null ? 0L : this.settings.getTotalClearedSizeInBg().get())).apply();
        }
    }

    public final void recordUiClear(long clearedSize) {
        // Unlike recordBgClear, count and total are written together even when clearedSize is 0,
        // which adds nothing to the total but still counts the clear.
        this.settings.getEditor().clearTimesInUiKey().put((this.settings.getClearTimesInUi().get() == null ? 0 : this.settings.getClearTimesInUi().get()) + 1)
                .totalClearedSizeInUiKey().put(clearedSize + (this.settings.getTotalClearedSizeInUi().get() == null ? 0L : this.settings.getTotalClearedSizeInUi().get())).apply();
    }

    /**
     * Immutable snapshot of the seven counters; equals and hashCode cover all seven fields, so two
     * snapshots are equal exactly when every counter matches.
     */
    public static final class StatData {
        private final int launchTimes;
        private final int clearTimesInUi;
        private final long totalClearedSizeInUi;
        private final long lastBgTime;
        private final long lastClearedSizeInBg;
        private final int clearTimesInBg;
        private final long totalClearedSizeInBg;


        public StatData(int launchTimes, int clearTimesInUi, long totalClearedSizeInUi,
                        long lastBgTime, long lastClearedSizeInBg, int clearTimesInBg,
                        long totalClearedSizeInBg) {
            super();
            this.launchTimes = launchTimes;
            this.clearTimesInUi = clearTimesInUi;
            this.totalClearedSizeInUi = totalClearedSizeInUi;
            this.lastBgTime = lastBgTime;
            this.lastClearedSizeInBg = lastClearedSizeInBg;
            this.clearTimesInBg = clearTimesInBg;
            this.totalClearedSizeInBg = totalClearedSizeInBg;
        }

        public final long getLastBgTime() {
            return lastBgTime;
        }

        public final long getLastClearedSizeInBg() {
            return lastClearedSizeInBg;
        }

        public final long getTotalClearedSizeInBg() {
            return totalClearedSizeInBg;
        }

        public final long getTotalClearedSizeInUi() {
            return totalClearedSizeInUi;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this != o) {
                if (o instanceof StatsRecorder.StatData) {
                    StatData other = (StatData) o;
                    // Plain == works because every field is primitive; the instanceof check above
                    // also rejects null.
                    if (this.launchTimes == other.launchTimes && this.clearTimesInUi == other.clearTimesInUi && this.totalClearedSizeInUi == other.totalClearedSizeInUi && this.lastBgTime == other.lastBgTime && this.lastClearedSizeInBg == other.lastClearedSizeInBg && this.clearTimesInBg == other.clearTimesInBg && this.totalClearedSizeInBg == other.totalClearedSizeInBg) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            // Combines the fields in declaration order with the usual multiplier 31.
            int result = (31 * this.launchTimes + this.clearTimesInUi) * 31;
            long bits = this.totalClearedSizeInUi;
            // Folds the long into an int by XORing its two halves: 0x100000001 gives 1 ^ 1 = 0,
            // the same hash as 0L.
            int hash = (int) (bits ^ bits >>> 32);
            result = 31 * (31 * (result + hash) + (int) (this.lastBgTime ^ this.lastBgTime >>> 32)) + (int) (this.lastClearedSizeInBg ^ this.lastClearedSizeInBg >>> 32);
            result = (31 * result + this.clearTimesInBg) * 31;
            bits = this.totalClearedSizeInBg;
            result += (int) (bits ^ bits >>> 32);
            return result;
        }

        @NotNull
        @Override
        public String toString() {
            return "StatData(launchTimes=" + this.launchTimes + ", clearTimesInUi=" + this.clearTimesInUi + ", totalClearedSizeInUi=" + this.totalClearedSizeInUi + ", lastBgTime=" + this.lastBgTime + ", lastClearedSizeInBg=" + this.lastClearedSizeInBg + ", clearTimesInBg=" + this.clearTimesInBg + ", totalClearedSizeInBg=" + this.totalClearedSizeInBg + ")";
        }
    }
}
