package com.taltezo.msgcleanerlib

import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.taltezo.msgcleanerlib.TestSupport.app
import com.taltezo.msgcleanerlib.TestSupport.nextStarted
import com.taltezo.msgcleanerlib.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private lateinit var main: MainActivity_

    @Before
    fun setUp() {
        TestSupport.device()
        TestSupport.grantStorage()
        main = TestSupport.scanned(TestSupport.launch().get()) as MainActivity_
    }

    private fun about(): AboutActivity_ {
        shadowOf(main).clickMenuItem(R.id.menu_about)
        return Robolectric.buildActivity(AboutActivity_::class.java, nextStarted()).setup().get()
    }

    private fun feedbackButton(id: Int) {
        shadowOf(main).clickMenuItem(R.id.menu_feedback)
        waitFor { main.supportFragmentManager.fragments.any { it is FeedbackAskFragment } }
        main.supportFragmentManager.fragments.filterIsInstance<FeedbackAskFragment>().single()
            .requireView().findViewById<View>(id)!!.performClick()
        waitFor { main.supportFragmentManager.fragments.none { it is FeedbackAskFragment } }
    }

    @Test
    fun aboutShowsVersionTextRateLinkAndNotice() {
        val about = about()

        assertEquals("Version 1.0 (1)", about.viewVersion.text.toString())
        assertEquals("Cleans the media files that SampleChat keeps on the device.", about.viewText.text.toString())
        assertTrue(about.viewRate.movementMethod is LinkMovementMethod)
        val link = (about.viewRate.text as Spanned).let { it.getSpans(0, it.length, URLSpan::class.java) }.single()
        assertEquals("market://details?id=com.taltezo.msgcleanerlib", link.url)
        assertEquals("SampleChat is a trademark of SampleChat Example Ltd. This app is not made by them.",
            about.viewNotice.text.toString())
    }

    @Test
    fun aboutStatsWithAndWithoutABackgroundClear() {
        val stats = StatsRecorder(AppSettings(app))
        stats.recordUiClear(1024)
        assertEquals("Cleaned in all: 1 KB\nLast automatic cleaning: 0 B, never", about().viewStat.text.toString())

        stats.recordBgClear(2048)
        val text = about().viewStat.text.toString()
        assertTrue(text, text.startsWith("Cleaned in all: 3 KB\nLast automatic cleaning: 2 KB, "))
        assertFalse(text.endsWith("never"))
    }

    @Test
    fun feedbackYesOpensTheStorePage() {
        feedbackButton(R.id.yes)

        val intent = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.taltezo.msgcleanerlib", intent.dataString)
        assertTrue(AppSettings(app).feedbackDone.get())
    }

    @Test
    fun feedbackNoAsksToWriteAndOpensAnEmail() {
        feedbackButton(R.id.no)
        assertTrue(AppSettings(app).feedbackCanceled.get())

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        val intent = nextStarted()!!
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:feedback@example.com", intent.dataString)
    }

    @Test
    fun feedbackLaterStoresTheDate() {
        feedbackButton(R.id.later)

        assertTrue(AppSettings(app).feedbackAskLastDate.get() > 0)
        assertFalse(AppSettings(app).feedbackDone.get() || AppSettings(app).feedbackCanceled.get())
    }

    @Test
    fun clearCacheEmptiesTheMessengersCacheAndTellsWhatIsLeft() {
        val cache = File(Environment.getExternalStorageDirectory(), "Android/data/org.example.samplechat/cache")
        File(cache, "images").mkdirs()
        File(cache, "images/a.bin").writeBytes(ByteArray(5000))
        File(cache, "b.bin").writeBytes(ByteArray(3000))

        shadowOf(main).clickMenuItem(R.id.menu_clear_cache)
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }

        assertEquals("Cache left: 0 B", (ShadowDialog.getLatestDialog() as AlertDialog)
            .findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(cache.isDirectory)
        assertEquals(0, cache.list()!!.size)
    }

    @Test
    fun moreAppsAndMemorySettingsOpenTheirScreens() {
        shadowOf(main).clickMenuItem(R.id.menu_more_apps)
        assertEquals("market://search?q=pub:Taltezo", nextStarted()!!.dataString)

        shadowOf(main).clickMenuItem(R.id.menu_memory_settings)
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, nextStarted()!!.action)
    }
}
