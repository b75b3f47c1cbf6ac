package com.taltezo.msgcleanerlib

import com.taltezo.msgcleanerlib.TestSupport.app
import com.taltezo.msgcleanerlib.TestSupport.media
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CleanerApplicationTest {
    @Test
    fun theApplicationSetsTheMessengersRulesAndAScanKeepsToItsFolders() {
        TestSupport.device()
        val image = media("SampleChat Images", "a.jpg", 10)
        val voice = media("SampleChat Voice Notes/202612", "b.opus", 20)
        media("SampleChat Profile Photos", "me.jpg", 30)
        media(".Statuses", "s.mp4", 40)
        media("../Backups", "chat.db", 50)

        assertTrue(VariantHolder.INSTANCE.variant is SampleChatRules)
        val found = MediaFiles.loadFiles(AppSettings(app))

        assertEquals(setOf(image.path, voice.path), found.map { it.fullPath }.toSet())
        assertEquals(listOf("org.example.samplechat"), VariantHolder.INSTANCE.variant.cachePaths)
    }
}
