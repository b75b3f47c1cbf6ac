/*
 * Shows one image, taken from the activity's intent data, in a zoomable Fresco view along with its
 * file name and an info label. The three lateinit views must be assigned before prepareContent
 * runs. prepareContent passes a non-null intent uri to showImage, which sets up the view and fills
 * both labels. copyPath separately puts the same uri string on the clipboard. Both methods catch
 * and log every failure instead of throwing.
 */
package com.taltezo.msgcleanerlib.gallery

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.TextView
import android.widget.Toast

import com.facebook.samples.zoomable.DoubleTapGestureListener
import com.facebook.samples.zoomable.ZoomableDraweeView
import com.taltezo.msgcleanerlib.MediaFiles
import com.taltezo.msgcleanerlib.R
import com.taltezo.msgcleanerlib.logging.SafeLogger

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ProgressBarDrawable
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder

open class ImageActivity : androidx.appcompat.app.AppCompatActivity() {
    lateinit var nameView: TextView
    lateinit var metaView: TextView
    lateinit var viewImage: ZoomableDraweeView

    /**
     * Builds a Fresco controller and hierarchy for the uri, then allows zooming up to five times
     * with double tap. It fills the two labels from MediaFiles using the uri string. If any view
     * is still unassigned, reading it throws, and the call ends in the catch with nothing shown.
     */
    fun showImage(uri: Uri) {
        try {
            // Image controller built from the uri with two builder flags enabled
            val controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setTapToRetryEnabled(true)
                .setAutoPlayAnimations(true)
                .build()

            // FIT_CENTER keeps the whole image inside the view, and the progress bar is shown
            // while loading.
            val builder = GenericDraweeHierarchyBuilder(resources)
            builder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
            builder.setProgressBarImage(ProgressBarDrawable())
            val hierarchy: GenericDraweeHierarchy = builder.build()

            viewImage.setIsLongpressEnabled(false)
            viewImage.setTapListener(DoubleTapGestureListener(viewImage))
            viewImage.zoomableController.setMaxScaleFactor(5f)
            viewImage.setZoomingEnabled(true)

            viewImage.setController(controller)
            viewImage.setHierarchy(hierarchy)

            metaView.text = MediaFiles.getFileInfoLabel(uri.toString(), applicationContext)
            nameView.text = MediaFiles.getFileName(uri.toString())

        } catch (e: Throwable) {
            SafeLogger.logError("showImage", e, "")
        }
    }

    protected open fun prepareContent() {
        val uri = intent.data

        if (uri != null)
            showImage(uri)
    }

    protected open fun copyPath() {
        try {
            val uri = intent.data?.toString()

            // A null or empty uri copies nothing. Otherwise the uri string is both the clip label
            // and its text, and a short toast confirms the copy.
            if (uri != null && uri.isNotEmpty()) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(uri, uri)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, getString(R.string.file_path_copied), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Throwable) {
            SafeLogger.logError("onInfoClick", e, "")
        }
    }
}
