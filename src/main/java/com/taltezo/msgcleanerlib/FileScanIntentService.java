/*
 * Loads the media file list through MediaFiles.INSTANCE on the first work item and caches it, so
 * later work on this instance skips loading.
 */
package com.taltezo.msgcleanerlib;

import android.content.Intent;

import java.util.List;

public final class FileScanIntentService extends androidx.core.app.JobIntentService {

    private List<FileInfo> files;

    @Override
    protected void onHandleWork(Intent intent) {
        if (files == null) {
            AppSettings settings = new AppSettings(getApplicationContext());

            MediaFiles mf = MediaFiles.INSTANCE;
            files = mf.loadFiles(settings);
        }
    }

}
