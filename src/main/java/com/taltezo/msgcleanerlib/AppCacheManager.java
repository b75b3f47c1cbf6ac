/*
 * Keeps one process-wide cache of found media files and of the measured app cache size, and fills
 * or empties both on worker threads. init must run first: every broadcast uses the stored context,
 * and getFiles and the excluded-path methods use the stored settings. loadAsync fills files and
 * cacheSize, then announces event_load_done. clearAppCacheAsync clears each cache path, measures
 * cacheSize again and announces event_clear_app_cache_done. Access to files goes through loadLock,
 * while cacheSize is volatile and written as a whole value. Excluded paths live in settings as one
 * semicolon-joined string that each call reads and rewrites.
 */
package com.taltezo.msgcleanerlib;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltezo.msgcleanerlib.logging.SafeLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

final public class AppCacheManager {
    /**
     * The single shared instance; the constructor is private, so getInstance and
     * Companion.getInstance both return this object.
     */
    final private static AppCacheManager INSTANCE = new AppCacheManager();
    /**
     * Monitor held around every read and write of files: in getFiles, in clearFiles and on the
     * loader thread.
     */
    final private LoadLock loadLock = new LoadLock();

    /**
     * Found files; null before the first completed load and after clearFiles, and an empty list
     * after a failed load.
     */
    private List<FileInfo> files;

    private AppSettings settings;

    private Context context;
    /**
     * True from the start of loadAsync until its worker has stored both results; a second
     * loadAsync call in that span returns at once.
     */
    private boolean loading;

    public static final Companion Companion = new Companion();
    /**
     * Summed size over all cache paths; -1 until first measured, and -1 again after a measuring
     * error.
     */
    private volatile long cacheSize = -1;

    private AppCacheManager() {
    }

    /**
     * Adds up the selector's result for each item, e.g. sizes 10 and 20 give 30; an empty list
     * gives 0.
     */
    private <T> long sumOfSizes(List<? extends T> list, Function1<? super T, Long> selector) {
        long sum = 0;

        for (T item: list) {
            sum += selector.invoke(item).longValue();
        }

        return sum;
    }

    /**
     * Parses the stored semicolon-separated string into a set and drops blank entries: "a;;b; "
     * gives {a, b}, and a null value gives an empty set. Each call builds a new set, so callers
     * may change it without touching settings.
     */
    private HashSet<String> readExcludedPaths(AppSettings settings) {
        String value = settings.getLockedFiles().get();

        if (value == null) {
            value = "";
        }

        // A limit of 0 puts no cap on the number of pieces.
        Iterable<String> paths = StringsKt.split(value, new String[] {";"}, false, 0);
        Collection<String> destination = new ArrayList<>();

        for (Object element : paths) {
            if (!StringsKt.isBlank((String) element)) {
                destination.add((String) element);
            }
        }

        return CollectionsKt.toHashSet(destination);
    }

    /**
     * Joins the set with ';' and uses no prefix, postfix or limit, so {a, b} is stored as "a;b" in
     * hash-set order, the form readExcludedPaths parses back.
     */
    private void saveExcludedPaths(AppSettings settings, HashSet<String> set) {
        String value = CollectionsKt.joinToString(set, ";", "", "", -1, "...", null);

        settings.getEditor().lockedFilesKey()
                .put(value)
                .apply();
    }

    /**
     * Loads the file list synchronously on the calling thread and logs its load time, file count
     * and total size. When no list is held yet, a load faster than 500 ms is padded out: a 200 ms
     * load sleeps 300 ms more.
     */
    private List<FileInfo> loadFiles() throws InterruptedException {
        long startTime = new Date().getTime();

        // Read before loading, so the padding applies only to the first load or to the first load
        // after clearFiles.
        boolean updateRequired = this.files == null;

        AppSettings settings = new AppSettings(context);
        List<FileInfo> result = MediaFiles.INSTANCE.loadFiles(settings);

        long loadTime = (new Date()).getTime() - startTime;
        SafeLogger.INSTANCE.logValue("load_time", loadTime);
        long profileTime = 500;

        if ((loadTime < profileTime) && updateRequired) {
            // Wait out the minimum duration
            Thread.sleep(profileTime - loadTime);
        }

        SafeLogger.INSTANCE.logValue("found_files", result.size());
        SafeLogger.INSTANCE.logValue("found_size", sumOfSizes(result, FileSizeSelector.INSTANCE));

        return result;
    }

    private void broadcastClearBegin() {
        Intent intent = new Intent("event_clear_app_cache_begin");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastLoadBegin() {
        Intent intent = new Intent("event_load_begin");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastClearDone() {
        Intent intent = new Intent("event_clear_app_cache_done");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Unlike the other three broadcasts, this one dispatches synchronously: receivers run on the
     * calling thread, here the loader thread, before the method returns.
     */
    private void broadcastLoadDone() {
        Intent intent = new Intent("event_load_done");
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    /**
     * Must run before any other instance method. It stores the context for broadcasts and the
     * settings for the excluded-path methods.
     */
    public final void init(Context context) {
        this.context = context;
        this.settings = new AppSettings(this.context);
    }

    /**
     * Returns the held list under the lock, or null when nothing is loaded. Before returning, it
     * marks as selected each file whose full path is in the excluded set. Files already selected
     * stay selected, so this never clears a selection.
     */
    public final List<FileInfo> getFiles() {
        synchronized (loadLock) {
            List<FileInfo> result = this.files;

            if (result != null) {
                // Set selection
                HashSet<String> excludedPaths = readExcludedPaths(settings);

                for (FileInfo cleanerFile: result) {
                    cleanerFile.setSelected(cleanerFile.isSelected() || excludedPaths.contains(cleanerFile.getFullPath()));
                }
            }

            return result;
        }
    }

    public final long getCacheSize() {
        return cacheSize;
    }

    /**
     * Each call reads settings anew and returns a new set.
     */
    public final HashSet<String> getExcludedPaths() {
        return readExcludedPaths(settings);
    }

    /**
     * Read, add, write back. Adding a path that is already present rewrites the same set.
     */
    public final void addExcludedPath(String path) {
        HashSet<String> paths = readExcludedPaths(settings);
        paths.add(path);
        saveExcludedPaths(settings, paths);
    }

    /**
     * Removing a path that is absent leaves the set unchanged but still rewrites it.
     */
    public final void removeExcludedPath(String path) {
        HashSet<String> paths = readExcludedPaths(settings);
        paths.remove(path);
        saveExcludedPaths(settings, paths);
    }

    /**
     * Dropping the list makes getFiles return null and makes the next loadFiles apply its 500 ms
     * minimum.
     */
    public final void clearFiles() {
        synchronized (loadLock) {
            files = null;
        }
    }

    /**
     * Starts one background load and returns. The begin event is sent from the calling thread
     * before the worker starts.
     */
    public final void loadAsync() {
        if (loading)
            return;

        loading = true;

        broadcastLoadBegin();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        List<FileInfo> list = loadFiles();

                        synchronized (loadLock) {
                            files = list;
                        }
                    } catch (Throwable e) {
                        synchronized (loadLock) {
                            files = CollectionsKt.emptyList();
                        }

                        SafeLogger.INSTANCE.logError("loadAsync.loadFilesThreadFunc", e, "");
                    }

                    try {
                        // Summed apart and stored once, so readers on other threads never see a
                        // partial total.
                        long size = 0;

                        // The cache size is measured even when the file load failed.
                        for (String path: VariantHolder.INSTANCE.getVariant().getCachePaths()) {
                            size += AppCacheHelper.INSTANCE.getCacheSize(path);
                        }
                        cacheSize = size;
                    } catch (Throwable e) {
                        // A failure on any path discards the partial sum and marks the size as
                        // unknown.
                        cacheSize = -1;

                        SafeLogger.INSTANCE.logError("loadAsync.AppCacheHelper", e, "");
                    }

                    // Cleared before the done events, so a receiver reacting to the first event
                    // can start a new load.
                    loading = false;

                    broadcastLoadDone();

                    // Send the done event once more after a second
                    Thread.sleep(1000);
                    broadcastLoadDone();
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }

            // Rethrows any throwable without declaring it
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }).start();
    }

    /**
     * Clears every cache path on a new thread, measures cacheSize again and sends the done event
     * no sooner than 1000 ms after starting. For example, a 300 ms clear sleeps 700 ms before
     * announcing.
     */
    public final void clearAppCacheAsync() {
        broadcastClearBegin();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long startTime = new Date().getTime();

                    final List<String> paths = VariantHolder.INSTANCE.getVariant().getCachePaths();
                    for (String path: paths) {
                        // Each path is cleared on its own, so a failing path is logged and the
                        // remaining paths are still cleared.
                        try {
                            AppCacheHelper.INSTANCE.clearCache(path);
                        } catch (Throwable e) {
                            SafeLogger.INSTANCE.logError("clearAppCacheAsync", e, "");
                        }
                    }

                    try {
                        long size = 0;

                        // Measured again after clearing, so getCacheSize reports what remains.
                        for (String path: paths) {
                            size += AppCacheHelper.INSTANCE.getCacheSize(path);
                        }
                        cacheSize = size;
                    } catch (Throwable e) {
                        cacheSize = -1;

                        SafeLogger.INSTANCE.logError("clearAppCacheAsync", e, "");
                    }

                    long loadTime = (new Date()).getTime() - startTime;
                    long profileTime = 1000;

                    if (loadTime < profileTime) {
                        // Wait out the minimum duration
                        Thread.sleep(profileTime - loadTime);
                    }

                    // Sent through sendBroadcast, so receivers run later on the main thread.
                    broadcastClearDone();
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }

            // Rethrows any throwable without declaring it
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }).start();
    }

    public static final AppCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Kotlin-style accessor: Companion.getInstance() returns the same singleton as the static
     * getInstance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final AppCacheManager getInstance() {
            return AppCacheManager.getInstance();
        }
    }
}
