/*
 * Holds one entry of the gallery list, which is either a media file or a group header. A file
 * entry carries its type code, path, URI, size and modification time. The first constructor builds
 * file entries. The second builds headers, which have type 0, no URI and zero size, and use the
 * group key as their path. After construction only the name, group key, selection and lock flags
 * can change, and the adapter changes selection and lock in place.
 */
package com.taltezo.msgcleanerlib.gallery;

import android.net.Uri;

/**
 * Image gallery item
 */

public final class GalleryItem {

    /**
     * Fixed at construction: false for file entries and true for group headers.
     */
    private final boolean group;
    private long dateModified;
    private final int type;
    private final String path;
    private String displayName;
    /**
     * Set by the header constructor or by setGroupKey, and null for file entries until set.
     */
    private String groupKey;
    private boolean locked;
    private final long size;
    private final Uri uri;
    private boolean selected;

    public GalleryItem(int type, String fullPath, String name, Uri uri, long size, long dateModified, boolean selected, boolean locked) {
        this.group = false;
        this.type = type;
        this.path = fullPath;
        this.displayName = name;
        this.uri = uri;
        this.size = size;
        this.dateModified = dateModified;
        this.selected = selected;
        this.locked = locked;
    }

    /**
     * The key also serves as the path, so getPath on a header returns the group key.
     */
    public GalleryItem(String groupName, String groupKey) {
        this.group = true;
        this.type = 0;
        this.path = groupKey;
        this.displayName = groupName;
        this.uri = null;
        this.size = 0L;
        this.dateModified = 0L;
        this.selected = false;
        this.locked = false;
        this.groupKey = groupKey;
    }

    public final boolean isGroup() {
        return this.group;
    }

    public final int getType() {
        return this.type;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final String getGroupKey() {
        return this.groupKey;
    }

    public final void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public final Uri getUri() {
        return this.uri;
    }

    public final long getSize() {
        return this.size;
    }

    public final long getDateModified() {
        return this.dateModified;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }
}
