package app.billing

import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.sc.scorecreator.MainActivity
import com.sc.scorecreator.R
import com.sc.scorecreator.RestoreActivity
import com.sc.scorecreator.SongImportingActivity
import app.loops.SongLibrary
import app.ui3.AppSettings
import app.ui3.CancelListener
import app.ui4.ImportConfirmListener
import app.ui4.RestoreResultRunnable

/**
 * Shared callback and helper object: [kind] selects the role an instance plays and
 * [value] holds the object that role works on.
 */
class TypedHolder : CancelListener, PopupMenu.OnDismissListener {
    /**
     * Chooses what onCancel2 does: 27 and 28 have their own branches, and every other value falls
     * to the SongImportingActivity branch.
     */
    @JvmField
    val kind: Int

    @JvmField
    var value: Any? = null

    /**
     * The flag argument is not read, and value stays null until it is assigned, so it must be set
     * before either callback runs.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(o: Any?, kind: Int) {
        this.kind = kind
        value = o
    }

    /**
     * Each branch casts value to the type its kind expects, so a mismatched value throws
     * ClassCastException.
     */
    override fun onCancel2() {
        when (kind) {
            27 -> {
                // For kind 27, value is a RestoreResultRunnable whose owner's owner is the
                // RestoreActivity to close.
                val restoreTask = value as RestoreResultRunnable
                (restoreTask.owner.owner as RestoreActivity).waitingLayout.visibility = View.GONE
                val activity = restoreTask.owner.owner as RestoreActivity
                // Clears busy before finish so the activity is no longer marked as working when it
                // closes.
                activity.busy = false
                activity.finish()
            }
            28 -> {
                (value as ImportConfirmListener).activity.finish()
            }
            else -> (value as SongImportingActivity).finish()
        }
    }

    /**
     * Ignores kind and always treats value as the MainActivity whose dimming background is hidden
     * when the menu closes.
     */
    override fun onDismiss(menu: PopupMenu?) {
        (value as MainActivity).alphaBackground.visibility = View.GONE
    }

    companion object {
        @JvmField
        var sharedInstance: TypedHolder? = null

        @JvmStatic
        fun getSharedInstance(): TypedHolder? {
            // Built on first call with the SongLibrary and kind 10; later calls return that same
            // object unless the public field is reassigned.
            if (sharedInstance == null) {
                sharedInstance = TypedHolder(SongLibrary.getInstance(), 10)
            }
            return sharedInstance
        }

        /**
         * Returns true when str equals one of twelve localized category names, for example the
         * hymns string; a null str matches none.
         */
        @JvmStatic
        fun isFolkSongCategory(str: String?): Boolean {
            // Without a context no resource strings can be read, so every input gives false.
            if (AppSettings.appContext == null) {
                return false
            }
            return AppSettings.appContext!!.getString(R.string.english_folk_songs) == str || AppSettings.appContext!!.getString(
                R.string.german_folk_songs
            ) == str || AppSettings.appContext!!.getString(R.string.french_folk_songs) == str || AppSettings.appContext!!.getString(
                R.string.italian_folk_songs
            ) == str || AppSettings.appContext!!.getString(R.string.spanish_folk_songs) == str || AppSettings.appContext!!.getString(
                R.string.japanese_folk_songs
            ) == str || AppSettings.appContext!!.getString(R.string.christmas_songs) == str || AppSettings.appContext!!.getString(
                R.string.hymns
            ) == str || AppSettings.appContext!!.getString(R.string.children_songs_for_piano) == str || AppSettings.appContext!!.getString(
                R.string.folk_songs_for_piano
            ) == str || AppSettings.appContext!!.getString(R.string.christmas_songs_for_piano) == str || AppSettings.appContext!!.getString(
                R.string.spanish_songs_for_piano
            ) == str
        }
    }
}
