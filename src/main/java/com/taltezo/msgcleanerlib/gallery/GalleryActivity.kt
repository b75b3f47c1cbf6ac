/*
 * Shows files from the app cache as a grid, lets the user filter, sort, group and select them, and
 * deletes the selection in the background. Setup runs in setupViews, which builds the adapter and
 * grid, restores the saved spinner choices, sets up ads and loads files into allFiles. Every
 * filter or sort change rebuilds displayedItems from allFiles through buildGroups, as flat lists
 * of one header item followed by that group's files. Deletion goes deleteFiles, then
 * clearFilesInBackground on a worker thread, then onFileCleared per file and onClearFinished on
 * the UI thread. Those UI-thread steps prune both lists and patch or drop the headers.
 */
package com.taltezo.msgcleanerlib.gallery

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.taltezo.msgcleanerlib.AlertDialogHelper
import com.taltezo.msgcleanerlib.AppCacheManager
import com.taltezo.msgcleanerlib.AppSettings
import com.taltezo.msgcleanerlib.CancellationToken
import com.taltezo.msgcleanerlib.CheckboxDialog
import com.taltezo.msgcleanerlib.CleanCallback
import com.taltezo.msgcleanerlib.ConfirmDialogHelper
import com.taltezo.msgcleanerlib.FeatureFlags
import com.taltezo.msgcleanerlib.R
import com.taltezo.msgcleanerlib.logging.SafeLogger
import com.taltezo.msgcleanerlib.gallery.GalleryGridAdapter.Companion as AdapterCompanion
import com.taltezo.msgcleanerlib.FileCleaner
import com.taltezo.msgcleanerlib.FileInfo
import com.taltezo.msgcleanerlib.FileType
import com.taltezo.msgcleanerlib.FilesResourceIds
import com.taltezo.msgcleanerlib.MediaFiles
import com.taltezo.msgcleanerlib.ProgressDialogHelper
import com.taltezo.msgcleanerlib.StatsRecorder
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.ItemSelect
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById
import java.util.Calendar
import java.util.Date

@SuppressLint("Registered")
@EActivity
open class GalleryActivity : AppCompatActivity() {

    lateinit var settings: AppSettings

    @ViewById lateinit var recyclerView: RecyclerView
    @ViewById lateinit var bottomSheet: View
    @ViewById lateinit var sortOrderSpinner: Spinner
    @ViewById lateinit var fileTypeSpinner: Spinner
    @ViewById lateinit var commandSelectView: View
    @ViewById lateinit var commandSelectImage: ImageView
    @ViewById lateinit var commandSelectText: TextView
    @ViewById lateinit var modalBackdrop: View
    @ViewById lateinit var loadProgress: View

    private lateinit var adapter: GalleryGridAdapter
    private lateinit var layoutManager: GridLayoutManager

    /**
     * Holds every loaded file before filtering. displayedItems is the filtered, grouped and sorted
     * list handed to the adapter, with headers mixed in, so adapter positions index into it.
     */
    private var allFiles: ArrayList<GalleryItem> = ArrayList()
    private var displayedItems: ArrayList<GalleryItem> = ArrayList()
    /**
     * True when the select command will select everything next, false when it will clear
     * everything next; the command's icon and text follow this flag.
     */
    private var selectAllNext = true
    /**
     * Replaced on each delete run, so the progress dialog and the cleaner share the token of the
     * current run only.
     */
    private var clearJob = CancellationToken()

    /**
     * These four values are compared with sortOrderSpinner.selectedItemPosition, so they must
     * match the order of the spinner's entries.
     */
    private var sortBySizeAsc  = 0
    private val sortBySizeDesc = 1
    private val sortByDateAsc  = 2
    private val sortByDateDesc = 3
    private val portraitSpanCount = 3
    private val landscapeSpanCount = 5

    private val messageDialog : AlertDialogHelper      = AlertDialogHelper(this)
    private val confirmDialog : CheckboxDialog         = CheckboxDialog(this)
    private val clearProgress : ProgressDialogHelper   = ProgressDialogHelper(this)
    private val feedbackDialog : ConfirmDialogHelper   = ConfirmDialogHelper(this)
    private var fileInfoDialog : FileInfoDialog        = FileInfoDialog(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onDestroy() {
        messageDialog.destroy()
        clearProgress.destroy()
        feedbackDialog.destroy()
        confirmDialog.destroy()
        fileInfoDialog.destroy()
        super.onDestroy()
    }

    @AfterViews
    protected open fun setupViews() {
        // The adapter and layoutManager must exist before applyMetrics runs below, because
        // applyMetrics writes to both.
        adapter = GalleryGridAdapter(
            this,
            emptyList(),
            object : GalleryGridAdapter.OnItemActionListener {
                override fun onSelectionChanged(position: Int, item: GalleryItem) {
                    updateTitle()
                }

                override fun onThumbnailOpen(item: GalleryItem) {
                    openFile(item)
                }

                override fun onGroupToggled(position: Int, item: GalleryItem) {
                    toggleGroupSelection(position, item)
                }
            }
        )

        layoutManager = GridLayoutManager(applicationContext, portraitSpanCount)
        // Group headers span the whole row
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Header rows take the current span count, which applyMetrics changes on rotation;
                // every other cell takes one column.
                return if (adapter.getItemViewType(position) == AdapterCompanion.headerType) layoutManager.spanCount else 1
            }
        }

        // Before the first layout the decor view usually measures 0, which makes calculateMetrics
        // fall back to its default. The layout listener below corrects the values once real sizes
        // are known.
        val metrics = calculateMetrics(window.decorView.width, window.decorView.height)
        applyMetrics(metrics.imageSize, metrics.spanCount)

        recyclerView.addOnLayoutChangeListener( object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                val (imageSize, spanCount) = calculateMetrics(right - left, bottom - top)
                applyMetrics(imageSize, spanCount)
            }
        })

        recyclerView.layoutManager = layoutManager
        val animator = recyclerView.itemAnimator as SimpleItemAnimator
        // Turning off change animations keeps the grid from cross-fading whole cells when a
        // selection is flipped through notifyItemChanged or notifyItemRangeChanged.
        animator.supportsChangeAnimations = false
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter

        // Runs before loadFiles, while allFiles is still empty, so it only sets the spinners and
        // the select command. The real list is built later by hideLoadProgress.
        restoreSelectionState()
        sizeAdView()
        initAds()
        loadFiles()
    }

    private fun loadFiles() {
        // When the cache already holds files they are converted at once. Otherwise an async load
        // starts, and hideLoadProgress shows nothing new until loadFiles runs again, for instance
        // through reloadFiles.
        val files = AppCacheManager.getInstance().files
        if (files != null) {
            allFiles = ArrayList(files.map { toGalleryItem(it) })
            hideLoadProgress()
        } else {
            AppCacheManager.getInstance().loadAsync()
        }
    }

    fun reloadFiles() {
        loadFiles()
    }

    @UiThread
    protected open fun hideLoadProgress() {
        loadProgress.visibility = View.GONE
        updateAdapterItems()
    }

    private fun updateAdapterItems() {
        // Each group becomes a header item labelled "name (count)" that carries the group key,
        // followed directly by its files. toggleGroupSelection depends on this order for its range
        // update.
        val groups = buildGroups()

        val newGroupItems = ArrayList<GalleryItem>()
        groups.forEach { group ->
            val groupItem = GalleryItem("${group.name} (${group.files.size})", group.key)
            newGroupItems += groupItem
            newGroupItems += group.files
        }
        displayedItems = newGroupItems
        adapter.setImages(newGroupItems)
    }

    private fun calculateMetrics(viewWidth: Int, viewHeight: Int): GalleryMetrics {
        // Zero sizes occur before layout; 100 pixels and one column keep the grid usable until a
        // real size arrives.
        if (viewWidth == 0 || viewHeight == 0) {
            return GalleryMetrics(100, 1)
        }
        val spanCount: Int
        if (viewWidth > viewHeight) {
            spanCount = landscapeSpanCount
        } else {
            spanCount = portraitSpanCount
        }
        // For example, 1080 by 1920 is portrait, giving 3 columns of 360 pixels, while 1920 by
        // 1080 is landscape, giving 5 columns of 384 pixels.
        val imageSize = viewWidth / spanCount
        return GalleryMetrics(imageSize, spanCount)
    }

    data class GalleryMetrics (val imageSize : Int, val spanCount: Int)

    @UiThread
    protected open fun applyMetrics(imageSize : Int, spanCount: Int) {
        layoutManager.spanCount = spanCount
        adapter.setThumbnailSize(imageSize, imageSize)
    }

    /**
     * Pairs a file with the numeric id and label of its group during buildGroups. The id decides
     * both which items share a group and the order of the groups.
     */
    data class GroupedItem(
        val group : Int,
        val label: String,
        val item : GalleryItem
    )

    /**
     * Remembers where a header sits in displayedItems, so updateGroupHeaders can notify or remove
     * that exact position.
     */
    data class HeaderItem(
        val index : Int,
        val item : GalleryItem
    )

    data class FilesGroup(
        val id : Int,
        val key: String,
        val name: String,
        val files : List<GalleryItem>
    )

    /**
     * Reads both spinners directly, so it gives the current choice even when called from a
     * selection callback. Filter positions are: 0 for all files, 1 for images, 2 for videos, 3 for
     * anything else, and 4 for locked files only; any other position matches nothing.
     */
    private fun buildGroups(): List<FilesGroup> {
        val sortOrder = sortOrderSpinner.selectedItemPosition
        val fileType = fileTypeSpinner.selectedItemPosition
        val files =
            allFiles
                .filter {
                    when(fileType) {
                        0 -> true
                        1 -> it.type == FileType.typeImage
                        2 -> it.type == FileType.typeVideo
                        3 -> it.type != FileType.typeImage && it.type != FileType.typeVideo
                        4 -> it.isLocked
                        else -> false
                    }
                }

        /**
         * The calendar is moved step by step to the start of today, the week, the month and the
         * year. Each step is undone before the next, and the later date checks compare against
         * these starting points from newest to oldest.
         */
        val currDate = Calendar.getInstance()
        currDate.time = Date()
        currDate.set(Calendar.HOUR_OF_DAY, 0)
        currDate.set(Calendar.MINUTE, 0)
        currDate.set(Calendar.SECOND, 0)
        currDate.set(Calendar.MILLISECOND, 0)
        val beginToday = currDate.timeInMillis

        /**
         * This counts the days back to the locale's first day of the week. For example, on a
         * Wednesday (4) with Monday (2) first, (4 - 2 + 7) % 7 = 2 days back; on a Sunday with
         * Sunday first, the result is 0.
         */
        val diff = (currDate.get(Calendar.DAY_OF_WEEK) - currDate.getFirstDayOfWeek() + 7) % 7
        currDate.add(Calendar.DAY_OF_YEAR, -diff)
        val beginWeek = currDate.timeInMillis
        currDate.add(Calendar.DAY_OF_YEAR, diff)

        /**
         * On the 15th the offset is 14, so going back 14 days reaches the 1st.
         */
        val dayOfMonthOffset = currDate.get(Calendar.DAY_OF_MONTH) - 1
        currDate.add(Calendar.DAY_OF_YEAR, -dayOfMonthOffset)
        val beginMonth = currDate.timeInMillis
        currDate.add(Calendar.DAY_OF_YEAR, dayOfMonthOffset)

        /**
         * On day 100 of the year this goes back 99 days to January 1. The calendar is left there,
         * and the date grouping below reuses it to read the year of older files.
         */
        currDate.add(Calendar.DAY_OF_YEAR, -(currDate.get(Calendar.DAY_OF_YEAR)-1))
        val beginYear = currDate.timeInMillis


        val groupSizeTiny = getString(R.string.group_size_tiny)
        val groupSizeSmall = getString(R.string.group_size_small)
        val groupSizeMedium = getString(R.string.group_size_medium)
        val groupSizeLarge = getString(R.string.group_size_large)
        val groupSizeHuge = getString(R.string.group_size_huge)

        val groupDateToday = getString(R.string.group_date_today)
        val groupDateWeek = getString(R.string.group_date_week)
        val groupDateMonth = getString(R.string.group_date_month)
        val groupDateYear = getString(R.string.group_date_year)

        // Group by size or by date depending on the sort order
        val groupedItems =
            if (sortOrder == sortBySizeAsc || sortOrder == sortBySizeDesc)
                files.map {
                    // The thresholds are 10 KiB, 100 KiB, 1 MiB and 10 MiB, each inclusive. For
                    // example, a 50,000 byte file falls past 10,240 but within 102,400, so it
                    // lands in group 1.
                    if (it.size <= 10 * 1024)
                        GroupedItem(0, groupSizeTiny, it)
                    else if (it.size <= 100 * 1024)
                        GroupedItem(1, groupSizeSmall, it)
                    else if (it.size <= 1024 * 1024)
                        GroupedItem(2, groupSizeMedium, it)
                    else if (it.size <= 10 * 1024 * 1024)
                        GroupedItem(3, groupSizeLarge, it)
                    else
                        GroupedItem(4, groupSizeHuge, it)
                }
            else if (sortOrder == sortByDateAsc || sortOrder == sortByDateDesc)
                files.map {
                    if (it.dateModified >= beginToday)
                        GroupedItem(0, groupDateToday, it)
                    else if (it.dateModified >= beginWeek)
                        GroupedItem(1, groupDateWeek, it)
                    else if (it.dateModified >= beginMonth)
                        GroupedItem(2, groupDateMonth, it)
                    else if (it.dateModified >= beginYear)
                        GroupedItem(3, groupDateYear, it)
                    else {
                        currDate.timeInMillis = it.dateModified
                        val year = currDate[Calendar.YEAR]
                        GroupedItem(year, year.toString(), it)
                    }
                }
            else
                files.map {
                    GroupedItem(0, "", it)
                }

        /**
         * A LinkedHashMap keeps the groups in the order they first appear. This is the order used
         * when the sort order is none of the four known values.
         */
        val groups = LinkedHashMap<Int, MutableList<GroupedItem>>()
        groupedItems.forEach {
            groups.getOrPut(it.group) { ArrayList() } += it
        }

        val groupsList =
            groups.map {
                // The key is written into each file's groupKey. toggleGroupSelection matches files
                // by it, and updateGroupHeaders matches it against the header's path.
                val groupKey = "_group::${it.key}"
                // Every group holds at least one item, since getOrPut only creates a group when it
                // adds an item, so first() always has an element.
                val groupLabel = it.value.first().label
                FilesGroup(it.key, groupKey, groupLabel, it.value.map { gi ->
                    gi.item.groupKey = groupKey
                    gi.item
                })
            }

        val sortedGroups = when (sortOrder) {
            sortBySizeAsc -> groupsList.sortedWith(GroupIdAscComparator())
            sortBySizeDesc -> groupsList.sortedWith(GroupIdDescComparator())
            sortByDateAsc -> groupsList.sortedWith(GroupIdDescComparator())
            sortByDateDesc -> groupsList.sortedWith(GroupIdAscComparator())
            else -> groupsList
        }

        /**
         * Groups are ordered by id first, then the files inside each group are sorted by the
         * chosen field.
         */
        return sortedGroups.map { FilesGroup(it.id, it.key, it.name, sortItems(it.files, sortOrder)) }
    }

    /**
     * The type parameter is only nominal: compare casts both arguments to FilesGroup, so these
     * comparators only work on lists of FilesGroup.
     */
    class GroupIdAscComparator<T> : Comparator<T> {
        override
        fun compare(a : T, b : T): Int {
            return compareValues((a as FilesGroup).id, (b as FilesGroup).id)
        }
    }
    class GroupIdDescComparator<T> : Comparator<T> {
        override
        fun compare(a : T, b : T): Int {
            return compareValues((b as FilesGroup).id, (a as FilesGroup).id)
        }
    }

    /**
     * An unknown sort order returns the list unchanged and skips creating a comparator.
     */
    private fun sortItems(items: List<GalleryItem>, sortOrder: Int) : List<GalleryItem> {
        val comparator =
            when (sortOrder) {
                sortBySizeAsc -> FileSizeAscComparator<GalleryItem>()
                sortBySizeDesc -> FileSizeDescComparator<GalleryItem>()
                sortByDateAsc -> FileDateAscComparator<GalleryItem>()
                sortByDateDesc -> FileDateDescComparator<GalleryItem>()
                else -> return items
            }
        return items.sortedWith(comparator)
    }

    /**
     * Like the group comparators, these four cast their arguments to GalleryItem and swap the
     * arguments for descending order.
     */
    class FileSizeAscComparator<T> : Comparator<T> {
        override
        fun compare(a : T, b : T): Int {
            return compareValues((a as GalleryItem).size, (b as GalleryItem).size)
        }
    }

    class FileSizeDescComparator<T> : Comparator<T> {
        override
        fun compare(a : T, b : T): Int {
            return compareValues((b as GalleryItem).size, (a as GalleryItem).size)
        }
    }

    class FileDateAscComparator<T> : Comparator<T> {
        override
        fun compare(a : T, b : T): Int {
            return compareValues((a as GalleryItem).dateModified, (b as GalleryItem).dateModified)
        }
    }

    class FileDateDescComparator<T> : Comparator<T> {
        override
        fun compare(a : T, b : T): Int {
            return compareValues((b as GalleryItem).dateModified, (a as GalleryItem).dateModified)
        }
    }

    @Click(resName = ["modalBackdrop"])
    protected open fun onBottomSheetDismiss() {
        hideBottomSheet()
    }

    @Click(resName = ["commandOptions"])
    protected open fun onOptionsClick() {
        SafeLogger.logEvent("click_options")
        // The options command works as a toggle, so a second tap closes the sheet it opened.
        if (bottomSheet.visibility == View.VISIBLE) {
            hideBottomSheet()
        } else {
            showBottomSheet()
        }
    }

    @Click(resName = ["commandSelect"])
    protected open fun onSelectAllClick() {
        SafeLogger.logEvent("click_select")
        // When selecting, locked items stay unselected. Header items are flipped along with files,
        // which keeps the header checkboxes in step. The title is updated before the flag flips,
        // because it counts only files.
        displayedItems.forEach { it.isSelected = selectAllNext && !it.isLocked }
        updateTitle()
        selectAllNext = !selectAllNext
        commandSelectImage.setImageResource(if (selectAllNext) R.drawable.ic_unchecked else R.drawable.ic_checked)
        commandSelectText.text = getString(if (selectAllNext) R.string.gallery_command_select else R.string.gallery_command_unselect)
        adapter.notifyDataSetChanged()
    }

    @Click(resName = ["commandDelete"])
    protected open fun onDeleteClick() {
        SafeLogger.logEvent("click_delete")
        // Only unlocked, selected files are collected; headers are never passed to the cleaner.
        val selectedItems = displayedItems.filter { !it.isGroup && it.isSelected && !it.isLocked }
        val itemsToDelete = selectedItems.map { FileInfo(it.type, it.path, it.size, it.dateModified, it.isLocked)  }.toList()
        if (itemsToDelete.isEmpty()) {
            messageDialog.showDialog("", getString(R.string.gallery_msg_no_files_selected), {}, 0)
            return
        }
        // The question is skipped only when the debug logging flag is on and the saved do-not-ask
        // setting is true; in every other case it is asked.
        if (!FeatureFlags.INSTANCE.isDebugLogging || !settings.doNotAskDeletion.getOr(false)) {
            val n = itemsToDelete.size
            val questionText = getString(R.string.gallery_msg_delete_confirm, resources.getQuantityString(FilesResourceIds.files_count, n, n))
            confirmDialog.showConfirm("",
                questionText,
                { checkboxMarked ->
                    if (checkboxMarked) {
                        // Ticking the dialog's checkbox stores the do-not-ask setting before the
                        // deletion starts.
                        settings.editor.doNotAskDeletionKey().put(true).apply()
                    }
                    deleteFiles(itemsToDelete)
                },
                {})
        } else
            deleteFiles(itemsToDelete)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the action bar's up arrow, turned on in onCreate, is handled here. It follows the
        // back path, which closes an open bottom sheet first.
        if (item.itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item)
        }
        onBackPressed()
        return true
    }

    protected open fun initAds() {
        // Beta builds and full versions hide both the banner and its wrapper and never start the
        // ads SDK.
        if (FeatureFlags.INSTANCE.isBetaBuild || settings.isFullVersion.getOr(false)) {
            val adView: AdView? = findViewById(R.id.adView)
            adView?.visibility = View.GONE
            val adsWrapper: LinearLayout? = findViewById(R.id.adsWrapper)
            adsWrapper?.visibility = View.GONE
        } else {
            initGmsAds()
            loadBannerAd()
        }
    }

    private fun initGmsAds() {
        // A failure while starting the SDK is logged, not thrown. loadBannerAd still runs after
        // it.
        try {
            MobileAds.initialize(this)
            val requestConfig = RequestConfiguration.Builder()
            requestConfig.setTestDeviceIds(listOf(
                "249459424052C34BF5166800FABF4600",
                "CB3E620379CACFE8D0ECA563883F1D57",
                "B3EEABB8EE11C2BE770B684D95219ECB"))
            MobileAds.setRequestConfiguration(requestConfig.build())
        }
        catch (ex : Throwable) {
            SafeLogger.logError("initAds", ex, "")
        }
    }

    protected open fun loadBannerAd() {
        // This requires the adView to be in the layout, unlike sizeAdView and initAds, which both
        // allow it to be missing.
        val thisView: AdView = findViewById(R.id.adView)!!
        val adRequest = AdRequest.Builder()
        // When personalized ads are turned off in settings, an AdMob extras bundle is added to the
        // request.
        if (!settings.showPersonalizedAds.getOr(true)) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        thisView.setAdListener(object : AdListener() {
            override
            fun onAdFailedToLoad(errorCode: Int) {
                // Clearing the 50 dp minimum set by sizeAdView lets the banner area collapse when
                // no ad arrives.
                thisView.minimumHeight = 0
                thisView.visibility = View.GONE
                SafeLogger.logEvent("ads_gallery_failed:$errorCode")
            }

            override
            fun onAdOpened() {
                SafeLogger.logEvent("ads_gallery_showed")
            }

            override
            fun onAdLoaded() {
                thisView.minimumHeight = 0
                thisView.visibility = View.VISIBLE
                SafeLogger.logEvent("ads_gallery_loaded")
            }

            override
            fun onAdClicked() {
                SafeLogger.logEvent("ads_gallery_clicked")
            }
        })
        thisView.loadAd(adRequest.build())
    }

    /**
     * Reserves a 50 dp area before an ad has loaded, so the layout does not jump when one does
     * arrive.
     */
    fun sizeAdView() {
        findViewById<AdView?>(R.id.adView)?.let { adView ->
            adView.minimumHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
            adView.visibility = View.VISIBLE
        }
    }

    @ItemSelect(resName = ["fileTypeSpinner"])
    protected fun onFilterChanged(selected: Boolean, position: Int) {
        // Both spinners save their choices together, then rebuild the grid. Changing one spinner
        // therefore also saves the current value of the other.
        persistFilters()
        updateAdapterItems()
    }

    @ItemSelect(resName = ["sortOrderSpinner"])
    protected fun onSortChanged(selected: Boolean, position: Int) {
        persistFilters()
        updateAdapterItems()
    }

    private fun toggleGroupSelection(position: Int, item: GalleryItem) {
        // The header item's own selected flag is flipped first, and every file of its group then
        // copies it. A mixed group thus becomes all selected or all cleared.
        item.isSelected = !item.isSelected
        // A file belongs to the toggled header when both carry the same groupKey.
        val filteredItems = displayedItems.filter { !it.isGroup && item.groupKey == it.groupKey }
        filteredItems.forEach { it.isSelected = item.isSelected }
        val filteredCount = filteredItems.size
        // The files are assumed to follow their header directly, so they fill positions position +
        // 1 through position + count.
        val lastIndex = position + filteredCount
        updateTitle()
        try {
            // Falls back to a full refresh when the position is unknown, the group is empty, or
            // the range would run past the end of the list.
            if (position<0 || filteredCount<=0 || lastIndex >= displayedItems.size) {
                adapter.notifyDataSetChanged()
            } else {
                adapter.notifyItemRangeChanged(position + 1, filteredCount)
            }
        }
        catch (ex : Throwable) {
            SafeLogger.logError("onGroupSelectClick", ex, "")
            adapter.notifyDataSetChanged()
        }
    }

    private fun updateGroupHeaders() {
        // Groups are rebuilt from allFiles, which onFileCleared has already pruned. The counts
        // therefore reflect what is left after deletion.
        val groups = buildGroups()

        val headers = ArrayList<HeaderItem>()
        displayedItems.forEachIndexed { index, galleryItem ->
            if (galleryItem.isGroup) {
                headers += HeaderItem(index, galleryItem)
            }
        }

        groups.forEach { group ->
            if (group.files.size > 0) {
                val header = headers.find { group.key == it.item.path }
                if (header != null) {
                    // The label and count are written into the existing header item, and only that
                    // row is refreshed.
                    header.item.displayName = "${group.name} (${group.files.size})"
                    adapter.notifyItemChanged(header.index)
                }
            }
        }

        // Remove headers of emptied groups, from the last one so indexes stay valid
        headers.sortedWith(Comparator { h1, h2 -> compareValues(h2.index, h1.index) }).forEach { header ->
            val group = groups.find { header.item.path == it.key }
            if (group == null) {
                // A header whose key no longer matches any group lost all of its files. Removing
                // headers from the highest index down keeps the lower indexes in headers valid.
                displayedItems.removeAt(header.index)
                adapter.notifyItemRemoved(header.index)
            }
        }
    }

    private fun updateTitle() {
        val selectedItems = displayedItems.filter { !it.isGroup && it.isSelected && !it.isLocked }
        val n = selectedItems.size
        // Shows the plain title when nothing is selected. Otherwise it shows the file count and
        // total size. The sizes are summed as a Double, then truncated to whole bytes for
        // formatting.
        title = if (n == 0) getString(R.string.gallery_title) else {
            var totalSize = 0.0
            selectedItems.forEach { totalSize += it.size }
            resources.getQuantityString(FilesResourceIds.files_count, n, n) + ", ${MediaFiles.formatSize(totalSize.toLong(),0)}"
        }
    }

    private fun restoreSelectionState() {
        // The select command always starts in its select state, whatever was selected earlier.
        selectAllNext = true
        val savedSortOrder = settings.gallerySortBy.getOr(sortBySizeDesc)
        val savedFileType = settings.galleryFileType.getOr(FileType.typeAll)
        // Setting the spinners may fire their selection callbacks, which save the filters and
        // rebuild the list. The direct rebuild below still covers the case where no callback
        // fires.
        sortOrderSpinner.setSelection(savedSortOrder)
        fileTypeSpinner.setSelection(savedFileType)
        commandSelectImage.setImageResource(if (selectAllNext) R.drawable.ic_unchecked else R.drawable.ic_checked)
        commandSelectText.text = getString(if (selectAllNext) R.string.gallery_command_select else R.string.gallery_command_unselect)
        updateAdapterItems()
    }

    private fun showBottomSheet() {
        val sheetHeight = bottomSheet.height.toFloat()
        modalBackdrop.alpha = 0f
        modalBackdrop.visibility = View.VISIBLE
        // Clearing the listener stops a pending hide animation's end callback from making the
        // backdrop invisible again after it has been shown.
        modalBackdrop.animate().alpha(1f).setListener(null)
        // The sheet starts one full height below its resting place and slides up to 0.
        bottomSheet.translationY = sheetHeight
        bottomSheet.visibility = View.VISIBLE
        bottomSheet.animate().translationY(0.toFloat()).setListener(null)
    }

    private fun hideBottomSheet() {
        val sheetHeight = bottomSheet.height.toFloat()
        modalBackdrop.animate().alpha(0f).setListener(object : AnimatorListenerAdapter() {
            override
            fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // Views become INVISIBLE rather than GONE, so the sheet keeps its measured height.
                // showBottomSheet reads that height for its next slide.
                modalBackdrop.visibility = View.INVISIBLE
            }
        })
        bottomSheet.animate().translationY(sheetHeight).setListener(object : AnimatorListenerAdapter() {
            override
            fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                bottomSheet.visibility = View.INVISIBLE
            }
        })
    }

    private fun persistFilters() {
        settings.editor.galleryFileTypeKey()
            .put(fileTypeSpinner.selectedItemPosition)
            .gallerySortByKey()
            .put(sortOrderSpinner.selectedItemPosition)
            .apply()
    }

    override fun onBackPressed() {
        if (bottomSheet.visibility == View.VISIBLE) {
            hideBottomSheet()
        } else {
            super.onBackPressed()
        }
    }

    protected open fun deleteFiles(filesToDelete: List<FileInfo>) {
        SafeLogger.logEvent("exec_clear")
        // The token is created before the progress dialog is shown, so the dialog and the cleaner
        // share it.
        clearJob = CancellationToken()
        clearProgress.showProgress(getString(R.string.msd_files_deleting), filesToDelete.size, clearJob)
        clearFilesInBackground(filesToDelete)
    }

    @Background
    protected open fun clearFilesInBackground(files: List<FileInfo>) {
        // If anything throws, the error is logged and the total stays at whatever was reached. The
        // cache is still cleared and the finish step still runs.
        var totalSize = 0L
        try {
            // Locked files are backed up before any file is cleaned.
            FileCleaner().backupLockedFiles(settings, clearJob)
            totalSize = FileCleaner().cleanFiles(files, clearJob,
                object : CleanCallback {
                    override fun onStart() {}

                    override fun onFileCleaned(progress: Int, total: Int, file: FileInfo, removed: Boolean) {
                        onFileCleared(progress, total, file, removed)
                    }
                })
        }
        catch (ex : Throwable ) {
            SafeLogger.logError("clearInBackground", ex, "")
        }
        // Clearing the cache makes the next loadFiles start a fresh load instead of reusing stale
        // entries.
        AppCacheManager.getInstance().clearFiles()
        SafeLogger.logValue("clear_size", totalSize)
        // This pause runs on the worker thread, so the progress dialog stays visible for at least
        // a second before onClearFinished dismisses it.
        Thread.sleep(1000)
        onClearFinished(totalSize)
    }

    @UiThread
    protected open fun onFileCleared(progress: Int, total: Int, file: FileInfo, removed: Boolean) {
        try {
            clearProgress.setProgress(progress)
            if (removed) {
                // Files are matched by full path. A removed file leaves both displayedItems and
                // allFiles, but its group header is left for onClearFinished to fix.
                val displayItemIndex = displayedItems.indexOfFirst { it.path == file.fullPath }
                if (displayItemIndex >= 0) {
                    displayedItems.removeAt(displayItemIndex)
                    adapter.notifyItemRemoved(displayItemIndex)
                }
                val allItemIndex = allFiles.indexOfFirst { it.path == file.fullPath }
                if (allItemIndex >= 0) {
                    allFiles.removeAt(allItemIndex)
                }
            }
        }
        catch (ex : Throwable) {
            SafeLogger.logError("GalleryActivity.onClearProgress", ex, "")
        }
    }

    @UiThread
    protected open fun onClearFinished(freedSize: Long) {
        // Headers are updated only now, after all removals, so their counts and indexes match the
        // final lists.
        clearProgress.dismiss()
        updateGroupHeaders()
        updateTitle()
        // Only runs that freed some space are recorded in the stats.
        if (freedSize > 0) {
            StatsRecorder(settings).recordUiClear(freedSize)
        }
    }

    private fun toGalleryItem(fileInfo: FileInfo) : GalleryItem {
        var uri: Uri? = null
        try {
            // If building the file URI fails, the item keeps a null URI.
            uri = Uri.Builder().scheme("file").path(fileInfo.fullPath).build()
        } catch (ignored: Throwable) {}

        val displayName = MediaFiles.getFileName(fileInfo.fullPath)
        return GalleryItem(fileInfo.kind, fileInfo.fullPath, displayName, uri, fileInfo.size, fileInfo.modified, false, fileInfo.isLocked)
    }

    private fun openFile(item: GalleryItem) {
        // Type 1 opens the image viewer and types 2 and 3 open the video viewer, both given the
        // item's URI. Any other type shows the file info dialog instead of starting an activity.
        val intentBuilder = when {
            item.type == 1 -> ImageActivity_.createIntentBuilder(this)
            item.type == 2 || item.type == 3 -> VideoActivity_.createIntentBuilder(this)
            else -> {
                fileInfoDialog.showInfo(item)
                return
            }
        }
        intentBuilder.data(item.uri)
        intentBuilder.start()
    }

}
