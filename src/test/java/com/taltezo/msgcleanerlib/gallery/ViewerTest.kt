package com.taltezo.msgcleanerlib.gallery

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.google.android.exoplayer2.Player
import com.taltezo.msgcleanerlib.R
import com.taltezo.msgcleanerlib.TestSupport
import com.taltezo.msgcleanerlib.TestSupport.app
import com.taltezo.msgcleanerlib.TestSupport.media
import com.taltezo.msgcleanerlib.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerTest {
    @Before
    fun setUp() {
        TestSupport.device()
    }

    private fun clipboardText() =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    private fun png(name: String): File {
        val file = media("SampleChat Images", name, 0)
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun theGalleryShowsThumbnailsDecodedByFresco() {
        png("photo.png")
        val gallery = Robolectric.buildActivity(GalleryActivity_::class.java,
            GalleryActivity_.createIntentBuilder(app).get()).setup().get()
        gallery.window.decorView.viewRootImpl.dispatchAppVisibility(true)

        waitFor {
            val cells = (0 until gallery.recyclerView.childCount).map { gallery.recyclerView.getChildAt(it) }
            cells.mapNotNull { (gallery.recyclerView.getChildViewHolder(it) as GalleryViewHolder).thumbnail }
                .any { it.visibility == View.VISIBLE && it.hierarchy.hasImage() }
        }
    }

    @Test
    fun showsTheImageDecodedByFrescoWithItsNameAndInfoAndCopiesItsPath() {
        val file = png("photo.png")
        val uri = Uri.fromFile(file)

        val activity = Robolectric.buildActivity(ImageActivity_::class.java,
            ImageActivity_.createIntentBuilder(app).data(uri).get()).setup().get()
        // The window reports itself not visible under Robolectric; the drawee waits for that.
        activity.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        waitFor { activity.viewImage.hierarchy.hasImage() }

        assertEquals("photo.png", activity.nameView.text.toString())
        assertTrue(activity.metaView.text.startsWith("${file.length()} B, "))
        assertEquals(5f, activity.viewImage.zoomableController.maxScaleFactor)
        activity.findViewById<View>(R.id.file_info)!!.performClick()
        assertEquals(uri.toString(), clipboardText())
        assertEquals("File path copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun preparesThePlayerOnTheFileAndReleasesItOnStop() {
        val file = wav(media("SampleChat Audio", "note.wav", 0))
        val controller = Robolectric.buildActivity(VideoActivity_::class.java,
            VideoActivity_.createIntentBuilder(app).data(Uri.fromFile(file)).get()).setup()
        val activity = controller.get()
        val player = activity.playerView.player!!
        // Prepared and playing: the one-second file may already have played to its end.
        waitFor { player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED }

        assertEquals(null, player.playerError)
        assertEquals(1000L, player.duration)
        assertTrue(player.playWhenReady)
        assertEquals("note.wav", activity.nameView.text.toString())
        activity.findViewById<View>(R.id.file_info)!!.performClick()
        assertEquals(Uri.fromFile(file).toString(), clipboardText())

        controller.pause().stop()
        waitFor { player.playbackState == Player.STATE_IDLE }
    }

    /** One second of 8 kHz 16-bit mono silence as a WAV file. */
    private fun wav(file: File): File {
        val samples = 8000
        val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        file.writeBytes(data.array())
        return file
    }
}
