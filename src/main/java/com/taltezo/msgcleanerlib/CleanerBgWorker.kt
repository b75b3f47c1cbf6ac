/*
 * Runs as a WorkManager job that removes media files past the configured store period. doWork
 * first checks whether the app has an open activity, choosing the check by platform level, and
 * asks to be retried if it does. Otherwise it loads the files, keeps those the period filter
 * matches, backs up locked files, cleans the matched ones and records the cleaned amount. Any
 * exception is logged and also ends in a retry.
 */
package com.taltezo.msgcleanerlib

import android.annotation.TargetApi
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.taltezo.msgcleanerlib.logging.SafeLogger

class CleanerBgWorker(appContext: Context, params: WorkerParameters) :
    Worker(appContext, params) {

    /**
     * Check used before Lollipop: it scans all running tasks and is true only for a task whose
     * base activity is in this package, compared case-insensitively, with at least one activity.
     */
    private fun hasTaskOfThisApp(activityManager: ActivityManager) : Boolean
    {
        @Suppress("DEPRECATION")
        for (taskInfo in activityManager.getRunningTasks(Int.MAX_VALUE))
        {
            if (applicationContext.packageName.equals(taskInfo.baseActivity?.packageName, true))
            {
                if (taskInfo.numActivities > 0)
                    return true
            }
        }
        return false
    }

    /**
     * Uses app tasks from M, the foreground process from Lollipop, and running tasks before that.
     * A failure in any check counts as not running, so cleaning goes ahead.
     */
    private fun isActivityRunning(): Boolean {
        try {
            val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                return hasActiveAppTask(activityManager)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                return isAppProcessForeground(activityManager)
            }

            return hasTaskOfThisApp(activityManager)
        }
        catch (t: Throwable)
        {
            SafeLogger.logWarning("isActivityRunning", t, "");
        }
        return false
    }


    /**
     * True when a process at foreground importance lists this package among its packages.
     */
    fun isAppProcessForeground(activityManager: ActivityManager) : Boolean
    {
        for (proc in activityManager.runningAppProcesses) {
            if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (pkg in proc.pkgList) {
                    if (pkg == applicationContext.packageName) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Only this app's own tasks are returned, so no package comparison is needed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun hasActiveAppTask(activityManager: ActivityManager) : Boolean
    {
        for (task in activityManager.appTasks)
        {
            if (task.taskInfo.numActivities > 0)
                return true
        }
        return false
    }

    override fun doWork(): Result {

        try {
            SafeLogger.log(
                "CleanerBgWorker:doWork", "begin to clear"
            )

            // An open activity means the user may be in the app, so the run ends with retry and
            // WorkManager schedules it again under its backoff policy.
            if (isActivityRunning()) {
                SafeLogger.log(
                    "CleanerBgWorker:doWork", "skip due isActivityRunning() == true"
                )

                return Result.retry()
            }

            // Track event
            SafeLogger.logEvent("worker_start")

            val settings = AppSettings(applicationContext);

            val files = MediaFiles.loadFiles(settings)
            // 2 is passed as the fallback store period, and the resulting filter decides for each
            // file whether it is cleaned.
            val filter = ClearPeriods.INSTANCE.getFilter(settings.storePeriod.getOr(2))
            val filesToClean = files.filter { filter.matches(it) }.toList()

            // The early return happens only when notifications are enabled; otherwise an empty
            // list still goes through backup, cleaning and stat recording.
            if (filesToClean.isEmpty() && FeatureFlags.INSTANCE.isNotificationsEnabled)
                return Result.success();

            // A single token is shared by the backup and the cleaning step, and nothing here
            // cancels it.
            val cancellation = CancellationToken();
            FileCleaner().backupLockedFiles(settings, cancellation)
            // The returned value is recorded as the background clear and logged as clear_size_bg.
            val cleaned = FileCleaner().cleanFiles(filesToClean, cancellation, CleanupCallback())

            StatsRecorder(settings).recordBgClear(cleaned);
            SafeLogger.logValue("clear_size_bg", cleaned)

            return Result.success()


        }
        catch (t: Throwable)
        {
            SafeLogger.logError("CleanerBgWorker", t, "");
        }
        // Reached only after an exception, so the job is retried.
        return Result.retry()
    }
}
