/*
 * Performs one step of polling a scan job, chosen by mode. Mode 0 requests the service's
 * /jobs/<id> URL and feeds the status and body to a kind-0 MainThreadAction. That action either
 * schedules a mode-1 poller after a delay or, once the job is done, submits a mode-2 poller. Mode
 * 1 passes the job id to runForJob on the helper. Mode 2 fetches processed/<id>.sc from storage,
 * parses it into a Score and posts it back.
 */
package app.scan;

import app.billing.TaskRunnable;
import app.loops.SongLibrary;
import app.model.Score;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

// Job worker:
//   mode 0 — fetches the job status and posts the status code and JSON body to the main thread
//   mode 1 — hands the job id back to the helper
//   other  — downloads the processed song for the job
public final class JobPoller implements Runnable {
    public final int mode;
    public final ScanImagesHelper client;
    public final String jobId;

    public JobPoller(ScanImagesHelper client, String jobId, int mode) {
        this.mode = mode;
        this.client = client;
        this.jobId = jobId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ScanImagesHelper client = this.client;
                // If the request or the parsing throws, statusCode stays 0 and json ends up as an
                // empty object. The main thread then finds no state and simply polls again.
                int statusCode = 0;
                JSONObject json = null;
                try {
                    HttpResponse response = ScanImagesHelper.sendRequest(client, "GET",
                        ScanImagesHelper.getServiceUrl() + "/jobs/" + this.jobId,
                        null, null);
                    statusCode = response.statusCode;
                    byte[] resultBody = (byte[]) response.body;
                    json = new JSONObject(resultBody != null ? new String(resultBody, StandardCharsets.UTF_8) : "");
                } catch (IOException | JSONException e) {
                    // An empty object is used below instead.
                }
                if (json == null) json = new JSONObject();
                ScanImagesHelper.postToMainThread(client, new MainThreadAction(this, statusCode, json, 0));
                return;
            }
            case 1:
                this.client.runForJob(this.jobId);
                return;
            default: {
                // Downloads the processed song for this job.
                ScanImagesHelper client = this.client;
                Score song;
                try {
                    ScanImagesHelper.ensureAuthenticated();
                    // Long.MAX_VALUE as the maximum download size puts no practical limit on the
                    // processed file.
                    byte[] bytes = (byte[]) ScanImagesHelper.awaitTask(
                        ScanImagesHelper.getStorageReference()
                            .child("processed").child(this.jobId + ".sc").getBytes(Long.MAX_VALUE));
                    // An empty or missing download posts a null song with code 5 rather than an
                    // error.
                    if (bytes != null && bytes.length != 0) {
                        SongLibrary library = SongLibrary.getInstance();
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                        song = SongLibrary.parseSong(inputStream);
                        if (song != null) {
                            song.upgradeFormat();
                        }
                    } else {
                        song = null;
                    }
                } catch (ScanException e) {
                    // A ScanException thrown anywhere in the block posts code 4 and returns, so
                    // only one result is posted.
                    ScanImagesHelper.postToMainThread(client, new TaskRunnable(this, e, false, 4));
                    return;
                }
                ScanImagesHelper.postToMainThread(client, new TaskRunnable(this, song, false, 5));
                return;
            }
        }
    }
}
