/*
 * Snapshot of one file for cleaning: kind, path, size and modification time are fixed at
 * construction, while the selected flag can change afterwards.
 */
package com.taltezo.msgcleanerlib;

import androidx.annotation.NonNull;

public final class FileInfo {
    private final int kind;
    private final String fullPath;
    /**
     * Compared against SizeFilter thresholds such as 100 * 1024, so both must use the same unit.
     */
    private final long size;
    /**
     * Compared against DateFilter's cutoff, so it must be in epoch milliseconds.
     */
    private final long modified;
    /**
     * The only mutable state; isSelected and isLocked both read it.
     */
    private boolean selected;

    public FileInfo(int kind, @NonNull String fullPath, long size, long modified, boolean isSelected) {
        super();
        this.kind = kind;
        this.fullPath = fullPath;
        this.size = size;
        this.modified = modified;
        this.selected = isSelected;
    }

    public final long getModified() {
        return this.modified;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    @NonNull
    public final String getFullPath() {
        return this.fullPath;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    /**
     * The selected flag carries "locked": AppCacheManager.getFiles sets it for excluded paths.
     */
    public final boolean isLocked() {
        return this.selected;
    }

    public final long getSize() {
        return this.size;
    }

    public final int getKind() {
        return this.kind;
    }
}
