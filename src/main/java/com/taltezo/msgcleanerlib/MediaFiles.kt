/*
 * Finds media files in storage folders, either those chosen by the active variant or one path set
 * by the user, and turns each into a FileInfo. It also picks a writable backup folder across the
 * storage volumes and formats sizes and file labels for display. Loading runs loadFiles, then
 * getMediaFolders, then listFiles, then loadFromFile. Each step catches its own failures and logs
 * them, so a bad folder or file is dropped instead of ending the whole load. The results are
 * unique by full path.
 */
package com.taltezo.msgcleanerlib

import android.content.Context
import android.text.format.DateFormat
import com.esotericsoftware.wildcard.Paths
import java.io.File
import java.net.URI
import java.text.DecimalFormat
import java.util.Date
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow
import com.taltezo.msgcleanerlib.logging.SafeLogger

object MediaFiles {
    /**
     * Walks the folder tree recursively and lazily, so files are only read when the sequence is
     * used. A path that is missing, unreadable or not a directory yields nothing. A null filter
     * accepts every file, and files that loadFromFile rejects are removed.
     */
    private fun listFiles(path: String, fileFilter: ((File) -> Boolean)?): Sequence<FileInfo> =
        File(path).let {
            when {
                !it.exists() || !it.canRead() || !it.isDirectory -> emptySequence()
                else -> it.walk().filter(File::isFile).filter { f ->
                    fileFilter == null || fileFilter(f) }.map(this::loadFromFile).filterNotNull()
            }
        }

    /**
     * Empty files of type other are skipped, while empty media files are kept. Any throwable while
     * reading file details is logged and turns into null, so one bad file is skipped rather than
     * breaking the walk.
     */
    private fun loadFromFile(file: File) = try {
        val size = file.length()
        val type = FileType.typeOf(file)
        val readOnly = !file.canWrite()
        when {
            type == FileType.typeOther && size == 0L -> null
            else -> FileInfo(type, file.path, size, file.lastModified(), readOnly)
        }
    } catch (t: Throwable) {
        SafeLogger.logError("loadFromPath", t, "")
        null
    }

    /**
     * Returns the directory, or null if it could not be created. When the name is taken by a plain
     * file, the names suffixed "0" up to "100" are tried instead.
     */
    private fun getOrCreateDir(path: String, folderName: String): File? {
        var dir = File("$path/$folderName")
        if (dir.exists()) {
            if (dir.isDirectory) {
                return dir
            }
            var i = 0
            dir = File("$path/$folderName" + i.toString())
            // The loop stops at the first name that is free or already a directory, or after
            // "folderName100" has been tried.
            while (dir.exists() && !dir.isDirectory && ++i <= 100) {
                dir = File("$path/$folderName" + i.toString())
            }
            if (dir.isDirectory) {
                return dir
            }
        }
        dir.mkdirs()
        return dir.takeIf(File::exists)
    }

    private fun getDebugMediaFolders() =
            StorageVolumes.listVolumes().map { v -> "${v.path}/Cleaner Debug Media" }

    /**
     * Beta builds read the debug folder on every volume instead of the variant paths. Otherwise
     * only the included paths that exist are kept. A path whose check throws counts as missing,
     * and a failure of the whole step gives an empty list.
     */
    private fun getMediaFolders(variant: FileRules) = when {
        FeatureFlags.INSTANCE.isBetaBuild -> getDebugMediaFolders()
        else -> runCatching {
            variant.includedPaths.filter { f ->
                runCatching { File(f).exists() }.onFailure { SafeLogger.logWarning("getMediaFolders:check", it, "") }.getOrDefault(false)
            }
        }.onFailure { SafeLogger.logError("getMediaFolders", it, "") }.getOrDefault(emptyList())
    }

    /**
     * The unit comes from the base-1024 logarithm, rounded down. For example 1536 gives p = 1, so
     * the result is 1536 / 1024 = "1.5 KB" with two optional decimals. Zero or negative sizes give
     * "0 B".
     */
    fun formatSize(size: Long, decimals: Int = 2): String {
        return when {
            size <= 0L -> "0 B"
            else -> arrayOf("B", "KB", "MB", "GB", "TB").let { s ->
                val p = (log10(size.toDouble()) / log10(1024.0)).toInt()
                (when {
                    decimals > 0 -> DecimalFormat("#,##0.${"#".repeat(decimals)}")
                    else -> DecimalFormat("#,##0") }).format(
                        size.toDouble() / 1024.0.pow(p.toDouble()).toDouble()) + " " + s[p]
            }
        }
    }

    /**
     * Returns an absolute path or null. With one volume, only that volume is tried. With several,
     * non-internal volumes, and internal ones named like "extsdcard", are tried first, and the
     * first writable folder wins. If none works, any volume not marked read-only is tried. A
     * failure on one volume is logged and the next one is tried.
     */
    fun getBackupDir(folderName: String) = StorageDirs.getStorageDirs().let {
        when (it.size) {
            0 -> null
            1 -> it.first().let { v ->
                runCatching { getOrCreateDir(v.path, folderName)?.takeIf(File::canWrite)?.absolutePath }
                    .onFailure { t -> SafeLogger.logError("getBackupDir", t, "") }.getOrNull() }
            // internal volumes are only tried first when named like an external SD card
            else -> it.filter { v -> !v.isInternal || v.path.lowercase(Locale.getDefault()).contains("extsdcard")
            }.firstNotNullOfOrNull { v ->
                runCatching { getOrCreateDir(v.path, folderName)?.takeIf(File::canWrite)?.absolutePath }.onFailure { t ->
                        SafeLogger.logError("getBackupDir", t, "") }.getOrNull()
            } ?: it.filter { v -> v.isReadOnly.not() }.firstNotNullOfOrNull { v ->
                runCatching { getOrCreateDir(v.path, folderName)?.takeIf(File::canWrite)?.absolutePath }.onFailure { t ->
                        SafeLogger.logError("getBackupDir", t, "") }.getOrNull()
            }
        }
    }

    /**
     * The uri must be a file URI for File(URI) to accept it. Any error, including a bad URI, is
     * logged and gives an empty label.
     */
    fun getFileInfoLabel(uri: String, context: Context) =
        runCatching {
            val file = File(URI(uri))
            context.getString(R.string.image_label,
                formatSize(file.length()),
                file.lastModified().let {
                        Date(it) }.let {
                        "${DateFormat.getDateFormat(context).format(it)} ${DateFormat.getTimeFormat(context).format(it)}" })
        }.onFailure { SafeLogger.logWarning("readableFileInfo", it, "") }.getOrDefault("")

    /**
     * In auto mode each variant folder is walked with the variant's isDeletable filter. In manual
     * mode the single user path is walked with no filter, and a blank path loads nothing.
     * distinctBy keeps the first entry for each path, so overlapping folders do not count a file
     * twice.
     */
    fun loadFiles(settings: AppSettings) = arrayListOf<FileInfo>().apply {
        when {
            settings.autoMediaPath.get() -> VariantHolder.INSTANCE.variant.let { variant ->
                getMediaFolders(variant).forEach { f ->
                    runCatching { addAll(listFiles(f, variant::isDeletable)) }
                        .onFailure { SafeLogger.logError("load", it, "") }
                }
            }
            else -> settings.mediaPath.get().takeIf { !it.isNullOrBlank() }?.let { f ->
                runCatching { addAll(listFiles(f, null)) }
                    .onFailure { SafeLogger.logError("load", it, "") }
            }
        }
    }.distinctBy { it.fullPath }

    /**
     * Matches directories under root by the wildcard, ignoring case. When subFolder is given, only
     * matches that contain it as a directory are kept.
     */
    fun globDirs(root: String, wildcard: String, subFolder: String?): List<String> =
        Paths().globIgnoreCase(root, wildcard).dirsOnly().paths
            .let { d -> when {
                subFolder.isNullOrEmpty() -> d
                else -> d.filter { "$it/$subFolder".let { h -> File(h).isDirectory } } } }

    /**
     * A path with no '/' is returned whole.
     */
    fun getFileName(fullPath: String): String =
        fullPath.substringAfterLast('/', fullPath)
}
