package com.taltezo.msgcleanerlib

import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.taltezo.msgcleanerlib.TestSupport.app
import com.taltezo.msgcleanerlib.TestSupport.media
import com.taltezo.msgcleanerlib.TestSupport.waitFor
import com.taltezo.msgcleanerlib.gallery.GalleryActivity_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        TestSupport.device()
    }

    private fun rows(activity: MainActivity) = TestSupport.texts(activity.rowsWrapper)

    private fun start(): MainActivity {
        TestSupport.grantStorage()
        return TestSupport.scanned(TestSupport.launch().get())
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun permissionRefusedThenGranted() {
        val activity = TestSupport.launch().get()
        waitFor { activity.noPermissionContainer.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.mainContainer.visibility)

        activity.findViewById<View>(R.id.stat_button_ask_permissions)!!.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, -1))
        waitFor { activity.noPermissionContainer.visibility == View.VISIBLE }
        assertTrue(activity.permissionMessage.text.contains("SampleChat"))

        TestSupport.grantStorage()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        TestSupport.scanned(activity)
        assertEquals(View.GONE, activity.noPermissionContainer.visibility)
    }

    @Test
    fun scanShowsRowsTotalAndEstimation() {
        media("SampleChat Images", "new.jpg", 1000)
        media("SampleChat Images", "old.jpg", 3000, ageDays = 40)
        media("SampleChat Video", "v.mp4", 2048)
        media("SampleChat Audio", "a.opus", 1024)
        media("SampleChat Documents", "d.pdf", 500)
        val activity = start()

        assertEquals(listOf("All: 5 files, 7.39 KB", "Images: 2 files, 3.91 KB", "Videos: 1 file, 2 KB",
            "Audio: 1 file, 1 KB", "Other: 1 file, 500 B"), rows(activity))
        assertEquals("7.39 KB", activity.supportActionBar!!.subtitle)
        assertEquals("For 1 month", activity.viewStorePeriod.text.toString())
        assertEquals("For 1 month will be cleaned: 1 file, 2.93 KB", activity.viewEstimation.text.toString())
        assertEquals(1, AppSettings(app).launchTimes.get())
    }

    @Test
    fun choosingAPeriodStoresItAndEstimatesAgain() {
        media("SampleChat Images", "new.jpg", 1000)
        media("SampleChat Images", "old.jpg", 3000, ageDays = 40)
        val activity = start()

        activity.viewStorePeriod.performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("clear_type") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("clear_type") as DialogFragment).dialog as AlertDialog
        dialog.listView.performItemClick(null, 0, 0)
        waitFor { activity.viewStorePeriod.text.toString() == "Don't keep" }

        assertEquals(0, AppSettings(app).storePeriod.get())
        assertEquals("Don't keep will be cleaned: 2 files, 3.91 KB", activity.viewEstimation.text.toString())
    }

    @Test
    fun clearingBacksUpLockedFilesDeletesOldOnesRecordsStatsAndScansAgain() {
        val fresh = media("SampleChat Images", "new.jpg", 1000)
        val old = media("SampleChat Video", "old.mp4", 3000, ageDays = 40)
        val locked = media("SampleChat Images", "locked.jpg", 2000, ageDays = 40)
        AppCacheManager.getInstance().addExcludedPath(locked.path)
        val activity = start()
        assertEquals("For 1 month will be cleaned: 1 file, 2.93 KB", activity.viewEstimation.text.toString())

        activity.findViewById<View>(R.id.stat_button_clear)!!.performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { !old.exists() && rows(activity).firstOrNull() == "All: 2 files, 2.93 KB" }

        assertTrue(fresh.exists() && locked.exists())
        val backup = File(Environment.getExternalStorageDirectory(), "SampleChat Cleaner/locked/locked.jpg")
        assertTrue(backup.exists())
        val stats = StatsRecorder(AppSettings(app)).statData
        assertEquals(StatsRecorder.StatData(1, 1, 3000, 0, 0, 0, 0), stats)
        assertEquals("For 1 month will be cleaned: 0 files, 0 B", activity.viewEstimation.text.toString())
    }

    @Test
    fun clearingWithNothingToCleanSaysSo() {
        media("SampleChat Images", "new.jpg", 1000)
        val activity = start()

        activity.findViewById<View>(R.id.stat_button_clear)!!.performClick()

        assertEquals("There is nothing to clean.", latestAlert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(0, AppSettings(app).clearTimesInUi.get())
    }

    @Test
    fun schedulingAndUnschedulingTheAutoClean() {
        val activity = start()
        val info = activity.viewAutoClear as TextView
        val unschedule = activity.findViewById<Button>(R.id.stat_button_unschedule)!!
        assertEquals("Automatic cleaning is off", info.text.toString())

        activity.buttonSchedule.performClick()
        waitFor { info.text.toString() == "Automatic cleaning is on" }
        assertTrue(CleanerScheduler.INSTANCE.isClearTaskRunning(app))
        assertEquals(View.GONE, activity.buttonSchedule.visibility)

        unschedule.performClick()
        waitFor { info.text.toString() == "Automatic cleaning is off" }
        assertFalse(CleanerScheduler.INSTANCE.isClearTaskRunning(app))
        assertEquals(View.GONE, unschedule.visibility)
    }

    @Test
    fun opensTheGalleryAndAbout() {
        val activity = start()

        activity.buttonGallery.performClick()
        assertEquals(GalleryActivity_::class.java.name, TestSupport.nextStarted()!!.component!!.className)
        assertTrue(AppSettings(app).fabClicked.get())

        shadowOf(activity).clickMenuItem(R.id.menu_about)
        assertEquals(AboutActivity_::class.java.name, TestSupport.nextStarted()!!.component!!.className)
    }
}
