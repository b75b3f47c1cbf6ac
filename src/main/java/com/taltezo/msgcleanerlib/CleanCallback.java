/*
 * Callback a cleaning run reports to: one start signal, then per cleaned file the running count,
 * total, the file and whether clearing it failed.
 */
package com.taltezo.msgcleanerlib;

import androidx.annotation.NonNull;

public interface CleanCallback {
    void onStart();

    void onFileCleaned(int cleanedCount, int totalCount, @NonNull FileInfo cleanedFile, boolean clearingFailed);
}
