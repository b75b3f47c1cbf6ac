/*
 * Callback the background worker passes to file cleaning; it ignores both start and per-file
 * progress.
 */
package com.taltezo.msgcleanerlib

internal class CleanupCallback: CleanCallback {
    override fun onStart() {}
    override fun onFileCleaned(
        cleaned: Int,
        total: Int,
        file: FileInfo,
        success: Boolean
    ) {
    }
}
