/*
 * Process-wide holder of the active FileRules. It starts with DefaultVariant until
 * ConfiguredApplication.onCreate installs the app's own rules, and FileBackuper reads its root
 * path from here.
 */
package com.taltezo.msgcleanerlib;

import java.io.File;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class VariantHolder {
    public static final VariantHolder INSTANCE = new VariantHolder();

    private static FileRules variant = new DefaultVariant();

    private VariantHolder() {
    }

    public final FileRules getVariant() {
        return variant;
    }

    public final void setVariant(FileRules variant) {
        Intrinsics.checkNotNullParameter(variant, "variant");
        VariantHolder.variant = variant;
    }

    /**
     * Fallback rules: empty path lists, no root path, and every file deletable. With a null root,
     * FileBackuper only backs up when a backup path is configured in settings.
     */
    public static final class DefaultVariant implements FileRules {
        @Override
        public List<String> getExcludedPaths() {
            return CollectionsKt.emptyList();
        }

        @Override
        public List<String> getIncludedPaths() {
            return CollectionsKt.emptyList();
        }

        @Override
        public List<String> getCachePaths() {
            return CollectionsKt.emptyList();
        }

        @Override
        public String getRootPath() {
            return null;
        }

        @Override
        public boolean isDeletable(File file) {
            Intrinsics.checkNotNullParameter(file, "file");
            return true;
        }
    }
}
