/*
 * Saves the scanned images named in fileNames for one job on a worker thread, then posts a
 * TaskRunnable back through the helper: code 2 carrying the ScanException on failure, or code 3
 * carrying the saved list on success.
 */
package app.scan;

import app.billing.TaskRunnable;

import java.util.ArrayList;

// Runs the helper's file step off the main thread and posts either the result list or the failure back.
public final class FileListLoader implements Runnable {
    public final ScanImagesHelper client;
    public final ArrayList fileNames;
    public final String jobId;
    public final int blurLevel;

    public FileListLoader(ScanImagesHelper client, ArrayList fileNames, String jobId, int blurLevel) {
        this.client = client;
        this.fileNames = fileNames;
        this.jobId = jobId;
        this.blurLevel = blurLevel;
    }

    @Override
    public final void run() {
        ScanImagesHelper client = this.client;
        ArrayList saved;
        try {
            saved = ScanImagesHelper.saveScannedImages(client, fileNames, jobId);
        } catch (ScanException e) {
            ScanImagesHelper.postToMainThread(client,
                new TaskRunnable(this, e, false, 2));
            // Returning here stops the success post from also running, so each run posts exactly
            // one result.
            return;
        }
        ScanImagesHelper.postToMainThread(client,
            new TaskRunnable(this, saved, false, 3));
    }
}
