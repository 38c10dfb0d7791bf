/*
 * Carries one deferred task whose behaviour is picked by an integer kind, with two untyped fields
 * whose meaning depends on that kind. Kind 0 backs the serial executor: it runs the wrapped
 * command and then always asks the executor to start the next queued task. The scan kinds report
 * upload or job failures, save a pending scan before requesting it, and turn a finished scan into
 * a saved song and a refreshed song list. The remaining kinds write a result into a
 * caller-supplied array or list, or play a note, so the caller reads the output after the task has
 * run.
 */
package app.billing;

import android.util.Log;
import android.view.View;


import app.loops.SongLibrary;

import app.model.Marker;
import app.model.ScoreRect;
import music.Localization;
import app.model.Score;
import app.model.Staff;

import app.scan.FileListLoader;
import app.scan.JobPoller;
import app.scan.ScanException;
import app.scan.ScanImagesHelper;

import app.score.SongsFragment;

import app.ui2.OverlayHolder;

import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui3.EventData;


import com.sc.scorecreator.R;
import com.sc.scorecreator.render.helper.SongPlayer64;






import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A concrete {@link Runnable} built around three fields: a selector plus
 * two payloads. The run method is just a switch over the selector; each
 * branch casts the payloads to the types it works with (kept Objects here
 * because the branches really are that heterogeneous).
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run; a value with no matching case makes run do nothing.
     */
    public final int kind;
    /**
     * Type and meaning depend on kind; each branch casts it, so a mismatched pairing fails with
     * ClassCastException only when run is called.
     */
    public final Object payload;
    public Object extra;

    public TaskRunnable(int kind, Object payload, Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Stores the same three fields as the other constructor, taking extra first and kind last.
     */
    public TaskRunnable(Object extra, Object payload, boolean unboxedWidth, int kind) {
        this.kind = kind;
        this.extra = extra;
        this.payload = payload;
    }



    @Override
    public final void run() {
        switch (kind) {
            // Serial executor wrapper: payload is the executor, extra the submitted command.
            // runNext sits in finally so a command that throws still releases the queue; otherwise
            // active would stay set and later submissions would never start.
            case 0: {
                SerialExecutor executor = (SerialExecutor) payload;
                Runnable r = (Runnable) extra;
                try {
                    r.run();
                } finally {
                    executor.runNext();
                }
                break;
            }
            // Upload failure: extra is the loader and payload the exception, whose message is
            // logged and inserted into the localized failure text passed to finishScan.
            case 2: {
                FileListLoader fileListLoader = (FileListLoader) extra;
                ScanImagesHelper scanImagesHelper = fileListLoader.client;
                String failedName = ((ScanException) payload).message;
                Log.w("ScanImagesHelper", "Uploading scanned images failed: " + failedName);
                scanImagesHelper.finishScan(AppSettings.appContext.getString(R.string.scan_upload_images_failed, failedName));
                break;
            }
            // Writes the pending scan as JSON to private shared preferences under pendingScan
            // before requesting it, recording job id, blur level, file names, song and folder
            // names, and the start time in milliseconds.
            case 3:
                FileListLoader uploadLoader = (FileListLoader) extra;
                ScanImagesHelper pendingHelper = uploadLoader.client;
                int blurLevel = uploadLoader.blurLevel;
                ArrayList fileNames = (ArrayList) payload;
                try {
                    JSONObject json = new JSONObject();
                    json.put("jobId", pendingHelper.jobId);
                    json.put("blurLevel", blurLevel);
                    json.put("fileNames", new JSONArray(fileNames));
                    String songName = pendingHelper.storagePath;
                    // Null names are stored as empty strings so the songName and folderName keys
                    // are always present in the JSON.
                    if (songName == null) {
                        songName = "";
                    }
                    json.put("songName", songName);
                    String folderName = pendingHelper.statusText;
                    if (folderName == null) {
                        folderName = "";
                    }
                    json.put("folderName", folderName);
                    json.put("startDate", System.currentTimeMillis());
                    AppSettings.appContext.getSharedPreferences("ScanImagesHelper", 0).edit().putString("pendingScan", json.toString()).apply();
                } catch (JSONException e) {
                    Log.w("ScanImagesHelper", "Saving the pending scan failed", e);
                }
                pendingHelper.requestScan(blurLevel, uploadLoader.jobId, fileNames);
                break;
            // Poll failure: forwards the exception message to failScan on the poller's helper.
            case 4:
                JobPoller jobPoller = (JobPoller) extra;
                jobPoller.client.failScan(((ScanException) payload).message);
                break;
            // Poll result: payload is the recognized score, which may be null.
            case 5:
                JobPoller resultPoller = (JobPoller) extra;
                ScanImagesHelper importHelper = resultPoller.client;
                Score song = (Score) payload;
                if (song == null) {
                    importHelper.finishScan(AppSettings.appContext.getString(R.string.no_sheet_found));
                    return;
                }
                // A score counts as found only if at least one staff has a bar; an empty track
                // list or all-empty staves also ends with the no-sheet message.
                boolean hasBars = false;
                for (Object track : song.tracks) {
                    if (((Staff) track).bars.size() > 0) {
                        hasBars = true;
                        break;
                    }
                }
                if (!hasBars) {
                    importHelper.finishScan(AppSettings.appContext.getString(R.string.no_sheet_found));
                    return;
                }
                // Name and title come from storagePath, the file name from statusText.
                song.name = importHelper.storagePath;
                song.title = importHelper.storagePath;
                // If a song with this title already exists for that file name, the current time in
                // yyyy-MM-dd HH.mm.ss form is appended in parentheses to the title, and the name
                // is set to match.
                if (SongLibrary.songFileExists(song.title, importHelper.statusText)) {
                    song.title = song.title + " (" + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date()) + ")";
                    song.name = song.title;
                }
                song.fileName = importHelper.statusText;
                ScoreRect scoreRect = new ScoreRect();
                // For the full version the layout comes from AppSettings; otherwise fixed values
                // are used and the bar count is capped below.
                if (app.licensing.Licensing.isFullVersion()) {
                    scoreRect.left = AppSettings.lyricFontSize;
                    scoreRect.top = AppSettings.chordFontSize;
                    scoreRect.bottom = AppSettings.quarterNoteSpace;
                    scoreRect.height = AppSettings.staffSize;
                    scoreRect.baseline = AppSettings.staffHeight;
                } else {
                    scoreRect.left = 9;
                    scoreRect.top = 10;
                    scoreRect.bottom = 25;
                    scoreRect.height = 4;
                    scoreRect.baseline = 90;
                }
                // Without a time signature the style field keeps its default.
                if (song.timeSignature != null) {
                    scoreRect.style = Localization.computeRestSpan(song.timeSignature);
                }
                song.format = scoreRect;
                // The free version keeps at most 20 bars per staff: a staff of 35 bars loses bars
                // 20 to 34 through the subList clear, leaving bars 0 to 19.
                if (!app.licensing.Licensing.isFullVersion()) {
                    Iterator<Staff> trackIterator = song.tracks.iterator();
                    while (trackIterator.hasNext()) {
                        Staff staff = trackIterator.next();
                        if (staff.bars.size() > 20) {
                            staff.bars.subList(20, staff.bars.size()).clear();
                        }
                    }
                }
                // After saving, the library is reloaded and the stored pending scan cleared, then
                // the helper's executor is shut down and the fragment's scan progress and button
                // reset.
                SongLibrary saveLibrary = SongLibrary.getInstance();
                saveLibrary.saveSong(song, song.fileName, true);
                saveLibrary.reloadSongs();
                importHelper.clearPendingScan();
                importHelper.executor.shutdown();
                SongsFragment songsFragment = (SongsFragment) importHelper.host.fragment;
                SongsFragment.currentJob = null;
                songsFragment.scanProgress = -1;
                songsFragment.scanningProgressButton.setVisibility(View.GONE);
                OverlayHolder.clearOverlay();
                // The list refresh and success dialog need an attached activity; when it is null
                // they are skipped, but the save and cleanup above have already happened.
                if (songsFragment.getActivity() != null) {
                    songsFragment.refreshSongList();
                    AdSignalUtils.showAlertDialog(songsFragment.getActivity(), songsFragment.getString(R.string.import_success), null);
                    return;
                }
                return;
            // Runs extra only while the helper has not been stopped, so work queued before a stop
            // is dropped.
            case 6:
                if (!((ScanImagesHelper) payload).stopped) {
                    ((Runnable) extra).run();
                    break;
                }
                break;
            // Appends the text of each label built from the score to the caller's list, in
            // iteration order.
            case 9:
                Iterator<Marker> markers = Localization.buildLabelList((Score) extra).iterator();
                while (markers.hasNext()) {
                    ((ArrayList) payload).add(markers.next().text);
                }
                break;
            // Returns the measure count through the first slot of a caller-supplied array, which
            // must have at least one element.
            case 10:
                int[] counts = (int[]) payload;
                counts[0] = ((Score) extra).measureCount();
                break;
            // Same out-parameter pattern, returning the score's XML in the first array slot.
            case 11:
                ((String[]) payload)[0] = ((Score) extra).toXml();
                break;
            // Plays the event's channel and pitch only if the player has not been released.
            case 22:
                SongPlayer64 songPlayer = (SongPlayer64) extra;
                if (!songPlayer.released) {
                    EventData eventData = (EventData) payload;
                    songPlayer.playNote(eventData.channel, eventData.pitch);
                    break;
                }
                break;
        }
    }
}
