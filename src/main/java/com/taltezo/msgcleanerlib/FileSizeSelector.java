/*
 * Adapts FileInfo.getSize to a one-argument Kotlin function that boxes the size as Long, so
 * AppCacheManager.sumOfSizes can total file sizes through the shared INSTANCE.
 */
package com.taltezo.msgcleanerlib;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class FileSizeSelector extends Lambda<Long> implements Function1<FileInfo, Long> {
    final public static FileSizeSelector INSTANCE = new FileSizeSelector();

    FileSizeSelector() {
        super(1);
    }

    public final long sizeOf(FileInfo fileInfo) {
        return fileInfo.getSize();
    }

    @Override
    public Long invoke(FileInfo fileInfo) {
        return sizeOf(fileInfo);
    }
}
