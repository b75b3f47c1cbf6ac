/*
 * Holds build-wide constants set once in the static initializer; several values are derived from
 * analyticsEnabled and useTestIntervals. With the current assignments this gives 5 retries, a
 * cache age of 2592000 seconds (30 days), a 5760-minute long delay and a 60-minute short delay.
 * Notifications follow analyticsEnabled.
 */
package com.taltezo.msgcleanerlib;

public final class FeatureFlags {
    private static final boolean testMode;
    private static final boolean firstRunFlag;
    public static final FeatureFlags INSTANCE;
    private static boolean analyticsEnabled;
    private static final boolean useTestIntervals;
    private static final boolean debugLogging;
    private static final boolean betaBuild;
    private static final int maxRetries;
    private static final int cacheMaxAgeSeconds;
    private static final long longDelayMinutes;
    private static final long shortDelayMinutes;
    private static boolean notificationsEnabled;

    private FeatureFlags() {
    }

    static {
        testMode = false;
        analyticsEnabled = true;
        notificationsEnabled = true;
        firstRunFlag = false;
        INSTANCE = new FeatureFlags();
        analyticsEnabled = true;
        useTestIntervals = false;
        debugLogging = false;
        // betaBuild simply mirrors testMode.
        betaBuild = testMode;
        // The derived values read the flags assigned above, so they are fixed once class
        // initialization ends.
        maxRetries = analyticsEnabled ? 5 : 0;
        cacheMaxAgeSeconds = analyticsEnabled ? 2592000 : 7200;
        // With useTestIntervals false: 5760 and 60 minutes. With it true: 15 and 1.
        longDelayMinutes = useTestIntervals ? 15L : 5760L;
        shortDelayMinutes = useTestIntervals ? 1L : 60L;
        notificationsEnabled = analyticsEnabled;
    }

    public final boolean isDebugLogging() {
        return debugLogging;
    }

    public final boolean isFirstRun() {
        return firstRunFlag;
    }

    public final boolean isTestMode() {
        return testMode;
    }

    public final boolean isBetaBuild() {
        return betaBuild;
    }

    public final int getMaxRetries() {
        return maxRetries;
    }

    public final long getLongDelayMinutes() {
        return longDelayMinutes;
    }

    public final long getShortDelayMinutes() {
        return shortDelayMinutes;
    }

    public final boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public final boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public final int getCacheMaxAgeSeconds() {
        return cacheMaxAgeSeconds;
    }
}
