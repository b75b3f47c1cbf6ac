package com.taltezo.msgcleanerlib.gallery

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import android.widget.Toast

import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.taltezo.msgcleanerlib.PathResolver
import com.taltezo.msgcleanerlib.StringRes
import com.taltezo.msgcleanerlib.Diagnostics

import d.c.b.b.a1
import d.c.b.b.l1.t
import d.c.b.b.o1.h0

/**
 * Plays the video from the intent's data uri; the player is built in onStart and stopped in
 * onStop.
 */
open class VideoActivity : androidx.appcompat.app.AppCompatActivity() {
    private var player: a1? = null
    private var started: Boolean = false
    lateinit var nameView: TextView
    lateinit var metaView: TextView
    lateinit var playerView: PlayerView


    private fun playVideo() {
        try {
            // Without a data uri no player is created, so the later player calls in onStop do
            // nothing.
            val uri = intent.data ?: return

            // A new player is created on every start, replacing the reference to the previous one.
            player = a1.b(this).a()
            playerView.setPlayer(player)

            val dataSourceFactory =
                DefaultDataSourceFactory(this, h0.a(this, "yourApplicationName"))
            val videoSource = t.a(dataSourceFactory)
                .a(uri)

            // Start playback automatically only on the first start
            if (!started) {
                player?.b(true)
            }
            player?.a(videoSource)

            metaView.text = PathResolver.getFileInfoLabel(uri.toString(), applicationContext)
            nameView.text = PathResolver.getFileName(uri.toString())

            started = true
        } catch (e: Throwable) {
            Diagnostics.logException("VideoActivity:play", e, "")
        }
    }


    override fun onPause() {
        super.onPause()
        try {
            // Called on both pause and stop; in onStop it runs before the player call.
            playerView.b()

        } catch (e: Throwable) {
            Diagnostics.logException("VideoActivity:onPause", e, "")
        }
    }

    override fun onStart() {
        super.onStart()
        playVideo()
    }


    override fun onStop() {
        super.onStop()
        try {
            playerView.b()

            player?.d()
        } catch (e: Throwable) {
            Diagnostics.logException("VideoActivity:onStop", e, "")
        }
    }

    /**
     * Playback is set up in onStart, so nothing is prepared here.
     */
    protected open fun prepareContent() {
        // this method is empty as we will paly video whe activity will paly
    }

    protected open fun copyPath() {
        try {
            val uri = intent.data?.toString()

            if (uri != null && uri.isNotEmpty()) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(uri, uri)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, getString(StringRes.file_path_copied), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Throwable) {
            Diagnostics.logException("onInfoClick", e, "")
        }
    }
}
