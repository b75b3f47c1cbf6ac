package com.taltezo.msgcleanerlib

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: the app under Robolectric as Android would start it, with external
 * storage in the folder of -Dstorage (an empty one when none is given). It grants the storage
 * permission when the app asks, waits for the scan, writes target/screen.png and prints the
 * screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class AppLauncher {
    @Test
    fun start() {
        val storage = System.getProperty("storage")?.takeIf { it.isNotBlank() }
        TestSupport.device(storage?.let { File(it) } ?: kotlin.io.path.createTempDirectory("storage").toFile())
        assertEquals(CleanerApplication::class.java, TestSupport.app.javaClass)
        assertTrue(VariantHolder.INSTANCE.variant is SampleChatRules)

        val activity = TestSupport.launch().get()
        TestSupport.waitFor { activity.noPermissionContainer.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.stat_button_ask_permissions)!!.performClick()
        // The system's permission dialog, answered "allow" as a user would.
        val request = shadowOf(activity).lastRequestedPermission
        TestSupport.grantStorage()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size))
        TestSupport.scanned(activity)

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen (target/screen.png):\n" + TestSupport.screenTexts(activity).joinToString("\n"))
    }
}
