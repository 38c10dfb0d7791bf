/*
 * Moves one scan-job submission across threads in two instances of this class. The kind 2 instance
 * sends the POST through ScanImagesHelper and stores the outcome in a new kind 3 instance posted
 * to the main thread: either the status code or the exception's class name. That instance's run
 * then calls the helper to fail, finish or continue the scan.
 */
package app.tasks;

import android.util.Log;

import app.scan.HttpResponse;
import app.scan.ScanImagesHelper;
import app.ui3.AppSettings;

import com.sc.scorecreator.R;

import java.io.IOException;

/**
 * Kind 2 posts the scan job to the recognition service on the worker thread; kind 3 handles the
 * answer on the main thread: polling starts once the job is accepted.
 */
public final class ScanRequestTask implements Runnable {
  public final ScanImagesHelper helper;
  public final byte[] body;
  public final String jobId;
  public final int kind;
  public int statusCode;
  public String error;

  public ScanRequestTask(ScanImagesHelper helper, byte[] body, String jobId, int kind) {
    this.helper = helper;
    this.body = body;
    this.jobId = jobId;
    this.kind = kind;
  }

  @Override
  public final void run() {
    if (kind == 2) {
      ScanRequestTask result = new ScanRequestTask(helper, null, jobId, 3);
      try {
        HttpResponse response = ScanImagesHelper.sendRequest(helper, "POST",
            ScanImagesHelper.getServiceUrl() + "/jobs", "application/json", body);
        result.statusCode = response.statusCode;
      } catch (IOException e) {
        result.error = e.getClass().getSimpleName();
      }
      ScanImagesHelper.postToMainThread(helper, result);
      return;
    }
    // When error is set the request threw, so statusCode is still 0 and is not read.
    if (error != null) {
      helper.failScan(error);
    } else if (statusCode == 426) {
      Log.w("ScanImagesHelper", "The scanning service no longer serves service version 1");
      helper.finishScan(AppSettings.appContext.getString(R.string.scan_service_changed));
    } else if (statusCode >= 200 && statusCode < 300) {
      // Any 2xx code counts as accepted, so 200 and 202 both go on to jobId.
      helper.runForJob(jobId);
    } else {
      helper.failScan(String.valueOf(statusCode));
    }
  }
}
