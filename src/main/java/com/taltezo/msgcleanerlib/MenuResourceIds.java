/*
 * Integer constants named after menu resources, set in a static initializer.
 */
package com.taltezo.msgcleanerlib;

public final class MenuResourceIds {
    public static final int gallery;
    public static final int menu;

    static {
        gallery = 2131558400;
        menu = 2131558401;
    }
}
