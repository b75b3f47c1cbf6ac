/*
 * Copies files into a backup root, each into a subfolder named by type. The root is chosen once,
 * when the object is built. A copy is skipped when there is no root, the source is missing, less
 * than 100 MiB would stay free, or an equal-length copy already exists. Name clashes with
 * different lengths are resolved with a "-N" suffix. Failures are logged and never thrown to
 * callers.
 */
package com.taltezo.msgcleanerlib;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import com.taltezo.msgcleanerlib.logging.SafeLogger;

public final class FileBackuper {
    private final File backupDir;

    /**
     * If resolving the root throws, backupDir stays null and every later backupFile call does
     * nothing.
     */
    public FileBackuper(AppSettings settings) {
        Intrinsics.checkNotNullParameter(settings, "settings");
        File file;
        try {
            file = resolveBackupDir(settings);
        } catch (Throwable e) {
            SafeLogger.INSTANCE.logError("Backuper:init", e, "");
            file = null;
        }
        this.backupDir = file;
    }

    /**
     * Prefers the user's backup path if it is an existing, writable directory. Otherwise it uses
     * MediaFiles' backup folder under the variant's root path, which only has to be a directory
     * (writability is not checked). It returns null when neither applies.
     */
    private final File resolveBackupDir(AppSettings appSettings) {
        File file;
        String backupPath = appSettings.getBackupPath().getOr(null);
        if (!TextUtils.isEmpty(backupPath)) {
            file = new File(backupPath);
            if (file.isDirectory() && file.canWrite()) {
                return file;
            }
        }
        String rootPath = VariantHolder.INSTANCE.getVariant().getRootPath();
        // DefaultVariant returns null here, so without a configured backup path no root is found.
        if (rootPath == null || rootPath.length() == 0) {
            return null;
        }
        String backupDir = MediaFiles.INSTANCE.getBackupDir(rootPath);
        if (!TextUtils.isEmpty(backupDir)) {
            file = new File(backupDir);
            if (file.isDirectory()) {
                return file;
            }
        }
        return null;
    }

    private final void performBackup(String fullPath, String type) throws IOException, IllegalAccessException, InvocationTargetException {
        if (StringsKt.isBlank(fullPath)) {
            return;
        }
        File root = this.backupDir;
        if (root == null) {
            return;
        }
        File targetDir = new File(root, type);
        if (!targetDir.exists()) {
            // The result of mkdirs is ignored. The exists check below decides whether to continue.
            targetDir.mkdirs();
        }
        if (!targetDir.exists()) {
            SafeLogger.INSTANCE.logWarning("performBackup", null, "Can't create backup folder " + targetDir.getPath());
            return;
        }
        File source = new File(fullPath);
        if (!source.exists()) {
            return;
        }
        File target = new File(targetDir, source.getName());
        long spaceAvailable = targetDir.getUsableSpace();
        // 104857600 bytes is 100 MiB. Example: 150 MiB usable and a 60 MiB file leave 90 MiB, so
        // the backup is skipped. A negative usable-space value skips both this check and the
        // renaming below.
        if (spaceAvailable >= 0 && spaceAvailable - source.length() < 104857600) {
            SafeLogger.INSTANCE.logWarning("performBackup", null, "No enough space to backup. Only " + spaceAvailable + " bytes left on the disk. File size: " + source.length());
            return;
        }
        if (spaceAvailable >= 0) {
            if (target.exists()) {
                // A file with the same name and length counts as already backed up.
                if (target.length() == source.length()) {
                    return;
                }
                // The first candidate is the name with "-0" before the extension, for example
                // photo.jpg becomes photo-0.jpg. A file without an extension gets no dot.
                target = new File(targetDir, new StringBuilder()
                        .append(FilesKt.getNameWithoutExtension(source)).append("-").append(String.valueOf(0))
                        .append(TextUtils.isEmpty(FilesKt.getExtension(source)) ? "" : "." + FilesKt.getExtension(source))
                        .toString());
                int attempt = 0;
                // Tries "-1" up to "-100" while the candidate is taken by a file of another length.
                while (target.exists() && target.length() != source.length() && ++attempt <= 100) {
                    target = new File(targetDir, FilesKt.getNameWithoutExtension(source) + "-" + attempt
                            + (TextUtils.isEmpty(FilesKt.getExtension(source)) ? "" : "." + FilesKt.getExtension(source)));
                }
            }
        }
        // The copy runs only when the final candidate is free. If the loop stopped on an
        // equal-length file, or all suffixes up to 100 are taken, nothing is copied. overwrite
        // false makes copyTo throw if the target appears in the meantime.
        if (!target.exists()) {
            // 8192 is the default copy buffer size
            FilesKt.copyTo(new File(fullPath), target, false, 8192);
        }
    }

    /**
     * Every exception is logged together with the path, so a failed backup never interrupts the
     * caller.
     */
    public final void backupFile(String fullPath, String type) {
        Intrinsics.checkNotNullParameter(fullPath, "fullPath");
        Intrinsics.checkNotNullParameter(type, "type");
        try {
            performBackup(fullPath, type);
        } catch (Throwable e) {
            SafeLogger.INSTANCE.logError("backupFile", e, "file: " + fullPath);
        }
    }
}
