package com.taltezo.msgcleanerlib

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.taltezo.msgcleanerlib.gallery.GalleryActivity_
import com.taltezo.msgcleanerlib.logging.SafeLogger
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.UiThread
import org.androidannotations.api.BackgroundExecutor
import java.util.Date

/**
 * The main screen: the scanned media per type, the store period and what it would clean, cleaning
 * by hand or on a schedule, the gallery, and the menu's other jobs.
 */
@SuppressLint("Registered")
@EActivity
open class MainActivity : AppCompatActivity(), ClearTypeDialogFragment.OnTypeSelectedListener,
    FeedbackAskFragment.FeedbackListener, InAppPurchase.InAppPurchaseListener {

    lateinit var settings: AppSettings
    lateinit var progressContainer: View
    lateinit var mainContainer: View
    lateinit var noPermissionContainer: View
    lateinit var rowsWrapper: LinearLayout
    lateinit var viewStorePeriod: Button
    lateinit var viewEstimation: TextView
    lateinit var viewAutoClear: View
    lateinit var buttonSchedule: Button
    lateinit var buttonGallery: FloatingActionButton
    lateinit var progressMessage: TextView
    lateinit var permissionMessage: TextView
    lateinit var inAppPurchase: InAppPurchase

    @Volatile private var files: List<FileInfo> = emptyList()
    @Volatile private var clearTaskScheduled = false
    private val typeCounts = LinkedHashMap<Int, Pair<Int, Long>>()
    private var skuReady = false
    private var personalizedAds = true

    private val messageDialog = AlertDialogHelper(this)
    private val confirmDialog = CheckboxDialog(this)
    private val clearProgress = ProgressDialogHelper(this)
    private val feedbackDialog = ConfirmDialogHelper(this)
    private var clearJob = CancellationToken()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings.launchTimes.put(settings.launchTimes.getOr(0) + 1)
        inAppPurchase = InAppPurchase()
        inAppPurchase.init(applicationContext, this)
        checkConsent()
    }

    override fun onStart() {
        super.onStart()
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permission == PackageManager.PERMISSION_GRANTED) onPermissionGranted() else showNoPermission()
    }

    override fun onDestroy() {
        messageDialog.destroy()
        confirmDialog.destroy()
        clearProgress.destroy()
        feedbackDialog.destroy()
        super.onDestroy()
    }

    private fun showPanel(panel: View) {
        for (view in listOf(progressContainer, noPermissionContainer, mainContainer)) {
            view.visibility = if (view == panel) View.VISIBLE else View.GONE
        }
    }

    fun showScanning() = showPanel(progressContainer)

    @UiThread
    open fun showNoPermission() {
        permissionMessage.text = getString(R.string.permission_needed, getString(R.string.messenger_name))
        showPanel(noPermissionContainer)
    }

    @UiThread
    open fun showContent() = showPanel(mainContainer)

    fun onPermissionRequested() {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSION_REQUEST) return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            onPermissionGranted()
        else
            showNoPermission()
    }

    @UiThread
    open fun onPermissionGranted() {
        showScanning()
        startScan()
    }

    @Background
    open fun startScan() {
        val loaded = AppCacheManager.getInstance().files
        if (loaded != null) onFilesLoaded(loaded) else AppCacheManager.getInstance().loadAsync()
    }

    fun reloadFilesAction() {
        AppCacheManager.getInstance().files?.let { onFilesLoaded(it) }
    }

    @UiThread
    protected open fun onFilesLoaded(files: List<FileInfo>) {
        setFiles(files)
    }

    /**
     * Counts files and sizes per type and reads whether the auto-clean is scheduled, off the main
     * thread.
     */
    @Background(delay = 1000)
    protected open fun setFiles(files: List<FileInfo>) {
        val counts = LinkedHashMap<Int, Pair<Int, Long>>()
        for (type in listOf(FileType.typeAll, FileType.typeImage, FileType.typeVideo, FileType.typeAudio, FileType.typeOther)) {
            val ofType = files.filter { type == FileType.typeAll || it.kind == type }
            counts[type] = Pair(ofType.size, ofType.sumOf { it.size })
        }
        clearTaskScheduled = CleanerScheduler.INSTANCE.isClearTaskRunning(this)
        synchronized(typeCounts) {
            typeCounts.clear()
            typeCounts.putAll(counts)
        }
        this.files = files
        setTotalSize(counts.getValue(FileType.typeAll).second)
        renderFiles()
    }

    @UiThread
    protected open fun setTotalSize(totalSize: Long) {
        supportActionBar?.subtitle = MediaFiles.formatSize(totalSize)
    }

    private fun filesToClean(): List<FileInfo> {
        val filter = ClearPeriods.INSTANCE.getFilter(settings.storePeriod.getOr(2))
        return files.filter { !it.isLocked && filter.matches(it) }
    }

    private fun describe(count: Int, size: Long) =
        resources.getQuantityString(FilesResourceIds.files_count, count, count) + ", " + MediaFiles.formatSize(size)

    @UiThread
    open fun renderFiles() {
        rowsWrapper.removeAllViews()
        synchronized(typeCounts) {
            for ((type, countAndSize) in typeCounts) {
                val row = TextView(this)
                row.text = getString(R.string.row_format, FileType.getTypeLabel(this, type),
                    describe(countAndSize.first, countAndSize.second))
                row.setBackgroundColor(FileType.getTypeColor(this, type))
                row.setPadding(16, 16, 16, 16)
                rowsWrapper.addView(row)
            }
        }
        val period = settings.storePeriod.getOr(2)
        viewStorePeriod.text = ClearPeriods.INSTANCE.getLabel(this, period)
        val toClean = filesToClean()
        viewEstimation.text = getString(R.string.estimation, ClearPeriods.INSTANCE.getLabel(this, period),
            describe(toClean.size, toClean.sumOf { it.size }))
        (viewAutoClear as TextView).setText(if (clearTaskScheduled) R.string.schedule_on else R.string.schedule_off)
        buttonSchedule.visibility = if (clearTaskScheduled) View.GONE else View.VISIBLE
        findViewById<View>(R.id.stat_button_unschedule)?.visibility = if (clearTaskScheduled) View.VISIBLE else View.GONE
        showContent()
    }

    fun showStorePeriodPicker() {
        ClearTypeDialogFragment().show(supportFragmentManager, "clear_type")
    }

    override fun onTypeSelected(position: Int) {
        settings.editor.storePeriodKey().put(position).apply()
        renderFiles()
    }

    fun onClearClicked() {
        val toClean = filesToClean()
        if (toClean.isEmpty()) {
            messageDialog.showDialog("", getString(R.string.nothing_to_clean), null, 0)
            return
        }
        confirmDialog.showConfirm("", getString(R.string.clear_confirm, describe(toClean.size, toClean.sumOf { it.size }),
            ClearPeriods.INSTANCE.getLabel(this, settings.storePeriod.getOr(2))), { clearFiles(toClean) }, {})
    }

    private fun clearFiles(toClean: List<FileInfo>) {
        clearJob = CancellationToken()
        val token = clearJob
        clearProgress.showProgress(getString(R.string.msd_files_deleting), toClean.size, token)
        BackgroundExecutor.execute {
            var cleared = 0L
            try {
                FileCleaner().backupLockedFiles(settings, token)
                cleared = FileCleaner().cleanFiles(toClean, token, object : CleanCallback {
                    override fun onStart() {}

                    override fun onFileCleaned(cleanedCount: Int, totalCount: Int, cleanedFile: FileInfo, clearingFailed: Boolean) {
                        updateProgress(cleanedCount, totalCount, cleanedFile, clearingFailed)
                    }
                })
            } catch (t: Throwable) {
                SafeLogger.logError("MainActivity.clearFiles", t, "")
            }
            StatsRecorder(settings).recordUiClear(cleared)
            AppCacheManager.getInstance().clearFiles()
            runOnUiThread {
                clearProgress.dismiss()
                onPermissionGranted()
            }
        }
    }

    @UiThread
    protected open fun updateProgress(current: Int, total: Int, file: FileInfo, saved: Boolean) {
        clearProgress.setProgress(current)
    }

    fun onScheduleClicked() {
        CleanerScheduler.INSTANCE.schedule(this)
        setFiles(files)
    }

    fun onUnscheduleClicked() {
        CleanerScheduler.INSTANCE.cancel(this)
        setFiles(files)
    }

    fun onGalleryClicked() {
        settings.editor.fabClickedKey().put(true).apply()
        GalleryActivity_.createIntentBuilder(this).start()
    }

    fun onAboutClicked() {
        AboutActivity_.intentBuilder(this).start()
    }

    fun onFeedbackClicked() {
        FeedbackAskFragment().showFeedbackAsk(supportFragmentManager)
    }

    override fun onYes() {
        settings.feedbackDone.put(true)
        openUri(getString(R.string.google_play_url))
    }

    override fun onNo() {
        settings.feedbackCanceled.put(true)
        feedbackDialog.showConfirm({
            val email = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_email)))
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject))
            startIntent(email)
        }, {})
    }

    override fun onLater() {
        settings.editor.feedbackAskLastDateKey().put(Date().time).apply()
    }

    fun onClearCacheClicked() {
        AppCacheManager.getInstance().clearAppCacheAsync()
    }

    fun onClearCacheDone() {
        messageDialog.showDialog("", getString(R.string.cache_left, MediaFiles.formatSize(AppCacheManager.getInstance().cacheSize)), null, 0)
    }

    fun onMoreAppsClicked() = openUri(getString(R.string.more_apps_url))

    fun onMemorySettingsClicked() = startIntent(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS))

    fun onBuyClicked() {
        inAppPurchase.skuDetails?.let { inAppPurchase.buy(it, this) }
    }

    private fun openUri(uri: String) = startIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    private fun startIntent(intent: Intent) {
        try {
            startActivity(intent)
        } catch (t: Throwable) {
            SafeLogger.logWarning("MainActivity.startIntent", t, intent.toString())
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.menu_buy)?.isVisible = skuReady && !settings.isFullVersion.getOr(false)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onError(message: String) {
        runOnUiThread { messageDialog.showDialog("", message, null, 0) }
    }

    override fun onSkuDetailsReady() {
        skuReady = true
        runOnUiThread { invalidateOptionsMenu() }
    }

    override fun onPurchasePending() {
        SafeLogger.logEvent("purchase_pending")
    }

    override fun onFullVersionPurchased() {
        runOnUiThread {
            invalidateOptionsMenu()
            updateAdsState()
        }
    }

    override fun onBillingUnavailable() {
        SafeLogger.logEvent("billing_unavailable")
    }

    override fun onFullVersionNotPurchased() {
        updateAdsState()
    }

    /**
     * No consent service is reached here: the stored showPersonalizedAds choice stands.
     */
    @Background
    protected open fun checkConsent() {
        personalizedAds = settings.showPersonalizedAds.getOr(true)
        updateAdsState()
    }

    @UiThread
    protected open fun updateAdsState() {
        if (FeatureFlags.INSTANCE.isBetaBuild || settings.isFullVersion.getOr(false)) {
            findViewById<View>(R.id.adsWrapper)?.visibility = View.GONE
        } else {
            loadAds()
        }
    }

    @UiThread
    protected open fun loadAds() {
        val adView = findViewById<AdView>(R.id.adView) ?: return
        val request = AdRequest.Builder()
        if (!personalizedAds) {
            val extras = Bundle()
            extras.putString("npa", "1")
            request.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        adView.setAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                adView.visibility = View.GONE
                SafeLogger.logEvent("ads_main_failed:$errorCode")
            }

            override fun onAdLoaded() {
                adView.visibility = View.VISIBLE
            }
        })
        adView.loadAd(request.build())
    }

    companion object {
        private const val PERMISSION_REQUEST = 1
    }
}
