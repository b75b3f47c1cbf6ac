/*
 * Deletes the given files oldest first, stepping over any path in the cache manager's excluded
 * set. It reports start and per-file progress to a callback and stops between files once the token
 * is cancelled. cleanFiles returns the bytes freed, using the sizes recorded in FileInfo.
 * backupLockedFiles copies those excluded paths into the "locked" backup folder instead.
 */
package com.taltezo.msgcleanerlib;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import com.taltezo.msgcleanerlib.logging.SafeLogger;

public final class FileCleaner {
    /**
     * File.delete returns false instead of throwing when the file is missing or can't be removed.
     */
    private final boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public final long cleanFiles(List<FileInfo> files, CancellationToken cancellationToken, CleanCallback progressListener) {
        List<FileInfo> list;
        Intrinsics.checkNotNullParameter(files, "files");
        Intrinsics.checkNotNullParameter(cancellationToken, "cancellationToken");
        Intrinsics.checkNotNullParameter(progressListener, "progressListener");
        long totalSize = 0L;
        // With analytics enabled every file is sorted and processed. Otherwise only the 10 oldest
        // are. Example: 25 files with the flag off gives the 10 oldest.
        if (FeatureFlags.INSTANCE.isAnalyticsEnabled()) {
            list = CollectionsKt.sortedWith(files, new ModifiedTimeComparator<FileInfo>());
        } else {
            Sequence<FileInfo> sequence = CollectionsKt.asSequence(files);
            list = SequencesKt.toList(SequencesKt.take(SequencesKt.sortedWith(sequence, new ModifiedTimeComparator<FileInfo>()), 10));
        }
        HashSet<String> excluded = AppCacheManager.Companion.getInstance().getExcludedPaths();
        try {
            // onStart is called before the first file is deleted.
            progressListener.onStart();
        } catch (Throwable e) {
            SafeLogger.INSTANCE.logWarning("CleanerWorker", e, "");
        }
        // i counts only files actually attempted, while the total reported is the size of the
        // whole input list. Example: 25 files with the 10-file limit end at 10 of 25.
        int i = 0;
        for (FileInfo fileInfo : list) {
            if (!excluded.contains(fileInfo.getFullPath())) {
                // Cancellation is checked before each delete. Files already deleted stay deleted,
                // and their sizes remain in the returned total.
                if (cancellationToken.isCancelled()) {
                    break;
                }
                i++;
                try {
                    boolean deleted = deleteFile(fileInfo.getFullPath());
                    if (deleted) {
                        // The size comes from FileInfo, not from disk, and is added only when the
                        // delete succeeds.
                        totalSize += fileInfo.getSize();
                    }
                    try {
                        progressListener.onFileCleaned(i, files.size(), fileInfo, deleted);
                    } catch (Throwable e) {
                        SafeLogger.INSTANCE.logWarning("CleanerWorker", e, "");
                    }
                } catch (Throwable deleteError) {
                    try {
                        progressListener.onFileCleaned(i, files.size(), fileInfo, false);
                    } catch (Throwable e) {
                        SafeLogger.INSTANCE.logWarning("CleanerWorker", e, "");
                    }
                    SafeLogger.INSTANCE.logWarning("CleanerWorker", deleteError, "");
                }
            }
        }
        return totalSize;
    }

    /**
     * Cancellation is checked between files. FileBackuper logs its own failures, so one bad file
     * doesn't stop the rest. HashSet iteration order is unspecified.
     */
    public final void backupLockedFiles(AppSettings settings, CancellationToken cancellationToken) {
        Intrinsics.checkNotNullParameter(settings, "settings");
        Intrinsics.checkNotNullParameter(cancellationToken, "cancellationToken");
        FileBackuper backuper = new FileBackuper(settings);
        HashSet<String> excludedPaths = AppCacheManager.Companion.getInstance().getExcludedPaths();
        for (String lockedFile : excludedPaths) {
            if (cancellationToken.isCancelled()) {
                return;
            }
            Intrinsics.checkNotNullExpressionValue(lockedFile, "lockedFile");
            backuper.backupFile(lockedFile, "locked");
        }
    }
}
