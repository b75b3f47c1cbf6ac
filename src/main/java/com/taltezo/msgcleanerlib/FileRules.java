/*
 * Per-messenger description of where files live and what may be removed: a root path, included and
 * excluded path lists, cache packages, and a per-file deletion check.
 */
package com.taltezo.msgcleanerlib;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;

public interface FileRules {
    @NotNull
    List<String> getExcludedPaths();

    @NotNull
    List<String> getIncludedPaths();

    @NotNull
    String getRootPath();

    /**
     * Packages of the messenger whose <storage>/Android/data/<package>/cache AppCacheHelper
     * measures and clears.
     */
    @NotNull
    List<String> getCachePaths();

    boolean isDeletable(@Nullable File file);
}
