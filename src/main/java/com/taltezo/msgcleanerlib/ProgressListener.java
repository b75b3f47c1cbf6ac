/*
 * Receives progress updates of a running operation as one float.
 */
package com.taltezo.msgcleanerlib;

public interface ProgressListener {
    void onProgress(float progress);
}
