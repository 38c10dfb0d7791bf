package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.security.NetworkSecurityPolicy;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.work.impl.workers.ConstraintTrackingWorker;

import app.loops.SongLibrary;

import app.model.Marker;
import app.model.ScoreRect;
import app.model.ScoreUtils;
import app.model.Song;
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

import app.ads.i2_2;

import com.google.android.gms.internal.ads.zzaup;
import com.google.android.gms.internal.ads.zzbbn;
import com.google.android.gms.internal.ads.zzbbw;
import com.google.android.gms.internal.ads.zzbdk;
import com.google.android.gms.internal.ads.zzbyy;
import com.google.android.gms.internal.ads.zzdoa;
import com.google.android.gms.internal.ads.zzdsk;
import com.google.android.gms.internal.ads.zzffk;
import com.google.android.gms.internal.ads.zzgcj;
import com.google.android.gms.internal.play_billing.zzc;
import com.google.android.gms.internal.play_billing.zzca;
import com.google.android.gms.internal.play_billing.zzjs;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.firebase.storage.a0_2;
import com.sc.scorecreator.R;
import com.sc.scorecreator.render.helper.SongPlayer64;

import e6.f0_2;
import e6.i0;

import app.support.o0_2;

import ic.e0_2;
import ic.y0_2;

import m4.l0_2;

import app.compat2.j0_2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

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
     * Chooses the branch in run(); any value not matched by a case, 29 and above included, goes to
     * the default branch.
     */
    public final int kind;
    public final Object payload;
    /**
     * Left non-final because the batching branch stores the next task here before the runnable is
     * handed back to its dispatcher.
     */
    public Object extra;

    public TaskRunnable(int kind, Object payload, Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Same three fields as the first constructor, taken in a different order. The boolean plays no
     * part in the result.
     */
    public TaskRunnable(Object extra, Object payload, boolean unboxedWidth, int kind) {
        this.kind = kind;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Always builds the removal task: payload is the list of pending operations and extra is the
     * one to remove. The controller is not stored.
     */
    public TaskRunnable(m4.g_2 controller, ArrayList operations, l0_2 operation) {
        this.kind = 27;
        this.payload = operations;
        this.extra = operation;
    }

    /**
     * Always builds the animation-frame task, which reposts itself while the behavior still asks
     * for it.
     */
    public TaskRunnable(SwipeDismissBehavior behavior, View view, boolean unused) {
        this.kind = 8;
        this.extra = behavior;
        this.payload = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SerialExecutor executor = (SerialExecutor) payload;
                Runnable r = (Runnable) extra;
                // The finally block makes sure the next queued task is scheduled even when this
                // one throws. Without it, active would stay non-null and the queue would never
                // move again.
                try {
                    r.run();
                } finally {
                    executor.runNext();
                }
                break;
            }
            case 1: {
                zzdsk metrics = (zzdsk) payload;
                Long startTime = (Long) extra;
                // startTime must come from SystemClock.elapsedRealtime() as well, or the recorded
                // duration has no meaning.
                a7.q_2.B.j.getClass();
                a7.e_2.m(metrics, "cld_r", SystemClock.elapsedRealtime() - startTime.longValue());
                break;
            }
            case 2: {
                FileListLoader fileListLoader = (FileListLoader) extra;
                ScanImagesHelper scanImagesHelper = fileListLoader.client;
                String failedName = ((ScanException) payload).length;
                scanImagesHelper.getClass();
                Log.w("ScanImagesHelper", "Uploading scanned images failed: " + failedName);
                scanImagesHelper.finishScan(AppSettings.appContext.getString(R.string.scan_upload_images_failed, failedName));
                break;
            }
            case 3:
                FileListLoader uploadLoader = (FileListLoader) extra;
                ScanImagesHelper pendingHelper = uploadLoader.client;
                int blurLevel = uploadLoader.blurLevel;
                ArrayList fileNames = (ArrayList) payload;
                // The pending scan is saved before the scan is requested. If saving fails, the
                // error is only logged and the request still goes out.
                try {
                    JSONObject json = new JSONObject();
                    json.put("jobId", pendingHelper.jobId);
                    json.put("blurLevel", blurLevel);
                    json.put("fileNames", new JSONArray(fileNames));
                    String songName = pendingHelper.storagePath;
                    // org.json drops a key whose value is put as null, so a null is stored as ""
                    // to keep the key in the saved JSON.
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
                    // apply() writes to disk asynchronously and does not wait for the write to
                    // finish.
                    AppSettings.appContext.getSharedPreferences("ScanImagesHelper", 0).edit().putString("pendingScan", json.toString()).apply();
                } catch (JSONException e) {
                    Log.w("ScanImagesHelper", "Saving the pending scan failed", e);
                }
                pendingHelper.requestScan(blurLevel, uploadLoader.jobId, fileNames);
                break;
            case 4:
                JobPoller jobPoller = (JobPoller) extra;
                jobPoller.client.failScan(((ScanException) payload).length);
                break;
            case 5:
                JobPoller resultPoller = (JobPoller) extra;
                ScanImagesHelper importHelper = resultPoller.client;
                Song song = (Song) payload;
                // Both a null song and a song with no staff holding any bars end the scan here
                // with the same message. Nothing is saved in that case.
                if (song == null) {
                    importHelper.finishScan(AppSettings.appContext.getString(R.string.no_sheet_found));
                    return;
                }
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
                song.name = importHelper.storagePath;
                song.title = importHelper.storagePath;
                SongLibrary library = SongLibrary.getInstance();
                String title = song.title;
                String folder = importHelper.statusText;
                library.getClass();
                // If a song with this title already exists in the folder, a timestamp in
                // parentheses is added, and the name follows the new title.
                if (SongLibrary.songFileExists(title, folder)) {
                    song.title = d3.d_2.y(song.title, " (", new SimpleDateFormat("yyyy-MM-dd hh.mm.ss").format(new Date()), ")");
                    song.name = song.title;
                }
                song.fileName = importHelper.statusText;
                ScoreRect scoreRect = new ScoreRect();
                // When i0.l() is true the layout comes from AppSettings; otherwise fixed values
                // are used and the bar count is capped below.
                if (i0.l()) {
                    scoreRect.left = AppSettings.layoutLeft;
                    scoreRect.top = AppSettings.layoutTop;
                    scoreRect.bottom = AppSettings.layoutBottom;
                    scoreRect.height = AppSettings.layoutHeight;
                    scoreRect.baseline = AppSettings.layoutBaseline;
                } else {
                    scoreRect.left = 9;
                    scoreRect.top = 10;
                    scoreRect.bottom = 25;
                    scoreRect.height = 4;
                    scoreRect.baseline = 90;
                }
                if (song.timeSignature != null) {
                    scoreRect.style = ScoreUtils.computeRestSpan(song.timeSignature);
                }
                song.format = scoreRect;
                if (!i0.l()) {
                    Iterator<Staff> trackIterator = song.tracks.iterator();
                    while (trackIterator.hasNext()) {
                        Staff staff = trackIterator.next();
                        // subList(20, size).clear() removes bars in place from index 20 onward.
                        // For example, a staff with 35 bars keeps its first 20.
                        if (staff.bars.size() > 20) {
                            staff.bars.subList(20, staff.bars.size()).clear();
                        }
                    }
                }
                // Order: save, reload the library, clear the pending scan, stop the executor, then
                // reset the fragment. The pending entry is cleared only after the save call
                // returns.
                SongLibrary saveLibrary = SongLibrary.getInstance();
                saveLibrary.getClass();
                saveLibrary.saveSong(song, song.fileName, true);
                saveLibrary.reloadSongs();
                importHelper.clearPendingScan();
                importHelper.executor.shutdown();
                r0.e_2 host = importHelper.host;
                host.getClass();
                SongsFragment songsFragment = (SongsFragment) host.a;
                SongsFragment.currentJob = null;
                songsFragment.scanProgress = -1;
                // 8 is View.GONE.
                songsFragment.scanningProgressButton.setVisibility(8);
                OverlayHolder.clearOverlay();
                // The list refresh and the success dialog happen only when p() is non-null. The
                // state reset above happens either way.
                if (songsFragment.p() != null) {
                    songsFragment.refreshSongList();
                    AdSignalUtils.showAlertDialog(songsFragment.p(), songsFragment.u(R.string.import_success), null);
                    return;
                }
                return;
            case 6:
                // The wrapped runnable is skipped once the helper is stopped.
                if (!((ScanImagesHelper) payload).stopped) {
                    ((Runnable) extra).run();
                    break;
                }
                break;
            case 7:
                i2_2 container = (i2_2) payload;
                View unwrappedView = (View) m8.b_2.p((m8.a_2) extra);
                container.l.addView(unwrappedView);
                break;
            case 8:
                SwipeDismissBehavior swipeDismissBehavior = (SwipeDismissBehavior) extra;
                // While a.f() returns true, this same runnable is posted again for the next
                // animation frame, so it repeats until f() turns false.
                if (swipeDismissBehavior.a != null && swipeDismissBehavior.a.f()) {
                    View view = (View) payload;
                    WeakHashMap viewMap = j0_2.a;
                    view.postOnAnimation(this);
                }
                break;
            case 9:
                // payload works as an out-parameter: each marker's text is appended to the
                // caller's list.
                Iterator<Marker> markers = ScoreUtils.buildLabelList((Song) extra).iterator();
                while (markers.hasNext()) {
                    ((ArrayList) payload).add(markers.next().text);
                }
                break;
            case 10:
                // Single-element arrays serve as out-parameters. The caller reads index 0 after
                // run() has finished.
                int[] counts = (int[]) payload;
                counts[0] = ((Song) extra).measureCount();
                break;
            case 11:
                ((String[]) payload)[0] = ((Song) extra).toXml();
                break;
            case 12:
                ja.b_2 storageCallback = (ja.e_2) payload;
                a0_2 storageTask = (a0_2) extra;
                String firstValue = p1.c_2.w(storageTask.o);
                String secondValue = p1.c_2.v(storageTask.p);
                m9.e_2 firebaseApp = storageTask.l.b.a;
                firebaseApp.a();
                storageCallback.m(firebaseApp.a, firstValue, secondValue);
                break;
            case 13:
                ConstraintTrackingWorker constraintTrackingWorker = (ConstraintTrackingWorker) extra;
                l9.a_2 innerFuture = (l9.a_2) payload;
                // The q check and the hand-off to r happen under lock p, so q cannot change
                // between them.
                synchronized (constraintTrackingWorker.p) {
                    if (constraintTrackingWorker.q) {
                        constraintTrackingWorker.r.h(new q5.j_2());
                    } else {
                        constraintTrackingWorker.r.j(innerFuture);
                    }
                }
                break;
            case 14:
                ((d7.i_2) ((d7.h_2) payload).b).a.getWindow().setBackgroundDrawable((BitmapDrawable) extra);
                break;
            case 15:
                e6.c_2 billingClient = (e6.c_2) payload;
                e6.p_2 listener = (e6.p_2) extra;
                // A timeout is logged, and then the listener is still answered, so a caller
                // waiting on it is never left hanging.
                billingClient.u(9, zzjs.EXECUTE_ASYNC_TIMEOUT, f0_2.k);
                listener.a(zzca.zzk());
                break;
            case 16:
                e6.c_2 client = (e6.c_2) payload;
                e6.h_2 result = (e6.h_2) extra;
                // With no listener registered, the result is only logged and then dropped.
                if (client.f.b != null) {
                    client.f.b.c(result, null);
                    break;
                } else {
                    zzc.zzn("BillingClient", "No valid listener is set in BroadcastManager");
                    break;
                }
            case 17:
                e6.c_2 timedOutClient = (e6.c_2) payload;
                p5.h_2 callback = (p5.h_2) extra;
                timedOutClient.u(3, zzjs.EXECUTE_ASYNC_TIMEOUT, f0_2.k);
                callback.f(f0_2.k);
                break;
            case 18:
                Future future = (Future) payload;
                Runnable runnable = (Runnable) extra;
                // Cancellation interrupts the task if it is running. The optional runnable runs
                // only when this branch did the cancelling, never for a task that had already
                // finished.
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    zzc.zzn("BillingClient", "Async task is taking too long, cancel it!");
                    if (runnable != null) {
                        runnable.run();
                        break;
                    }
                }
                break;
            case 19:
                e6.c_2 pendingClient = (e6.c_2) payload;
                e6.n_2 responseListener = (e6.n_2) extra;
                pendingClient.u(7, zzjs.EXECUTE_ASYNC_TIMEOUT, f0_2.k);
                responseListener.i(new e0.p_2(zzca.zzk(), zzca.zzk(), false, 11));
                break;
            case 20:
                e0.p_2 holder = (e0.p_2) payload;
                e6.h_2 setupResult = (e6.h_2) extra;
                // Any Throwable thrown by the setup listener is caught and logged here, so it does
                // not reach the executing thread.
                try {
                    ((e6.c_2) holder.c).B.i(setupResult);
                    break;
                } catch (Throwable error) {
                    zzc.zzo("BillingClient", "Exception calling onBillingSetupFinished.", error);
                    break;
                }
            case 21:
                o0_2 prefsManager = (o0_2) payload;
                Context context = (Context) extra;
                prefsManager.getClass();
                SharedPreferences sharedPreferences = context.getSharedPreferences("admob", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                try {
                    // Every preference is read with the current field as its default, so a missing
                    // key keeps the value already in memory. All reads happen under
                    // prefsManager.a.
                    synchronized (prefsManager.a) {
                        prefsManager.f = sharedPreferences;
                        prefsManager.g = editor;
                        NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
                        prefsManager.h = prefsManager.f.getBoolean("use_https", prefsManager.h);
                        prefsManager.u = prefsManager.f.getBoolean("content_url_opted_out", prefsManager.u);
                        prefsManager.i = prefsManager.f.getString("content_url_hashes", prefsManager.i);
                        prefsManager.k = prefsManager.f.getBoolean("gad_idless", prefsManager.k);
                        prefsManager.v = prefsManager.f.getBoolean("content_vertical_opted_out", prefsManager.v);
                        prefsManager.j = prefsManager.f.getString("content_vertical_hashes", prefsManager.j);
                        prefsManager.r = prefsManager.f.getInt("version_code", prefsManager.r);
                        // When both flags are set, the stored app settings are ignored and
                        // replaced with a fresh zzbyy.
                        if ((Boolean) zzbdk.zzg.zze() && b7.s_2.d.c.zze()) {
                            prefsManager.n = new zzbyy("", 0L);
                        } else {
                            prefsManager.n = new zzbyy(prefsManager.f.getString("app_settings_json", prefsManager.n.zzc()), prefsManager.f.getLong("app_settings_last_update_ms", prefsManager.n.zza()));
                        }
                        prefsManager.o = prefsManager.f.getLong("app_last_background_time_ms", prefsManager.o);
                        prefsManager.q = prefsManager.f.getInt("request_in_session_count", prefsManager.q);
                        prefsManager.p = prefsManager.f.getLong("first_ad_req_time_ms", prefsManager.p);
                        prefsManager.s = prefsManager.f.getStringSet("never_pool_slots", prefsManager.s);
                        prefsManager.w = prefsManager.f.getString("display_cutout", prefsManager.w);
                        prefsManager.B = prefsManager.f.getInt("app_measurement_npa", prefsManager.B);
                        prefsManager.C = prefsManager.f.getInt("sd_app_measure_npa", prefsManager.C);
                        prefsManager.D = prefsManager.f.getLong("sd_app_measure_npa_ts", prefsManager.D);
                        prefsManager.x = prefsManager.f.getString("inspector_info", prefsManager.x);
                        prefsManager.y = prefsManager.f.getBoolean("linked_device", prefsManager.y);
                        prefsManager.z = prefsManager.f.getString("linked_ad_unit", prefsManager.z);
                        prefsManager.A = prefsManager.f.getString("inspector_ui_storage", prefsManager.A);
                        prefsManager.l = prefsManager.f.getString("IABTCF_TCString", prefsManager.l);
                        prefsManager.m = prefsManager.f.getInt("gad_has_consent_for_cookies", prefsManager.m);
                        // The default is "{}". Stored JSON that cannot be parsed is logged, and t
                        // keeps its previous value.
                        try {
                            prefsManager.t = new JSONObject(prefsManager.f.getString("native_advanced_settings", "{}"));
                        } catch (JSONException jsonError) {
                            f7.h_2.h("Could not convert native advanced settings to json object", jsonError);
                        }
                        prefsManager.q();
                    }
                    return;
                } catch (Throwable error) {
                    a7.q_2.B.g.zzw(error, "AdSharedPreferenceManagerImpl.initializeOnBackgroundThread");
                    e7.l0_2.l("AdSharedPreferenceManagerImpl.initializeOnBackgroundThread, errorMessage = ", error);
                    return;
                }
            case 22:
                SongPlayer64 songPlayer = (SongPlayer64) extra;
                // Notes are not played once the player has been released.
                if (!songPlayer.released) {
                    EventData eventData = (EventData) payload;
                    songPlayer.playNote(eventData.channel, eventData.pitch);
                    break;
                }
                break;
            case 23:
                ((ic.m_2) extra).B((y0_2) payload);
                break;
            case 24:
                ((ic.m_2) payload).B((jc.d_2) extra);
                break;
            case 25:
                l7.a_2 jsInterface = (l7.a_2) payload;
                String url = (String) extra;
                WebView webView = jsInterface.b;
                Context webContext = jsInterface.a;
                Uri uri = Uri.parse(url);
                // If appending the click signal fails, the unchanged URI is still recorded below.
                try {
                    zzbbn clickSignalFlag = zzbbw.zzla;
                    // The d appender is used only when the flag is on and d is non-null; in every
                    // other case c is used.
                    if ((Boolean) b7.s_2.d.c.zza(clickSignalFlag)) {
                        zzffk signalAppender = jsInterface.d;
                        if (signalAppender != null) {
                            uri = signalAppender.zza(uri, webContext, webView, null);
                        } else {
                            uri = jsInterface.c.zza(uri, webContext, webView, null);
                        }
                    } else {
                        uri = jsInterface.c.zza(uri, webContext, webView, null);
                    }
                } catch (zzaup error) {
                    f7.h_2.c("Failed to append the click signal to URL: ", error);
                    a7.q_2.B.g.zzw(error, "TaggingLibraryJsInterface.recordClick");
                }
                jsInterface.i.zzc(uri.toString(), null);
                break;
            case 26:
                l7.f_2 signalHolder = (l7.f_2) payload;
                zzdoa[] signals = (zzdoa[]) extra;
                signalHolder.getClass();
                // Only the first element is read. A null first element does nothing.
                zzdoa firstSignal = signals[0];
                if (firstSignal != null) {
                    signalHolder.e.zzb(zzgcj.zzh(firstSignal));
                    break;
                }
                break;
            case 27:
                ArrayList operations = (ArrayList) payload;
                l0_2 operation = (l0_2) extra;
                // The contains check makes a second run for the same operation a no-op, so
                // d3.d_2.a is called at most once.
                if (operations.contains(operation)) {
                    operations.remove(operation);
                    d3.d_2.a(operation.c.O, operation.a);
                    break;
                }
                break;
            case 28:
                nc.g_2 worker = (nc.g_2) payload;
                ic.x_2 dispatcher = worker.d;
                int fairness = 0;
                // After 16 tasks, hand the worker back to the dispatcher if it asks for a dispatch.
                do {
                    // A throwing task is passed to e0_2.n and the loop goes on to the next task.
                    try {
                        Runnable task = (Runnable) extra;
                        task.run();
                    } catch (Throwable error) {
                        e0_2.n(error, pb.i_2.a);
                    }
                    Runnable next = worker.j();
                    // The loop stops as soon as the worker has no more tasks queued.
                    if (next == null) {
                        return;
                    }
                    // The next task is stored in extra, so when this runnable is handed to g() it
                    // resumes with that task.
                    extra = next;
                } while (++fairness < 16 || !dispatcher.h(worker));
                dispatcher.g(worker, this);
                return;
            default:
                TypedHolder typedHolder = (TypedHolder) payload;
                Typeface typeface = (Typeface) extra;
                i2.d_2 typefaceCallback = (i2.d_2) typedHolder.value;
                // A null callback in the holder is skipped.
                if (typefaceCallback != null) {
                    typefaceCallback.i(typeface);
                    break;
                }
                break;
        }
    }
}
