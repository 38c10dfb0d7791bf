package app.score

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.VideoView
import app.billing.TypedHolder
import app.callbacks.PurchaseCallback
import app.compose.view.ComposeViewHelper
import app.course.CourseState
import app.dialog.ClickDispatcher
import app.licensing.Licensing
import app.loops.SongLibrary
import app.scan.FileListLoader
import app.scan.ScanImagesHelper
import app.support.DismissClickListener
import app.ui2.DetachClearListener
import app.ui2.DispatchLambda
import app.ui2.OverlayHolder
import app.ui3.AlertHelper
import app.ui3.AppSettings
import app.ui4.ChildClickListener
import app.ui4.UiRunnable
import com.sc.scorecreator.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

open class SongsFragment : LicensedActivity(), ViewEventListener {
    lateinit var scanningProgressButton: Button
    lateinit var menuButton: Button
    lateinit var songList: ExpandableListView
    lateinit var songNames: ArrayList<String>
    lateinit var songsByFolder: HashMap<String, ArrayList<String>>
    lateinit var expandedStates: ArrayList<Boolean>
    lateinit var alphaBackground: RelativeLayout
    lateinit var newScoreButton: Button
    var pendingRefresh = false
    lateinit var selectedFolder: String
    lateinit var selectedSong: String
    lateinit var newFolderLayout: RelativeLayout
    lateinit var newFolderTitle: TextView
    lateinit var folderNameField: EditText
    lateinit var moveToFolderLayout: RelativeLayout
    lateinit var folderSpinner: Spinner
    lateinit var internalAdLayout: LinearLayout
    lateinit var videoView: VideoView
    lateinit var otherAppsLayout: LinearLayout
    var isFullVersion = false
    var pendingAction: String? = null
    var scanProgress = -1
    var needsRefresh = false

    init {
        Handler()
    }

    /**
     * One listener is shared by every scan job this fragment starts or reattaches, so job
     * callbacks reach this instance.
     */
    val jobListener = PurchaseCallback(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
    ): View? {
        // Static handle to the fragment whose view was created most recently; each recreation
        // overwrites it.
        instance = this
        val rootView = inflater.inflate(R.layout.fragment_songs, container, false)
        ComposeViewHelper.installInsetsPaddingListener(rootView.findViewById(R.id.appBarLayout))
        return rootView
    }

    override fun onResume() {
        super.onResume()
        Licensing.checkFullVersion()

        // Returning from editing, creating or importing keeps the current expansion states.
        // Restore and resources rebuild the lists and collapse every group.
        if("newSong" == pendingAction || "songEditing" == pendingAction || "importing" == pendingAction) {
            refreshSongList()
        } else if("restore" == pendingAction || "resources" == pendingAction) {
            loadSongList()
        }
        // Cleared so each action triggers at most one reload.
        pendingAction = null

        // The song is opened from a posted task so the refreshed list is set up first. That task
        // also sets pendingAction to songEditing for the next resume.
        if (CourseState.openSongPending) {
            CourseState.openSongPending = false
            refreshSongList()
            songList.post(TaskRunnable(this, 3))
        }

        // Set by startScanning, so the progress overlay appears once when the user comes back.
        if (needsRefresh) {
            needsRefresh = false
            showJobOverlay()
        }

        // This only registers the files for deletion at JVM exit. Any failure is ignored so that
        // resume continues.
        try {
            for (tempFile in AppSettings.tempFiles) {
                tempFile.deleteOnExit()
            }
        } catch (ignored: Exception) {
        }
        songList.expandGroup(0)
    }

    override fun initViews() {
        isFullVersion = Licensing.checkFullVersion()
        scanningProgressButton = requireView().findViewById(R.id.btnScanningProgress) as Button
        scanningProgressButton.setOnClickListener(ActionClickListener(this, 3))
        // The job lives in the companion and outlives this fragment. It is re-pointed at this
        // instance's listener, and its last progress is shown.
        if (currentJob != null) {
            currentJob!!.host = jobListener
            scanProgress = currentJob!!.progress
            scanningProgressButton.visibility = View.VISIBLE
            scanningProgressButton.text = "... $scanProgress%"
        } else {
            val pendingScan = ScanImagesHelper(jobListener)
            val pendingInfo = ScanImagesHelper.loadPendingScan()
            // A scan recorded earlier is restored from its saved JSON fields and made the current
            // job, so warnIfScanning blocks a second scan.
            if (pendingInfo != null) {
                pendingScan.jobId = pendingInfo.optString("jobId")
                pendingScan.storagePath = pendingInfo.optString("songName")
                pendingScan.statusText = pendingInfo.optString("folderName")
                pendingScan.progress = 0
                pendingScan.failInBackground(pendingScan.jobId)
                currentJob = pendingScan
                scanningProgressButton.visibility = View.VISIBLE
                scanningProgressButton.text = "... 0%"
            }
        }
        menuButton = requireView().findViewById(R.id.btnMenu) as Button
        menuButton.setOnClickListener(ActionClickListener(this, 4))
        songList = requireView().findViewById(R.id.listView) as ExpandableListView
        songList.setOnCreateContextMenuListener(this)
        newScoreButton = requireView().findViewById(R.id.btnNewScore) as Button
        // Without sample editing, the menu is replaced by a floating new-score button. The 80 dp
        // bottom padding keeps the last rows clear of it, e.g. 80 × 2.0 density = 160 px.
        if (!AppSettings.canEditSamples) {
            menuButton.visibility = View.GONE
            newScoreButton.visibility = View.VISIBLE
            newScoreButton.setOnClickListener(ClickDispatcher(this, 13))
            songList.setPadding(
                songList.paddingLeft, songList.paddingTop, songList.paddingRight,
                (80 * t().displayMetrics.density).toInt()
            )
        }
        alphaBackground = requireView().findViewById(R.id.viewAlphaBackground) as RelativeLayout
        newFolderLayout = requireView().findViewById(R.id.loNewFolder) as RelativeLayout
        newFolderTitle = requireView().findViewById(R.id.lblNewFolderTitle) as TextView
        folderNameField = requireView().findViewById(R.id.etFolderName) as EditText
        val btnCancelNewFolder =
            requireView().findViewById(R.id.btnCancelNewFolder) as Button
        btnCancelNewFolder.setOnClickListener(ActionClickListener(this, 5))
        val btnOkNewFolder = requireView().findViewById(R.id.btnOkNewFolder) as Button
        btnOkNewFolder.setOnClickListener(ActionClickListener(this, 6))
        moveToFolderLayout = requireView().findViewById(R.id.loMoveToFolder) as RelativeLayout
        folderSpinner = requireView().findViewById(R.id.cbFolder) as Spinner
        val btnCancelMoveToFolder =
            requireView().findViewById(R.id.btnCancelMoveToFolder) as Button
        btnCancelMoveToFolder.setOnClickListener(ActionClickListener(this, 7))
        val btnOkMoveToFolder = requireView().findViewById(R.id.btnOkMoveToFolder) as Button
        btnOkMoveToFolder.setOnClickListener(ActionClickListener(this, 8))
        internalAdLayout = requireView().findViewById(R.id.loInternalAd) as LinearLayout
        videoView = requireView().findViewById(R.id.videoView) as VideoView
        val btnCloseInternalAd = requireView().findViewById(R.id.btnCloseInternalAd) as Button
        btnCloseInternalAd.setOnClickListener(ActionClickListener(this, 9))
        val btnLearnMore = requireView().findViewById(R.id.btnLearnMore) as Button
        btnLearnMore.setOnClickListener(ActionClickListener(this, 10))
        otherAppsLayout = requireView().findViewById(R.id.loOurOtherApps) as LinearLayout
        val btnCloseOurOtherApps = requireView().findViewById(R.id.btnCloseOurOtherApps) as Button
        btnCloseOurOtherApps.setOnClickListener(ActionClickListener(this, 11))
        val btnSimpleScoreCreator =
            requireView().findViewById(R.id.btnSimpleScoreCreator) as Button
        btnSimpleScoreCreator.setOnClickListener(ActionClickListener(this, 0))
        val btnPianoETutor = requireView().findViewById(R.id.btnPianoETutor) as Button
        btnPianoETutor.setOnClickListener(ActionClickListener(this, 1))
        val btnEasyNote = requireView().findViewById(R.id.btnEasyNote) as Button
        btnEasyNote.setOnClickListener(ActionClickListener(this, 2))
        songList.setOnGroupClickListener(ExpandableGroupClickListener(this))
        songList.setOnChildClickListener(ChildClickListener(this, 2))
        songList.setOnGroupExpandListener(GroupExpandListener(this))
        songList.setOnGroupCollapseListener(GroupCollapseListener(this))
        loadSongList()
    }

    override fun requireLicense() {
        super.requireLicense()
        Licensing.checkFullVersion()
    }

    fun getNonEmptySongs(): ArrayList<String> {
        // A single group is returned as is, special or not, and it is the live list rather than a
        // copy. Otherwise special folders are filtered out into a new list.
        if(songNames.size == 1) {
            return songNames
        } else {
            return songNames.filterTo(ArrayList()) { !AppSettings.isSpecialFolder(it) }
        }
    }

    /**
     * Counts songs only in user folders, skipping resource and special ones. The !! cannot fail
     * because each key comes from the same map.
     */
    fun countSongsInFolders(): Int {
        return songsByFolder.keys.filter {
            !TypedHolder.isResourceFolder(it) && !AppSettings.isSpecialFolder(it)
        }.sumOf {
            songsByFolder[it]!!.size
        }
    }

    /**
     * Only one scan runs at a time: any previous job is cancelled before the new one becomes
     * current.
     */
    fun startScanning(sheetFiles: ArrayList<String>, sheetType: Int, folderName: String?, userFolderName: String) {
        scanningProgressButton.visibility = View.VISIBLE
        scanningProgressButton.text = "... 0%"
        // -1 marks that no progress has been reported yet for this job.
        scanProgress = -1
        needsRefresh = true
        currentJob?.cancel()
        val job = ScanImagesHelper(jobListener)
        currentJob = job
        job.storagePath = folderName
        job.statusText = userFolderName
        job.progress = 0
        // The id is day, hour, minute and second plus an unpadded random 0–9999, e.g. "05143012" +
        // 427 gives "05143012427".
        val dateStr = SimpleDateFormat("ddHHmmss", Locale.US).format(Date())
        val rand = Random().nextInt(10000)
        val jobId = dateStr + rand
        job.jobId = jobId
        // Copied so that later changes to the caller's list do not reach the running task.
        val fileList = ArrayList(sheetFiles)
        job.submitTask(FileListLoader(job, fileList, jobId, sheetType))
    }

    /**
     * Builds fresh collections and resets every folder to collapsed. The library is reloaded only
     * when it holds no folders.
     */
    fun loadSongList() {
        songNames = ArrayList()
        songsByFolder = HashMap()
        expandedStates = ArrayList()
        val library = SongLibrary.getInstance()
        if(library.songFiles.keys.isEmpty()) {
            library.reloadSongs()
        }
        library.songFiles.entries.forEach { entry ->
            val songs = ArrayList<String>()
            songs.addAll(entry.value)
            songsByFolder[entry.key] = songs
            // One collapsed flag per folder entry.
            expandedStates.add(false)
        }
        songNames.addAll(SongLibrary.getInstance().getSongNames())
        val adapter = SongListAdapter(p(), songNames, songsByFolder)
        adapter.callback = this
        songList.setAdapter(adapter)
    }

    /**
     * Requires loadSongList to have run first, since the lists are cleared in place rather than
     * recreated.
     */
    fun refreshSongList() {
        songNames.clear()
        songsByFolder.clear()
        val library = SongLibrary.getInstance()
        if(library.songFiles.keys.isEmpty()) {
            library.reloadSongs()
        }
        library.songFiles.entries.forEach { entry ->
            val songs = ArrayList<String>()
            songs.addAll(entry.value)
            songsByFolder[entry.key] = songs
        }
        songNames.addAll(SongLibrary.getInstance().getSongNames())
        val adapter = SongListAdapter(p(), songNames, songsByFolder)
        adapter.callback = this
        songList.setAdapter(adapter)
        // When the group count has changed, saved states cannot be matched to groups. All are
        // reset to collapsed and the new adapter's default is kept.
        if (songNames.size != expandedStates.size) {
            expandedStates.clear()
            for(i in songNames.indices) {
                expandedStates.add(false)
            }
            return
        }
        // Otherwise each group's previous expansion is reapplied to the new adapter.
        for(i in songNames.indices) {
            if (expandedStates[i]) {
                songList.expandGroup(i)
            } else {
                songList.collapseGroup(i)
            }
        }
    }

    fun showJobOverlay() {
        // Does nothing while p() returns null.
        if (p() != null) {
            val activity = p()
            val progress = scanProgress
            val onClick = UiRunnable(this, 5)
            // Published before the attach check, so an overlay already on screen also receives the
            // current progress.
            OverlayHolder.progressState.setValue(progress)
            val overlay = OverlayHolder.overlayView
            // Only add a new overlay when none is currently attached
            if (overlay == null || !overlay.isAttachedToWindow) {
                val content = activity.findViewById<ViewGroup>(android.R.id.content)
                if (content != null) {
                    val composeView = y1.e1_2(activity)
                    val composable = DispatchLambda(onClick, 1)
                    composeView.setContent(v0.a_2(817794593, true, composable))
                    composeView.addOnAttachStateChangeListener(DetachClearListener())
                    OverlayHolder.overlayView = composeView
                    // -2 is WRAP_CONTENT for both width and height.
                    content.addView(composeView, ViewGroup.LayoutParams(-2, -2))
                    return
                }
            }
        }
    }

    open fun btnEasyNotePressed(view: View?) {
        val uri = Uri.parse("market://details?id=OTHER_APP_ID_1")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        this.T(goToMarket)
    }

    open fun btnMenuPressed(view: View) {
        val popupMenu = CardPopupMenu(p(), view)
        val popup = popupMenu.popup
        popup.c().inflate(R.menu.menu_add_songs, popup.b as m.m_2)
        val badgeIds = intArrayOf(R.id.menu_item_scan_photo, R.id.menu_item_import_pdf)
        for (id in badgeIds) {
            popupMenu.newBadgeIds.add(id)
        }
        popupMenu.verticalOffset = 4
        // Opens above only when anchored to the floating new-score button.
        popupMenu.showAbove = view === newScoreButton
        popupMenu.callback = SongMenuListener(this, 1)
        popupMenu.onDismissListener = PopupDismissListener(this, 1)
        popupMenu.show()
        // Dims the list behind the open popup.
        alphaBackground.visibility = View.VISIBLE
    }

    open fun btnPianoETutorPressed(view: View?) {
        val uri = Uri.parse("market://details?id=OTHER_APP_ID_2")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        this.T(goToMarket)
    }

    open fun btnScanningProgressPressed(view: View?) {
        showJobOverlay()
    }

    fun showUpgradeDialog() {
        val alert = AlertDialog.Builder(p())
        alert.setTitle(u(R.string.upgrade_to_full_version))
        // The free-version song limit, 20, is formatted into the message.
        alert.setMessage(
            String.format(
                u(R.string.app_free_version_limit_song_number),
                20
            )
        )
        alert.setCancelable(true)
        alert.setNegativeButton(u(R.string.question_cancel), DismissClickListener(15))
        alert.setPositiveButton(u(R.string.upgrade), DismissClickListener(16))
        alert.create().show()
    }

    override fun onViewAction(view: View?, position: Int) {
        // position indexes songNames, the group list, so it must lie within its bounds.
        selectedSong = songNames[position]
        val resource = TypedHolder.isResourceFolder(selectedSong)
        val popupMenu = CardPopupMenu(p(), view as View)
        val popup = popupMenu.popup
        // Resource folders get their own menu layout; in either layout the delete item is shown in
        // red.
        val menuId = if (resource) {
            R.menu.menu_edit_folder_resource_song
        } else {
            R.menu.menu_edit_folder
        }
        popup.c().inflate(menuId, popup.b as m.m_2)
        popupMenu.addRedText(R.id.menu_item_delete)
        popupMenu.horizontalMargin = 20
        popupMenu.callback = SongMenuListener(this, 2)
        popupMenu.onDismissListener = PopupDismissListener(this, 2)
        popupMenu.show()
        alphaBackground.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Kept in the companion so a running scan survives fragment recreation; null means no scan
         * is running.
         */
        @JvmField
        var currentJob: ScanImagesHelper? = null

        @JvmField
        var instance: SongsFragment? = null

        // Shows a message and returns true when a scan is already running
        @JvmStatic
        fun warnIfScanning(fragment: SongsFragment): Boolean {
            if (currentJob == null) {
                return false
            }
            // Hides the dimmed backdrop before showing the message.
            fragment.alphaBackground.visibility = View.GONE
            AlertHelper.showMessage(fragment.p(), fragment.u(R.string.scan_only_one_song_at_a_time), null)
            return true
        }
    }
}
