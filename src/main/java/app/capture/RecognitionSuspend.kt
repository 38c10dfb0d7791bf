package app.capture

import androidx.compose.runtime.MutableState

import com.sc.scorecreator.PdfSheetMusicRecognizerActivity

import ec.g_2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nav.ScreenHandle
import recognition.PageRecognition
import app.score.SongsFragment

internal suspend fun recognitionSuspend(
    owner: ProjectHost,
    number: String,
    number2: Int,
    name: String,
    id: PdfPageRenderer,
    contract: g_2,
    config: MutableState<Boolean>,
) {
    // Recognition runs on Dispatchers.IO, off the main thread.
    val notes = withContext(Dispatchers.IO, PageRecognition(contract, id))
    config.value = false
    // With no SongsFragment instance the notes are dropped, yet the activity still finishes.
    SongsFragment.instance?.startScanning(ArrayList(notes), 1, number, name)
    ((owner.activity as ScreenHandle).target as PdfSheetMusicRecognizerActivity).finish()
}
