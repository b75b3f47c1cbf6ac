package com.taltezo.msgcleanerlib

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * What the device and the system do around the app in tests: external storage in a folder, the
 * storage permission, the startup provider that initialises WorkManager, and waiting for the app's
 * background threads.
 */
object TestSupport {
    val app: CleanerApplication get() = RuntimeEnvironment.getApplication() as CleanerApplication

    /** Points external storage at a new (or the given) folder, mounted, and resets the app's singletons. */
    fun device(storage: File = Files.createTempDirectory("storage").toFile()): File {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        for (name in listOf("files", "loading")) {
            AppCacheManager::class.java.getDeclaredField(name).apply { isAccessible = true }
                .set(AppCacheManager.getInstance(), if (name == "loading") false else null)
        }
        for ((owner, name) in listOf(WorkManagerImpl::class.java to "sDefaultInstance",
                WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")) {
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.taltezo.msgcleanerlib.androidx-startup")
        return storage
    }

    fun grantStorage() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** A file in the messenger's media folder [folder], [size] bytes, modified [ageDays] days ago. */
    fun media(folder: String, name: String, size: Int, ageDays: Int = 0): File {
        val file = File(Environment.getExternalStorageDirectory(), "SampleChat/Media/$folder/$name")
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(size) { (it % 251).toByte() })
        file.setLastModified(System.currentTimeMillis() - ageDays * 86_400_000L)
        return file
    }

    /** Runs the main looper, letting the clock go on, and waits for background threads until [done] holds. */
    fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Starts the LAUNCHER activity through the intent the system would use. */
    fun launch(): ActivityController<MainActivity_> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity_::class.java, intent).setup()
    }

    /** Waits until the main screen shows the scan's rows. */
    fun scanned(activity: MainActivity): MainActivity {
        waitFor { activity.mainContainer.visibility == View.VISIBLE && activity.rowsWrapper.childCount == 5 }
        return activity
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The decor view itself reports not visible under Robolectric on SDK 35, so its children are read. */
    fun screenTexts(activity: Activity): List<String> {
        val decor = activity.window.decorView as ViewGroup
        return (0 until decor.childCount).flatMap { texts(decor.getChildAt(it)) }
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
}
