/*
 * Sorts files into the integer categories image, video, audio and other, and maps each category,
 * plus the "all" total, to a color and a display label from app resources. typeOf decides mostly
 * by file extension, and only ".ogg" files are sent to typeFromParentFolder so their folder path
 * can decide. The private constants are exposed through read-only getters, so callers compare
 * against those values and never see the raw numbers.
 */
package com.taltezo.msgcleanerlib

import android.content.Context
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Locale

object FileType {
    private const val TYPE_ALL      = 0
    private const val TYPE_IMAGE    = 1
    private const val TYPE_VIDEO    = 2
    private const val TYPE_AUDIO    = 3
    private const val TYPE_OTHER    = 10

    val typeAll: Int
        get() = TYPE_ALL

    val typeImage: Int
        get() = TYPE_IMAGE

    val typeVideo: Int
        get() = TYPE_VIDEO

    val typeAudio: Int
        get() = TYPE_AUDIO

    val typeOther: Int
        get() = TYPE_OTHER

    /**
     * Checks the whole parent path, not just the last folder, for "image", then "video", then
     * "audio", ignoring case, and the first match wins. A null or blank parent gives defaultType,
     * so "/x/Video Notes/a.ogg" gives TYPE_VIDEO while "a.ogg" with no parent gives the default.
     */
    private fun typeFromParentFolder(file: File, defaultType: Int): Int {
        val parentDir = file.parent?.trim { it <= ' ' }
        return if (parentDir.isNullOrBlank()) {
            defaultType
        } else when {
            parentDir.contains("image", ignoreCase = true) -> TYPE_IMAGE
            parentDir.contains("video", ignoreCase = true) -> TYPE_VIDEO
            parentDir.contains("audio", ignoreCase = true) -> TYPE_AUDIO
            else -> defaultType
        }
    }

    /**
     * The extension is trimmed and lowercased with Locale.ROOT, so "Photo.JPG" gives "jpg" and
     * TYPE_IMAGE. A file with no extension, or one not listed here, gives TYPE_OTHER.
     */
    fun typeOf(file: File): Int {
        val ext = file.extension.trim { it <= ' ' }.lowercase(Locale.ROOT)
        return when {
            ext.isBlank() -> TYPE_OTHER
            ext == "3gp" -> TYPE_VIDEO
            ext == "avi" -> TYPE_VIDEO
            ext == "flv" -> TYPE_VIDEO
            ext == "mp4" -> TYPE_VIDEO
            ext == "wmv" -> TYPE_VIDEO
            ext == "aif" -> TYPE_AUDIO
            ext == "amr" -> TYPE_AUDIO
            ext == "mid" -> TYPE_AUDIO
            ext == "mp3" -> TYPE_AUDIO
            ext == "wav" -> TYPE_AUDIO
            ext == "opus" -> TYPE_AUDIO
            // ".ogg" can hold audio or video, so the folder name decides, and audio is the
            // fallback.
            ext == "ogg" -> typeFromParentFolder(file, TYPE_AUDIO)
            ext == "bmp" -> TYPE_IMAGE
            ext == "gif" -> TYPE_IMAGE
            ext == "jpg" -> TYPE_IMAGE
            ext == "png" -> TYPE_IMAGE
            ext == "tif" -> TYPE_IMAGE
            ext == "jpeg" -> TYPE_IMAGE
            ext == "tiff" -> TYPE_IMAGE
            ext == "webp" -> TYPE_IMAGE
            else -> TYPE_OTHER
        }
    }

    /**
     * Any unknown type value gets the same color as TYPE_OTHER, and getTypeLabel falls back to the
     * "other" label in the same way.
     */
    fun getTypeColor(context: Context, type: Int): Int {
        val colorId = when (type) {
            TYPE_ALL -> R.color.colorTotalBar
            TYPE_IMAGE -> R.color.md_light_blue_300
            TYPE_VIDEO -> R.color.md_pink_300
            TYPE_AUDIO -> R.color.md_deep_orange_100
            TYPE_OTHER -> R.color.md_lime_300
            else -> R.color.md_lime_300
        }
        return ContextCompat.getColor(context, colorId)
    }

    fun getTypeLabel(context: Context, type: Int): String {
        val stringId = when (type) {
            TYPE_ALL -> R.string.file_type_all
            TYPE_IMAGE -> R.string.file_type_image
            TYPE_VIDEO -> R.string.file_type_video
            TYPE_AUDIO -> R.string.file_type_audio
            TYPE_OTHER -> R.string.file_type_other
            else -> R.string.file_type_other
        }
        return context.getString(stringId)
    }
}
