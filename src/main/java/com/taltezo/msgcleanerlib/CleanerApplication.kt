package com.taltezo.msgcleanerlib

import android.os.Environment
import java.io.File

/**
 * The Application the manifest names: it cleans the media of one messenger, SampleChat.
 */
class CleanerApplication : ConfiguredApplication() {
    override fun createVariant(): FileRules = SampleChatRules()
}

/**
 * SampleChat keeps its media in <storage>/SampleChat/Media, one folder per kind; its profile photos
 * and statuses are never cleaned.
 */
class SampleChatRules : FileRules {
    private val mediaRoot: String
        get() = File(Environment.getExternalStorageDirectory(), "SampleChat/Media").path

    override fun getIncludedPaths(): List<String> = MediaFiles.globDirs(mediaRoot, "*", null)

    override fun getExcludedPaths(): List<String> =
        listOf("$mediaRoot/SampleChat Profile Photos", "$mediaRoot/.Statuses")

    override fun getRootPath(): String = "SampleChat Cleaner"

    override fun getCachePaths(): List<String> = listOf("org.example.samplechat")

    override fun isDeletable(file: File?): Boolean =
        file != null && excludedPaths.none { file.path.startsWith("$it/") }
}
