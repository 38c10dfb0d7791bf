/*
 * Dispatches on kind, and any other kind does nothing. Kind 0 handles a JobPoller status reply:
 * 426 ends the scan, and 404 either resubmits the pending scan saved for that job or fails. Any
 * other status updates progress, then downloads, fails or polls again depending on the state. Kind
 * 2 restarts a SongPlayer64 on a Staff, and kind 3 sets a TextView's typeface. The three
 * constructors differ only in parameter order.
 */
package app.scan;

import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;


import app.model.Staff;
import app.ui3.AppSettings;

import com.sc.scorecreator.R;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Runnable carrying a target, an int code and a payload; kind selects which action run() performs.
public final class MainThreadAction implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * For kind 0 this is the HTTP status, for kind 2 the second startPlayback argument, and for
     * kind 3 the typeface style.
     */
    public final int code;
    public final Object payload;

    public MainThreadAction(Object target, int code, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.code = code;
        this.payload = payload;
    }

    public MainThreadAction(Object target, Object payload, int code, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.code = code;
    }

    public MainThreadAction(Object payload, Object target, int code, int kind, boolean unusedFlag) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                JobPoller poller = (JobPoller) target;
                ScanImagesHelper client = poller.client;
                String jobId = poller.jobId;
                int statusCode = code;
                JSONObject json = (JSONObject) payload;
                if (statusCode == 426) {
                    Log.w("ScanImagesHelper", "The scanning service no longer serves service version 1");
                    client.finishScan(AppSettings.appContext.getString(R.string.scan_service_changed));
                } else if (statusCode == 404) {
                    JSONObject pending = ScanImagesHelper.loadPendingScan();
                    JSONArray fileNames = pending != null ? pending.optJSONArray("fileNames") : null;
                    // The 404 is retried only while client.requestSent is false and the saved
                    // pending scan names this same job and has a fileNames array. For example,
                    // pending {jobId:"a", blurLevel:2, fileNames:[…]} for job "a" resubmits with
                    // blur level 2. Otherwise the scan fails with "404".
                    if (client.requestSent || pending == null || !jobId.equals(pending.optString("jobId")) || fileNames == null) {
                        client.failScan("404");
                    } else {
                        ArrayList list = new ArrayList();
                        for (int i = 0; i < fileNames.length(); i++) {
                            list.add(fileNames.optString(i));
                        }
                        client.requestScan(pending.optInt("blurLevel"), jobId, list);
                    }
                } else {
                    // Only a numeric progress value is applied, so a missing or text value leaves
                    // the progress unchanged.
                    if (json.opt("progress") instanceof Number) {
                        client.setProgress(json.optInt("progress"));
                    }
                    String state = json.optString("state");
                    if ("done".equals(state)) {
                        client.setProgress(100);
                        client.submitTask(new JobPoller(client, jobId, 2));
                    } else if ("failed".equals(state)) {
                        Object exitCode = json.opt("exit_code");
                        // exit_code is used when present and not JSON null, otherwise error is
                        // used. For example, {state:"failed", exit_code:3} fails with "3".
                        client.failScan(String.valueOf((exitCode == null || exitCode == JSONObject.NULL) ? json.optString("error") : exitCode));
                    } else {
                        // Any other state, including none, polls again after 3000 ms.
                        client.mainHandler.postDelayed(new JobPoller(client, jobId, 1), 3000L);
                    }
                }
                return;

            case 2:
                SongPlayer64 player64 = (SongPlayer64) target;
                boolean forceMono = SongPlayer64.monoOutput;
                player64.stopPlayback();
                player64.startPlayback((Staff) payload, code);
                return;

            case 3:
                ((TextView) payload).setTypeface((Typeface) target, code);
                return;

        }
    }
}
