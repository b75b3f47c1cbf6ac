/*
 * Gathers candidate storage root paths into one list of StorageVolume entries. The sources are the
 * StorageVolumes listing, writable vold mounts parsed from the mount command, paths from storage
 * environment variables, and the platform storage directory. Each source is tried separately, so a
 * failure in one is logged and the others still contribute. Entries built here all use the flags
 * true, false and 0, and duplicates across sources are kept.
 */
package com.taltezo.msgcleanerlib

import android.os.Build
import android.text.TextUtils
import com.taltezo.msgcleanerlib.StorageVolumes.StorageVolume
import com.taltezo.msgcleanerlib.logging.SafeLogger
import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern

object StorageDirs {

    private val SLASH_PATTERN = Pattern.compile("/")

    /**
     * Order of the result: listed volumes first, then mounts, then environment paths, then the
     * storage directory if one exists.
     */
    fun getStorageDirs() : List<StorageVolume>
    {
        val list = mutableListOf<StorageVolume>()

        try {

            list.addAll(
                StorageVolumes.listVolumes())
        }
        catch (t: Throwable)
        {
            SafeLogger.logError("getExternalDir", t, "")
        }

        try {

            for(dir in getMountedVolumes())
            {
                list.add(StorageVolume(dir, true, false, 0))
            }
        }
        catch (t: Throwable)
        {
            SafeLogger.logError("getExternalDir", t, "")
        }

        try {
            for(dir in getSecondaryStorageDirs())
            {
                list.add(StorageVolume(dir, true, false, 0))
            }
        }
        catch (t: Throwable)
        {
            SafeLogger.logError("getExternalDir", t, "")
        }

        // The platform storage directory, when present, is added last.
        val directory = StorageVolumes.getStorageDirectory()
        directory?.let { list.add(StorageVolume(it.absolutePath, true, false, 0)) }

        return list
    }
    /**
     * Returns the writable vold-managed mount points listed by the `mount` command.
     */
     fun getMountedVolumes(): Set<String> {
        val storages = HashSet<String>()
        // Stays empty if the command cannot run, and then the result is an empty set.
        var output = ""
        var process: Process
        try {
            process = ProcessBuilder()
                .command("mount")
                .redirectErrorStream(true)
                .start()
            // Output is read to its end before waiting for the exit, so a full pipe cannot block the
            // command. Errors are merged into the same stream.
            val inputStream = process.inputStream
            val buffer = ByteArray(1024)
            var count: Int
            while (inputStream.read(buffer).also { count = it } != -1) {
                val s = String(buffer, 0, count)
                output += s
            }
            inputStream.close()
            process.waitFor()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // parse output
        val lines = output.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (line in lines) {
            // Lines containing asec in any case are skipped.
            if (!line.lowercase(Locale.US).contains("asec")) {
                // A line must contain vold, then one of the listed file system names, then rw, in
                // that order and in any case.
                if (line.matches(Regex("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*"))) {
                    val parts = line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    // Every word that starts with a slash and lacks vold is kept, so
                    // "/dev/block/vold/179:1 /storage/sdcard1 vfat rw" yields only
                    // /storage/sdcard1.
                    for(part in parts) {
                        if (part.startsWith("/"))
                            if (!part.lowercase(Locale.US).contains("vold"))
                                storages.add(part)
                    }
                }
            }
        }
        return storages
    }

    /**
     * With EMULATED_STORAGE_TARGET set, that path is used, and from Jelly Bean MR1 on the numeric
     * last segment of the storage directory is appended; /storage/emulated with storage directory
     * /storage/emulated/0 gives /storage/emulated/0. Without it, EXTERNAL_STORAGE or
     * /storage/sdcard0 is used. The entries of SECONDARY_STORAGE are always added as well.
     */
    fun getSecondaryStorageDirs() : Set<String>
    {
        val out = HashSet<String>()

        val rawExternalStorage = System.getenv("EXTERNAL_STORAGE") ?: ""
        val rawSecondaryStorage = System.getenv("SECONDARY_STORAGE")
        val rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET")

        if (!rawEmulatedStorageTarget.isNullOrEmpty()) {
            var path = ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                path = StorageVolumes.getStorageDirectory()?.absolutePath ?: ""
                val folders = SLASH_PATTERN.split(path)
                // Trailing empty strings are dropped, so a path ending in a slash still yields its
                // last name; an empty path gives one empty element, which fails the number check.
                val lastFolder = folders[folders.size - 1]
                var isDigit = false
                try {
                    // Any text Integer.valueOf accepts, such as 0 or -1, counts as numeric.
                    Integer.valueOf(lastFolder)
                    isDigit = true
                } catch (ignored: NumberFormatException) {
                }
                path = if (isDigit) lastFolder else ""
            }

            if (TextUtils.isEmpty(path)) {
                out.add(rawEmulatedStorageTarget)
            }
            else {
                out.add(rawEmulatedStorageTarget + File.separator + path)
            }
        } else {
            // The default applies when EXTERNAL_STORAGE is unset or empty.
            val path = if (TextUtils.isEmpty(rawExternalStorage)) """/storage/sdcard0""" else rawExternalStorage
            out.add(path)
        }

        if (!rawSecondaryStorage.isNullOrEmpty()) {
            // The value is split on the path separator and empty trailing entries are dropped, so
            // "/mnt/sd1:/mnt/usb" adds both paths.
            val rawSecondaryStorages = rawSecondaryStorage.split(File.pathSeparator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            Collections.addAll(out, *rawSecondaryStorages)
        }
        return out
    }
}
