/*
 * Schedules periodic background cleaning with WorkManager, tagged "clear_task". schedule cancels
 * all work with that tag before it enqueues a new periodic CleanerBgWorker request, so repeated
 * calls replace the earlier request rather than adding to it. Period and backoff come from
 * FeatureFlags: 5760 minutes with a 60-minute exponential backoff under the current flag values.
 */
package com.taltezo.msgcleanerlib;

import android.content.Context;
import androidx.work.BackoffPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;
import kotlin.jvm.internal.Intrinsics;

public final class CleanerScheduler {
    public static final CleanerScheduler INSTANCE;
    private static String workName = "clear_task";

    private CleanerScheduler() {
    }

    static {
        INSTANCE = new CleanerScheduler();
        workName = "clear_task";
    }

    /**
     * Blocks on the future from getWorkInfosByTag. Any state other than CANCELLED counts as
     * running, including SUCCEEDED and FAILED. An empty list gives false. Checked exceptions from
     * get() are rethrown as they are through sneakyThrow.
     */
    public final boolean isClearTaskRunning(Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            List<WorkInfo> statuses = WorkManager.getInstance(context).getWorkInfosByTag(workName).get();
            for (WorkInfo workInfo : statuses) {
                if (workInfo.getState() != WorkInfo.State.CANCELLED) {
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void schedule(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        cancel(context);
        // With useTestIntervals false this is a 5760-minute (4-day) period.
        PeriodicWorkRequest.Builder bgBuilder = new PeriodicWorkRequest.Builder(CleanerBgWorker.class, FeatureFlags.INSTANCE.getLongDelayMinutes(), TimeUnit.MINUTES);
        bgBuilder.addTag(workName);
        bgBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, FeatureFlags.INSTANCE.getShortDelayMinutes(), TimeUnit.MINUTES);
        WorkManager.getInstance(context).enqueue(bgBuilder.build());
    }

    public final void cancel(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        WorkManager.getInstance(context).cancelAllWorkByTag(workName);
    }

    // rethrows checked exceptions of the future unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
