/*
 * Fills an about screen with five pieces of text: the version label, a rate link, the description,
 * an ownership notice and the cleaning statistics, all set by populateViews. The view fields and
 * settings are lateinit, so they must be assigned before populateViews runs, or reading them
 * throws UninitializedPropertyAccessException. onCreate only enables the up arrow, and
 * onOptionsItemSelected turns that arrow into a back press.
 */
package com.taltezo.msgcleanerlib

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.text.HtmlCompat
import java.util.Date
import java.util.Locale

open class AboutActivity : AppCompatActivity() {
    lateinit var viewVersion: TextView
    lateinit var viewText: TextView
    lateinit var viewRate: TextView
    lateinit var viewStat: TextView
    lateinit var viewNotice: TextView
    /**
     * Read by populateViews through StatsRecorder to build the statistics line.
     */
    lateinit var settings: AppSettings

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true);
    }


    /** Handle home button */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId)
        {
            // The up arrow enabled in onCreate behaves like the back key, and returning true marks
            // the item as handled.
            android.R.id.home-> { onBackPressed(); return true; }
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("StringFormatMatches")
    protected open fun populateViews()
    {
        // Stays empty if the package lookup fails, so the version view then shows nothing.
        var version = ""
        try {
            val info = packageManager.getPackageInfo(packageName, 0)
            // version_label receives the version name and the long version code, which
            // PackageInfoCompat reads the same way on old and new platforms.
            version = String.format(Locale.getDefault(), getString(R.string.version_label),
                info.versionName,
                PackageInfoCompat.getLongVersionCode(info)
            )

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        viewVersion.text = version

        val spannedUrl = getString(R.string.about_ratethis, getString(R.string.google_play_url))
        viewRate.text = HtmlCompat.fromHtml(spannedUrl, HtmlCompat.FROM_HTML_MODE_COMPACT)
        viewRate.movementMethod = LinkMovementMethod.getInstance()

        viewText.text = getString(R.string.about_content, getString(R.string.messenger_name))

        var ownerName = getString(R.string.messenger_owner)
        // Only one trailing period is removed: "Owner Inc." becomes "Owner Inc", and "Owner.."
        // becomes "Owner.".
        if (ownerName.endsWith("."))
            ownerName = ownerName.substring(0, ownerName.length - 1)
        viewNotice.text = getString(R.string.about_notice, getString(R.string.messenger_name), ownerName)


        val statData = StatsRecorder(settings).getStatData()
        var lastClearedTo = getString(R.string.about_never)

        // A lastBgTime of zero or less keeps the "never" label; otherwise the value is read as
        // epoch milliseconds and shown in the user's date and time formats.
        if (statData.lastBgTime > 0)
        {
            val dateFormat = DateFormat.getDateFormat(applicationContext)
            val timeFormat = DateFormat.getTimeFormat(applicationContext)
            lastClearedTo = "${dateFormat.format(Date(statData.lastBgTime))} ${timeFormat.format(Date(statData.lastBgTime))}"
        }

        // The first size adds the background and in-app totals, and the second is only the size of
        // the last background clear.
        viewStat.text = getString(R.string.about_stat,
            MediaFiles.formatSize(
                statData.totalClearedSizeInBg + statData.totalClearedSizeInUi
            ),
            MediaFiles.formatSize(
                statData.lastClearedSizeInBg
            ),
            lastClearedTo
        )
    }
}
