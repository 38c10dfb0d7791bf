/*
 * Runs the song library screen. setupViews binds the buttons, popups and list listeners, then
 * loadSongList copies SongLibrary's folders and song names into an expandable list. onResume then
 * reloads or refreshes that list according to pendingAction and other flags set before the user
 * left. One image-scan job at a time is kept in the companion's currentJob, which every instance
 * shares: startScanning replaces it, setupViews reattaches to it or restarts a saved scan, and a
 * progress button and a Compose overlay show its progress. Popup menus dim the screen through
 * alphaBackground while they are open.
 */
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
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.platform.ComposeView
import app.billing.TypedHolder
import app.scan.ScanHost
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
import app.ui3.AdSignalUtils
import app.ui3.AppSettings
import app.ui4.ChildClickListener
import app.ui4.UiRunnable
import com.sc.scorecreator.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

open class SongsFragment : LicensedActivity(), ViewEventListener {
    /**
     * Visible only while a scan job exists; its text shows the last known percentage as "... N%".
     */
    lateinit var scanningProgressButton: Button
    lateinit var menuButton: Button
    lateinit var songList: ExpandableListView
    /**
     * Group names in the order SongLibrary.getSongNames returns them; a position here is the
     * list's group position, used by onViewAction and matched against expandedStates.
     */
    lateinit var songNames: ArrayList<String>
    /**
     * Each value is a new list filled from the library's list for that folder, so changes here
     * leave the library's lists unchanged.
     */
    lateinit var songsByFolder: HashMap<String, ArrayList<String>>
    /**
     * One expanded flag per group; refreshSongList reapplies them only while their count still
     * equals songNames.size.
     */
    lateinit var expandedStates: ArrayList<Boolean>
    /**
     * Made visible when a popup menu opens; warnIfScanning hides it again.
     */
    lateinit var alphaBackground: RelativeLayout
    lateinit var newScoreButton: Button
    @JvmField var pendingRefresh = false
    @JvmField var renamingFolder = false
    @JvmField var copyingSong = false
    /**
     * onViewAction sets this and selectedSong to the same group name.
     */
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
    @JvmField var isFullVersion = false
    /**
     * Read once by onResume to choose between refreshSongList and loadSongList, then reset to
     * null; TaskRunnable tag 3 sets "songEditing" before it starts the editor.
     */
    @JvmField var pendingAction: String? = null
    @JvmField
    var scanProgress = -1
    /**
     * Set by startScanning so that the next onResume opens the progress overlay, once.
     */
    @JvmField var needsRefresh = false

    init {
        Handler()
    }

    /**
     * Given to every ScanImagesHelper that this fragment creates or reattaches, so the job's
     * callbacks reach this instance.
     */
    val jobListener = ScanHost(this)

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): View {
        // Stored before inflation, so the companion always refers to the most recently created
        // fragment; nothing here clears it.
        instance = this
        val rootView = inflater.inflate(R.layout.fragment_songs, container, false)
        with(ComposeViewHelper) { rootView.findViewById<View>(R.id.appBarLayout)!!.installInsetsPaddingListener() }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        Licensing.checkFullVersion()

        // "newSong", "songEditing" and "importing" refresh the existing lists and keep the
        // expanded groups. "restore" and "resources" rebuild everything through loadSongList,
        // which also resets expandedStates. Any other value, null included, leaves the list
        // untouched.
        if("newSong" == pendingAction || "songEditing" == pendingAction || "importing" == pendingAction) {
            refreshSongList()
        } else if("restore" == pendingAction || "resources" == pendingAction) {
            loadSongList()
        }
        // Cleared so that the same action does not run again on the next resume.
        pendingAction = null

        // The flag is cleared before anything else. Tag 3 is posted to songList rather than run
        // directly, so it runs from the main queue after onResume has returned.
        if (CourseState.openSongPending) {
            CourseState.openSongPending = false
            refreshSongList()
            songList.post(TaskRunnable(this, 3))
        }

        if (needsRefresh) {
            needsRefresh = false
            showJobOverlay()
        }

        // The temp files are deleted now. Any failure is ignored so that resume continues.
        try {
            for (tempFile in AppSettings.tempFiles) {
                tempFile.delete()
            }
        } catch (ignored: Exception) {
        }
        // Group 0 is expanded on every resume, whatever expandedStates holds.
        songList.expandGroup(0)
    }

    override fun setupViews() {
        isFullVersion = Licensing.checkFullVersion()
        scanningProgressButton = requireView().findViewById<Button>(R.id.btnScanningProgress)!!
        // Each ActionClickListener created in this method has its own tag, 0 through 11, and each
        // tag is used exactly once.
        scanningProgressButton.setOnClickListener(ActionClickListener(this, 3))
        // A job that outlived an earlier fragment instance is pointed at this fragment's
        // jobListener, and its current percentage is shown.
        if (currentJob != null) {
            currentJob!!.host = jobListener
            scanProgress = currentJob!!.progress
            scanningProgressButton.visibility = View.VISIBLE
            scanningProgressButton.text = "... $scanProgress%"
        } else {
            // Otherwise a scan saved by loadPendingScan is restarted: its stored jobId, songName
            // and folderName fill jobId, storagePath and statusText, progress restarts at 0, and
            // runForJob is called with the saved id.
            val pendingScan = ScanImagesHelper(jobListener)
            val pendingInfo = ScanImagesHelper.loadPendingScan()
            if (pendingInfo != null) {
                pendingScan.jobId = pendingInfo.optString("jobId")
                pendingScan.storagePath = pendingInfo.optString("songName")
                pendingScan.statusText = pendingInfo.optString("folderName")
                pendingScan.progress = 0
                pendingScan.runForJob(pendingScan.jobId)
                currentJob = pendingScan
                scanningProgressButton.visibility = View.VISIBLE
                scanningProgressButton.text = "... 0%"
            }
        }
        menuButton = requireView().findViewById<Button>(R.id.btnMenu)!!
        menuButton.setOnClickListener(ActionClickListener(this, 4))
        songList = requireView().findViewById<ExpandableListView>(R.id.listView)!!
        songList.setOnCreateContextMenuListener(this)
        newScoreButton = requireView().findViewById<Button>(R.id.btnNewScore)!!
        // Without sample editing, the menu button is replaced by a separate new-score button, and
        // the list gets 80dp of bottom padding in pixels; at density 2.0 that is 160 px.
        if (!AppSettings.canEditSamples) {
            menuButton.visibility = View.GONE
            newScoreButton.visibility = View.VISIBLE
            newScoreButton.setOnClickListener(ClickDispatcher(this, 13))
            songList.setPadding(
                songList.paddingLeft, songList.paddingTop, songList.paddingRight,
                (80 * resources.displayMetrics.density).toInt()
            )
        }
        alphaBackground = requireView().findViewById<RelativeLayout>(R.id.viewAlphaBackground)!!
        newFolderLayout = requireView().findViewById<RelativeLayout>(R.id.loNewFolder)!!
        newFolderTitle = requireView().findViewById<TextView>(R.id.lblNewFolderTitle)!!
        folderNameField = requireView().findViewById<EditText>(R.id.etFolderName)!!
        val btnCancelNewFolder =
            requireView().findViewById<Button>(R.id.btnCancelNewFolder)!!
        btnCancelNewFolder.setOnClickListener(ActionClickListener(this, 5))
        val btnOkNewFolder = requireView().findViewById<Button>(R.id.btnOkNewFolder)!!
        btnOkNewFolder.setOnClickListener(ActionClickListener(this, 6))
        moveToFolderLayout = requireView().findViewById<RelativeLayout>(R.id.loMoveToFolder)!!
        folderSpinner = requireView().findViewById<Spinner>(R.id.cbFolder)!!
        val btnCancelMoveToFolder =
            requireView().findViewById<Button>(R.id.btnCancelMoveToFolder)!!
        btnCancelMoveToFolder.setOnClickListener(ActionClickListener(this, 7))
        val btnOkMoveToFolder = requireView().findViewById<Button>(R.id.btnOkMoveToFolder)!!
        btnOkMoveToFolder.setOnClickListener(ActionClickListener(this, 8))
        internalAdLayout = requireView().findViewById<LinearLayout>(R.id.loInternalAd)!!
        videoView = requireView().findViewById<VideoView>(R.id.videoView)!!
        val btnCloseInternalAd = requireView().findViewById<Button>(R.id.btnCloseInternalAd)!!
        btnCloseInternalAd.setOnClickListener(ActionClickListener(this, 9))
        val btnLearnMore = requireView().findViewById<Button>(R.id.btnLearnMore)!!
        btnLearnMore.setOnClickListener(ActionClickListener(this, 10))
        otherAppsLayout = requireView().findViewById<LinearLayout>(R.id.loOurOtherApps)!!
        val btnCloseOurOtherApps = requireView().findViewById<Button>(R.id.btnCloseOurOtherApps)!!
        btnCloseOurOtherApps.setOnClickListener(ActionClickListener(this, 11))
        val btnSimpleScoreCreator =
            requireView().findViewById<Button>(R.id.btnSimpleScoreCreator)!!
        btnSimpleScoreCreator.setOnClickListener(ActionClickListener(this, 0))
        val btnPianoETutor = requireView().findViewById<Button>(R.id.btnPianoETutor)!!
        btnPianoETutor.setOnClickListener(ActionClickListener(this, 1))
        val btnEasyNote = requireView().findViewById<Button>(R.id.btnEasyNote)!!
        btnEasyNote.setOnClickListener(ActionClickListener(this, 2))
        songList.setOnGroupClickListener(ExpandableGroupClickListener(this))
        songList.setOnChildClickListener(ChildClickListener(this, 2))
        songList.setOnGroupExpandListener(GroupExpandListener(this))
        songList.setOnGroupCollapseListener(GroupCollapseListener(this))
        // This must come after songList is bound, because loadSongList sets the adapter on it.
        loadSongList()
    }

    override fun requireLicense() {
        super.requireLicense()
        Licensing.checkFullVersion()
    }

    /**
     * With exactly one group, that same list object is returned unfiltered. Otherwise the result
     * is a new list without the names that AppSettings.isDemoFeatureName accepts.
     */
    fun getNonEmptySongs(): ArrayList<String> {
        if(songNames.size == 1) {
            return songNames
        } else {
            return songNames.filterTo(ArrayList()) { !AppSettings.isDemoFeatureName(it) }
        }
    }

    /**
     * Adds up song counts for folders that are neither a folk song category nor a demo feature
     * name; for example, folders holding 3 and 2 songs give 5. The !! cannot fail, because each
     * key comes from the same map.
     */
    fun countSongsInFolders(): Int {
        return songsByFolder.keys.filter {
            !TypedHolder.isFolkSongCategory(it) && !AppSettings.isDemoFeatureName(it)
        }.sumOf {
            songsByFolder[it]!!.size
        }
    }

    fun startScanning(sheetFiles: ArrayList<android.graphics.Bitmap>, sheetType: Int, folderName: String?, userFolderName: String) {
        scanningProgressButton.visibility = View.VISIBLE
        scanningProgressButton.text = "... 0%"
        scanProgress = -1
        needsRefresh = true
        // Any running job is cancelled first, since currentJob can track only one.
        currentJob?.cancel()
        val job = ScanImagesHelper(jobListener)
        currentJob = job
        job.storagePath = folderName
        job.statusText = userFolderName
        job.progress = 0
        // The job id is the time formatted as ddHHmmss followed by a random number from 0 to 9999,
        // with no padding; "15093042" and 7 give "150930427".
        val dateStr = SimpleDateFormat("ddHHmmss", Locale.US).format(Date())
        val rand = Random().nextInt(10000)
        val jobId = dateStr + rand
        job.jobId = jobId
        // The loader receives a copy, so later changes to the caller's list do not reach the job.
        val fileList = ArrayList(sheetFiles)
        job.submitTask(FileListLoader(job, fileList, jobId, sheetType))
    }

    /**
     * Creates new objects for all three lists and a new adapter over them. expandedStates gets one
     * false per folder entry in songFiles. An empty library is reloaded first.
     */
    fun loadSongList() {
        songNames = ArrayList()
        songsByFolder = HashMap()
        expandedStates = ArrayList()
        val library = SongLibrary.getInstance()
        if(library.songFiles.keys.isEmpty()) {
            library.reloadSongs()
        }
        (library.songFiles as HashMap<String, ArrayList<String>>).entries.forEach { entry ->
            val songs = ArrayList<String>()
            songs.addAll(entry.value)
            songsByFolder[entry.key] = songs
            expandedStates.add(false)
        }
        songNames.addAll(SongLibrary.getInstance().getSongNames() as ArrayList<String>)
        val adapter = SongListAdapter(requireActivity(), songNames, songsByFolder)
        adapter.callback = this
        songList.setAdapter(adapter)
    }

    /**
     * Unlike loadSongList, this clears the lists in place and keeps expandedStates, so groups that
     * were open before can be opened again.
     */
    fun refreshSongList() {
        songNames.clear()
        songsByFolder.clear()
        val library = SongLibrary.getInstance()
        if(library.songFiles.keys.isEmpty()) {
            library.reloadSongs()
        }
        (library.songFiles as HashMap<String, ArrayList<String>>).entries.forEach { entry ->
            val songs = ArrayList<String>()
            songs.addAll(entry.value)
            songsByFolder[entry.key] = songs
        }
        songNames.addAll(SongLibrary.getInstance().getSongNames() as ArrayList<String>)
        val adapter = SongListAdapter(requireActivity(), songNames, songsByFolder)
        adapter.callback = this
        songList.setAdapter(adapter)
        // When the group count has changed, the saved flags no longer line up with positions: all
        // of them become false and none are applied. For example, 5 saved flags against 6 groups
        // become 6 falses.
        if (songNames.size != expandedStates.size) {
            expandedStates.clear()
            for(i in songNames.indices) {
                expandedStates.add(false)
            }
            return
        }
        // Each group's saved state is applied to the new adapter by position.
        for(i in songNames.indices) {
            if (expandedStates[i]) {
                songList.expandGroup(i)
            } else {
                songList.collapseGroup(i)
            }
        }
    }

    /**
     * Publishes scanProgress to OverlayHolder.overlayState on every call. A ComposeView is added
     * to the activity's content root only when no overlay view exists or the stored one is
     * detached; otherwise only the state value changes.
     */
    fun showJobOverlay() {
        // Does nothing while the fragment has no activity.
        if (activity != null) {
            val activity = requireActivity()
            val progress = scanProgress
            val onClick = UiRunnable(this, 5)
            OverlayHolder.overlayState.value = progress
            val overlay = OverlayHolder.overlayView
            // Only add a new overlay when none is currently attached
            if (overlay == null || !overlay.isAttachedToWindow) {
                val content = activity.findViewById<ViewGroup>(android.R.id.content)
                if (content != null) {
                    val composeView = ComposeView(activity)
                    val composable = DispatchLambda(onClick, 1)
                    composeView.setContent { composable.invoke(currentComposer, 0) }
                    composeView.addOnAttachStateChangeListener(DetachClearListener())
                    OverlayHolder.overlayView = composeView
                    // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height.
                    content.addView(composeView, ViewGroup.LayoutParams(-2, -2))
                    return
                }
            }
        }
    }

    /**
     * Opens a market: URI with ACTION_VIEW; startActivity throws ActivityNotFoundException when no
     * installed app handles that scheme.
     */
    open fun btnEasyNotePressed(view: View?) {
        val uri = Uri.parse("market://details?id=OTHER_APP_ID_1")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        this.startActivity(goToMarket)
    }

    /**
     * The scan-photo and import-PDF items get "new" badges. The menu opens above its anchor only
     * when the anchor is newScoreButton, and the screen is dimmed while it is open.
     */
    open fun btnMenuPressed(view: View) {
        val popupMenu = CardPopupMenu(requireActivity(), view)
        val popup = popupMenu.menu
        popup.menuInflater.inflate(R.menu.menu_add_songs, popup.menu)
        val badgeIds = intArrayOf(R.id.menu_item_scan_photo, R.id.menu_item_import_pdf)
        for (id in badgeIds) {
            popupMenu.newBadgeIds.add(id)
        }
        popupMenu.verticalOffsetDp = 4
        popupMenu.showAbove = view === newScoreButton
        popupMenu.itemClickListener = SongMenuListener(this, 1)
        popupMenu.dismissListener = PopupDismissListener(this, 1)
        popupMenu.show()
        alphaBackground.visibility = View.VISIBLE
    }

    open fun btnPianoETutorPressed(view: View?) {
        val uri = Uri.parse("market://details?id=OTHER_APP_ID_2")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        this.startActivity(goToMarket)
    }

    /**
     * Calling this again does not add a second overlay while one is still attached.
     */
    open fun btnScanningProgressPressed(view: View?) {
        showJobOverlay()
    }

    fun showUpgradeDialog() {
        val alert = AlertDialog.Builder(requireActivity())
        alert.setTitle(getString(R.string.upgrade_to_full_version))
        // The limit 20 is inserted with String.format, so the message resource must contain a
        // matching format placeholder.
        alert.setMessage(
            String.format(
                getString(R.string.app_free_version_limit_song_number),
                20
            )
        )
        alert.setCancelable(true)
        alert.setNegativeButton(getString(R.string.question_cancel), DismissClickListener(15))
        alert.setPositiveButton(getString(R.string.upgrade), DismissClickListener(16))
        alert.create().show()
    }

    override fun onViewAction(view: View?, position: Int) {
        // position must be a valid index into songNames, because an out-of-range value throws. A
        // folk song category gets the resource menu, every other group the plain folder menu, and
        // delete is shown in red in both.
        selectedSong = songNames[position]
        selectedFolder = selectedSong
        val resource = TypedHolder.isFolkSongCategory(selectedSong)
        val popupMenu = CardPopupMenu(requireActivity(), view as View)
        val popup = popupMenu.menu
        val menuId = if (resource) {
            R.menu.menu_edit_folder_resource_song
        } else {
            R.menu.menu_edit_folder
        }
        popup.menuInflater.inflate(menuId, popup.menu)
        popupMenu.addRedTextIds(R.id.menu_item_delete)
        popupMenu.horizontalMarginDp = 20
        popupMenu.itemClickListener = SongMenuListener(this, 2)
        popupMenu.dismissListener = PopupDismissListener(this, 2)
        popupMenu.show()
        alphaBackground.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Lives on the companion, so a scan survives a recreated fragment and setupViews can
         * reattach to it.
         */
        @JvmField
        var currentJob: ScanImagesHelper? = null

        @JvmField
        var instance: SongsFragment? = null

        // Shows a message and returns true when a scan is already running
        @JvmStatic
        fun warnIfScanning(fragment: SongsFragment): Boolean {
            // Only a non-null currentJob counts as a running scan.
            if (currentJob == null) {
                return false
            }
            // Hides the dimming layer before the alert is shown.
            fragment.alphaBackground.visibility = View.GONE
            AdSignalUtils.showAlertDialog(fragment.requireActivity(), fragment.getString(R.string.scan_only_one_song_at_a_time), null)
            return true
        }
    }
}
