/*
 * Builds the list of storage volumes by reading /proc/mounts and combining it with Android's
 * primary external storage state. listVolumes matches mount lines against the primary storage path
 * and keeps vold-managed block devices other than secure, asec, obb, mapper or tmpfs mounts. The
 * primary volume is always placed at the front of the list. getStorageDirectory supplies that path
 * and returns null instead of throwing.
 */
package com.taltezo.msgcleanerlib

import android.os.Environment
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.util.HashSet
import java.util.StringTokenizer
import com.taltezo.msgcleanerlib.logging.SafeLogger

object StorageVolumes {

    class StorageVolume(val path: String, val isInternal: Boolean, val isReadOnly: Boolean, index: Int)

    fun getStorageDirectory(): File? = try {
        Environment.getExternalStorageDirectory()
    } catch (t: Throwable) {
        SafeLogger.logError("getExternalStorageDirectory", t, "")
        null
    }

    /**
     * The emulated state is read once up front so the fallback after the scan can add the primary
     * volume when /proc/mounts did not list it.
     */
    fun listVolumes(): List<StorageVolume> {
        val volumes = ArrayList<StorageVolume>()
        val emulatedVolume = getStorageDirectory()

        var reader: BufferedReader? = null
        val emulatedPath = emulatedVolume?.path

        val isEmulatedInternal = !Environment.isExternalStorageRemovable()
        val isEmulatedMounted = Environment.getExternalStorageState().let { it == Environment.MEDIA_MOUNTED || it == Environment.MEDIA_MOUNTED_READ_ONLY }
        val isEmulatedReadOnly = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED_READ_ONLY

        try {
            // Records each mount point already added, so a mount listed twice is only added once.
            val processed = HashSet<String>()
            // each line of /proc/mounts: device, mount point, fs type, options, ...
            reader = BufferedReader(FileReader("/proc/mounts"))
            var line = reader.readLine()
            var removableIndex = 1
            while (line != null) {
                // Only lines that mention "vfat" or "/mnt" are tokenized. All other mounts are
                // ignored without further checks.
                if (line.contains("vfat") || line.contains("/mnt")) {
                    val tokens = StringTokenizer(line, " ")
                    tokens.nextToken()
                    val mount = tokens.nextToken()
                    if (!processed.contains(mount)) {
                        tokens.nextToken()
                        val flags = tokens.nextToken()
                        // A mount is read-only only when "ro" is a whole option. For example
                        // "ro,relatime" gives true and "rw,nosuid" gives false.
                        val readOnly = flags.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().contains("ro")
                        // The primary storage is matched by an exact path and is inserted at the
                        // front. Its internal flag comes from the removable check, not from the
                        // mount line.
                        if (emulatedPath != null && mount == emulatedPath) {
                            processed.add(emulatedPath)
                            volumes.add(0, StorageVolume(emulatedPath, isEmulatedInternal, readOnly, -1))
                        } else if (line.contains("/dev/block/vold")) {
                            when {
                                line.contains("/mnt/secure") -> {}          // skip
                                line.contains("/mnt/asec") -> {}            // skip
                                line.contains("/mnt/obb") -> {}             // skip
                                line.contains("/dev/mapper") -> {}          // skip
                                line.contains("tmpfs") -> {}                // skip
                                else -> {
                                    processed.add(mount)
                                    volumes.add(StorageVolume(mount, false, readOnly, removableIndex++))
                                }
                            }
                        }
                    }
                }
                line = reader.readLine()
            }
            // If the primary storage never showed up in the scan, it is still added first when
            // mounted. Its read-only flag then comes from the state API.
            if (emulatedPath != null && !processed.contains(emulatedPath) && isEmulatedMounted) {
                volumes.add(0, StorageVolume(emulatedPath, isEmulatedInternal, isEmulatedReadOnly, -1))
            }
        } catch (e: FileNotFoundException) {
            SafeLogger.logWarning("storageList", e, "")
        } catch (e: IOException) {
            SafeLogger.logWarning("storageList", e, "")
        } finally {
            try {
                reader?.close()
            } catch (ignored: Throwable) {
            }
        }
        return volumes
    }
}
