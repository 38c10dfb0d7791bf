/*
 * A Compose-backed Android view that keeps the fretboard settings in snapshot state. Each setter
 * clamps or stores a value, and that change recomposes Content, which passes the values to
 * TrackListComposables.DrawTrackList along with callbacks into host. dispatchTouchEvent records
 * whether the current gesture was cancelled before handing the event on, and Content exposes that
 * flag through a lambda.
 */
package app.dialog

import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import com.sc.scorecreator.SongEditingActivity

class FretboardPanel(activity: SongEditingActivity) : AbstractComposeView(activity) {
    val host = ActivityHost(activity)
    private var stringCountState by mutableIntStateOf(6)
    private var stringNamesState by mutableStateOf<List<String>>(emptyList())
    private var capoState by mutableIntStateOf(0)
    private var banjoShortFifthState by mutableStateOf(false)

    // ジェスチャーがキャンセルされたかどうか
    var touchCancelled = false

    @Composable
    override fun Content() {
        // Reading the states here subscribes Content, so any setter below triggers a
        // recomposition.
        val strCount = stringCountState
        val strNames = stringNamesState
        val capoLabel = capoState
        val shortFifth = banjoShortFifthState
        // A pressed string and fret go to the host, and again when let go; a quick tap is dropped
        // once the gesture was cancelled.
        TrackListComposables.DrawTrackList(
            strCount,
            strNames,
            capoLabel,
            shortFifth,
            { string: Int, fret: Int -> host.onFretPressed(string, fret) },
            { string: Int, fret: Int -> host.onFretPressed(string, fret, 128) },
            {},
            { touchCancelled },
        )
    }

    val stringCount: Int
        get() = stringCountState

    val stringNames: List<String>
        get() = stringNamesState

    val capo: Int
        get() = capoState

    val banjoShortFifth: Boolean
        get() = banjoShortFifthState

    /**
     * Clamped to 1..6: 0 becomes 1, 9 becomes 6.
     */
    fun setStringCount(v: Int) {
        stringCountState = v.coerceIn(1, 6)
    }

    fun setStringNames(value: List<String>) {
        stringNamesState = value
    }

    /**
     * Clamped to 0..12.
     */
    fun setCapo(v: Int) {
        capoState = v.coerceIn(0, 12)
    }

    fun setBanjoShortFifth(v: Boolean) {
        banjoShortFifthState = v
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // 0 is ACTION_DOWN and 3 is ACTION_CANCEL. Each new gesture clears the flag, and it is
            // set before super so handlers run during this dispatch already see it.
            0 -> touchCancelled = false
            3 -> touchCancelled = true
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Marker frets shared with FretboardDrawer for both inlays and fret numbers.
     */
    companion object {
        @JvmField
        val fretMarkers = intArrayOf(3, 5, 7, 9, 12, 15, 17, 19, 21)
    }
}
