/*
 * Measures and empties one package's cache folder at <storage>/Android/data/<package>/cache, where
 * the storage root comes from StorageVolumes. Both public entry points resolve the folder through
 * getCacheDir and do nothing, or report 0, when it can't be resolved or isn't a directory.
 * Clearing walks the tree depth-first and keeps the cache folder itself. Deletion checks that
 * external storage is mounted at every level.
 */
package com.taltezo.msgcleanerlib;

import android.os.Environment;

import java.io.File;
import kotlin.jvm.internal.Intrinsics;
import com.taltezo.msgcleanerlib.logging.SafeLogger;

public final class AppCacheHelper {
    public static final AppCacheHelper INSTANCE = new AppCacheHelper();

    private AppCacheHelper() {
    }

    /**
     * Adds file lengths recursively. A directory whose listing fails (listFiles returns null)
     * counts as 0. Example: a.txt of 100 bytes plus sub/b.txt of 50 bytes gives 150.
     */
    private final long directorySize(File file) {
        File[] listFiles = file.listFiles();
        if (listFiles == null) {
            return 0L;
        }
        long total = 0;
        for (File child : listFiles) {
            Intrinsics.checkNotNullExpressionValue(child, "file");
            total += child.isDirectory() ? directorySize(child) : child.length();
        }
        return total;
    }

    /**
     * If storage is unmounted at any level this returns false, and the parent loop stops at once.
     * Children are always deleted with deleteSelf true, so only the top folder survives when it is
     * false. The result of file.delete() is ignored, so a file that fails to delete still counts
     * as success.
     */
    private final boolean deleteRecursive(File file, boolean deleteSelf) {
        if (!isExternalStorageMounted()) {
            return false;
        }
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    for (File child : listFiles) {
                        if (!deleteRecursive(child, true)) {
                            return false;
                        }
                    }
                }
            }
            if (deleteSelf) {
                file.delete();
                return true;
            }
        }
        return true;
    }

    /**
     * Any throwable while resolving storage is logged and becomes null, which both callers treat
     * as no cache.
     */
    private final File getCacheDir(String packageName) {
        try {
            File storageDirectory = StorageVolumes.INSTANCE.getStorageDirectory();
            if (storageDirectory == null) {
                return null;
            }
            return new File(new File(new File(storageDirectory.getAbsolutePath(), "Android/data"), packageName), "cache");
        } catch (Throwable e) {
            SafeLogger.INSTANCE.logWarning("AppCacheHelper:getCacheDir", e, "");
            return null;
        }
    }

    public final void clearCache(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        File cacheDir = getCacheDir(packageName);
        if (cacheDir != null) {
            if (!cacheDir.isDirectory()) {
                return;
            }
            // Passing false removes the folder's contents but keeps the cache folder itself.
            deleteRecursive(cacheDir, false);
        }
    }

    public final boolean isExternalStorageMounted() {
        // Compares against MEDIA_MOUNTED only, so a read-only mount counts as not mounted.
        return Intrinsics.areEqual(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED);
    }

    public final long getCacheSize(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        File cacheDir = getCacheDir(packageName);
        if (cacheDir == null || !cacheDir.isDirectory()) {
            return 0L;
        }
        return directorySize(cacheDir);
    }
}
