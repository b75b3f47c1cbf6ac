/*
 * Sorts FileInfo values for FileCleaner. Both arguments are cast to FileInfo, so any other element
 * type throws ClassCastException despite the generic T.
 */
package com.taltezo.msgcleanerlib;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

/**
 * Orders by modified time, ascending.
 */
public final class ModifiedTimeComparator<T> implements Comparator<T> {
    @Override // java.util.Comparator
    public final int compare(T first, T second) {
        return ComparisonsKt.compareValues(Long.valueOf(((FileInfo) first).getModified()), Long.valueOf(((FileInfo) second).getModified()));
    }
}
