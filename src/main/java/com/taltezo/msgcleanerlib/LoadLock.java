/*
 * Empty object whose instance AppCacheManager locks to guard its file list.
 */
package com.taltezo.msgcleanerlib;

public final class LoadLock {
    LoadLock() {
    }
}
