/*
 * Integer constants named after resource entries, set in a static initializer.
 */
package com.taltezo.msgcleanerlib;

public final class FilesResourceIds {
    public static final int files_count;
    public static final int mtrl_badge_content_description;

    static {
        files_count = 2131689472;
        mtrl_badge_content_description = 2131689473;
    }
}
