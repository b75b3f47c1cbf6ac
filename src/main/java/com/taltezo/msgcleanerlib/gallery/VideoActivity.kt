/*
 * Plays the video from the activity's intent data with ExoPlayer inside a PlayerView, and shows
 * its file name and info label. onStart calls playVideo, which builds a new player each time, and
 * onStop releases it, so each visible period gets its own player. The started flag lasts across
 * these cycles so that only the first start begins playback by itself. prepareContent does nothing
 * because playback follows the lifecycle instead.
 */
package com.taltezo.msgcleanerlib.gallery

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import android.widget.Toast

import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.taltezo.msgcleanerlib.MediaFiles
import com.taltezo.msgcleanerlib.R
import com.taltezo.msgcleanerlib.logging.SafeLogger

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.util.Util

open class VideoActivity : androidx.appcompat.app.AppCompatActivity() {
    private var player: SimpleExoPlayer? = null
    /**
     * Set after the first successful playVideo and never cleared, so later starts skip
     * setPlayWhenReady.
     */
    private var started: Boolean = false
    lateinit var nameView: TextView
    lateinit var metaView: TextView
    lateinit var playerView: PlayerView


    private fun playVideo() {
        try {
            // Without intent data, no player is created and the labels stay unchanged.
            val uri = intent.data ?: return

            player = SimpleExoPlayer.Builder(this).build()
            playerView.setPlayer(player)

            // The source reads the uri as a single progressive stream through the default data
            // source factory.
            val dataSourceFactory =
                DefaultDataSourceFactory(this, Util.getUserAgent(this, "yourApplicationName"))
            val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)

            // Start playback automatically only on the first start
            if (!started) {
                player?.setPlayWhenReady(true)
            }
            player?.prepare(videoSource)

            metaView.text = MediaFiles.getFileInfoLabel(uri.toString(), applicationContext)
            nameView.text = MediaFiles.getFileName(uri.toString())

            started = true
        } catch (e: Throwable) {
            SafeLogger.logError("VideoActivity:play", e, "")
        }
    }


    override fun onPause() {
        super.onPause()
        try {
            playerView.onPause()

        } catch (e: Throwable) {
            SafeLogger.logError("VideoActivity:onPause", e, "")
        }
    }

    override fun onStart() {
        super.onStart()
        playVideo()
    }


    override fun onStop() {
        super.onStop()
        try {
            playerView.onPause()

            // Releasing here pairs with the new player that playVideo builds on the next onStart.
            player?.release()
        } catch (e: Throwable) {
            SafeLogger.logError("VideoActivity:onStop", e, "")
        }
    }

    protected open fun prepareContent() {
        // this method is empty as we will paly video whe activity will paly
    }

    protected open fun copyPath() {
        try {
            val uri = intent.data?.toString()

            // A null or empty uri copies nothing. Otherwise the uri string is both the clip label
            // and its text.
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
