package com.taltezo.msgcleanerlib;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Date;

public final class StatsRecorder {
    private final AppSettings settings;


    public StatsRecorder(@NonNull AppSettings settings) {
        this.settings = settings;
    }

    @NotNull
    public final StatsRecorder.StatData getStatData() {
        // A null stored value counts as 0. Each field is read twice, once for the check and once
        // for the value.
        return new StatData(
                this.settings.getLaunchTimes().b() == null ? 0 : this.settings.getLaunchTimes().b(),
                this.settings.getClearTimesInUi().b() == null ? 0 : this.settings.getClearTimesInUi().b(),
                this.settings.getTotalClearedSizeInUi().b() == null ? 0L : this.settings.getTotalClearedSizeInUi().b(),
                this.settings.getLastBgTime().b() == null ? 0L : this.settings.getLastBgTime().b(),
                this.settings.getLastClearedSizeInBg().b() == null ? 0L : this.settings.getLastClearedSizeInBg().b(),
                this.settings.getClearTimesInBg().b() == null ? 0 : this.settings.getClearTimesInBg().b(),
                this.settings.getTotalClearedSizeInBg().b() == null ? 0L : this.settings.getTotalClearedSizeInBg().b());
    }

    /**
     * The time and the count are written on every run. The size fields change only when something
     * was cleared, so a zero-size run leaves the previous lastClearedSizeInBg in place.
     */
    public final void recordBgClear(long clearedSize) {
        this.settings.getEditor().lastBgTimeKey().a(new Date().getTime())
                .clearTimesInBgKey().a((this.settings.getClearTimesInBg().b() == null ? 0 : this.settings.getClearTimesInBg().b()) + 1).a();
        if (clearedSize > 0L) {
            // Running total: with 300 stored and clearedSize 200, 500 is written.
            this.settings.getEditor().lastClearedSizeInBgKey().a(clearedSize)
                    .totalClearedSizeInBgKey().a(clearedSize + (this.settings.getTotalClearedSizeInBg().b() == null ? 0L : this.settings.getTotalClearedSizeInBg().b())).a();
        }
    }

    public final void recordUiClear(long clearedSize) {
        // Unlike the background path, the count and the size are updated together even when
        // clearedSize is 0.
        this.settings.getEditor().clearTimesInUiKey().a((this.settings.getClearTimesInUi().b() == null ? 0 : this.settings.getClearTimesInUi().b()) + 1)
                .totalClearedSizeInUiKey().a(clearedSize + (this.settings.getTotalClearedSizeInUi().b() == null ? 0L : this.settings.getTotalClearedSizeInUi().b())).a();
    }

    /**
     * Snapshot of the stored counters. equals, hashCode and toString cover all seven fields.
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
            // Standard 31-multiplier chaining over the fields in declaration order. Each long is
            // folded to an int by XOR-ing its high and low halves.
            int result = (31 * this.launchTimes + this.clearTimesInUi) * 31;
            long bits = this.totalClearedSizeInUi;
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
