/*
 * Converts scanned page bitmaps into gray images with shadows whitened, uploads them to Firebase
 * Storage, and starts and tracks a scan job on a recognition service, with progress shown in
 * SongsFragment. Blocking work (awaitTask, sendRequest, saveScannedImages) runs on the single
 * worker thread of executor, while UI changes go through mainHandler. The flag stopped and the
 * fields activeUpload and activeConnection are shared between the two threads, so cancel() can
 * stop queued work and abort whatever upload or request is in flight. A pending scan is read from
 * SharedPreferences as JSON with "jobId" and "startDate". Entries older than a day are dropped,
 * and clearPendingScan removes the entry only when it belongs to this job.
 */
package app.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.billing.TaskRunnable;
import app.tasks.ScanRequestTask;
import app.score.SongsFragment;
import app.ui2.OverlayHolder;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.sc.scorecreator.R;

import notation.NotationUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads scanned pages to Firebase Storage and requests a scan job for them.
 */
public final class ScanImagesHelper {

  private static final String TAG = "ScanImagesHelper";

  private static final String PREFS_NAME = "ScanImagesHelper";
  private static final String PREF_PENDING_SCAN = "pendingScan";
  private static final String PREF_SERVICE_URL = "serviceUrl";
  /** A saved pending scan older than this is dropped. */
  private static final long SCAN_TIMEOUT_MS = 24 * 60 * 60 * 1_000L;

  public int progress;
  /**
   * Volatile because cancel() and finishScan() write it on the main thread while the worker reads
   * it between pages and in submitTask.
   */
  public volatile boolean stopped;
  public String jobId;
  public boolean requestSent;
  public String storagePath;
  public String statusText;
  /**
   * Set only while a request or upload is running, so cancel() on another thread can abort it;
   * null otherwise.
   */
  public volatile HttpURLConnection activeConnection;
  public volatile UploadTask activeUpload;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * One thread, so submitted tasks run one at a time in submission order.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public ScanHost host;

  public ScanImagesHelper(ScanHost host) {
    this.host = host;
  }

  /** Uploads the pages without their shadows and returns the names under which they are stored. */
  public static ArrayList<String> saveScannedImages(
          ScanImagesHelper helper,
          ArrayList<Bitmap> pages, String jobId) throws ScanException {
    // Runs before any storage access and may block on an anonymous sign-in.
    ensureAuthenticated();
    StorageReference inputDir = getStorageReference().child("input");
    ArrayList<String> fileNames = new ArrayList<>();
    for (Bitmap bitmap : pages) {
      // Checked before each page, so cancel() takes effect between pages with the message
      // "stopped".
      if (helper.stopped) {
        throw new ScanException("stopped");
      }
      GrayImage image;
      // removeShadows allocates many full-size arrays, so running out of memory is turned into a
      // ScanException "OutOfMemory" rather than escaping as an Error.
      try {
        image = GrayImage.fromBitmap(bitmap);
        if (image != null) {
          image = removeShadows(image);
        }
      } catch (OutOfMemoryError e) {
        throw new ScanException("OutOfMemory");
      }
      if (image == null) {
        continue;
      }
      // Numbering from the list size keeps names consecutive even when pages are skipped: if the
      // second of three pages gives null, the files are <job>_1.gssc and <job>_2.gssc.
      String name = jobId + "_" + (fileNames.size() + 1) + ".gssc";
      StorageReference file = inputDir.child(name);
      // A 16-byte little-endian header followed by the gray pixels.
      ByteBuffer intro = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
      intro.put(new byte[]{'G', 'S', 'S', 'C'});
      // Format number, width and height as 32-bit ints; with the four magic bytes they fill the
      // 16-byte header exactly.
      intro.putInt(1);
      intro.putInt(image.width);
      intro.putInt(image.height);
      // The header and the pixels are streamed one after the other without being joined into one
      // array.
      UploadTask upload = file.putStream(
          new SequenceInputStream(
              new ByteArrayInputStream(intro.array()),
              new ByteArrayInputStream(image.pixels)));
      // Published so cancel() can cancel it, and cleared in finally so a later cancel() does not
      // see a finished upload.
      helper.activeUpload = upload;
      try {
        awaitTask(upload);
      } finally {
        helper.activeUpload = null;
      }
      fileNames.add(name);
    }
    // Reached when the list was empty or every page converted to null.
    if (fileNames.isEmpty()) {
      throw new ScanException("no-images");
    }
    return fileNames;
  }

  public static void postToMainThread(ScanImagesHelper helper, Runnable runnable) {
    // Goes through mainHandler, so cancel() discards any of these runnables that have not run yet.
    helper.mainHandler.post(new TaskRunnable(6, helper, runnable));
  }

  /** Sends a request and keeps the connection in {@link #activeConnection} while it is open. */
  public static HttpResponse sendRequest(
          ScanImagesHelper helper,
          String method, String url, String contentType, byte[] body) throws IOException {
    HttpURLConnection connection;
    try {
      // Connect timeout 30 s, read timeout 60 s; the connection is published before any I/O so
      // cancel() can disconnect it from another thread.
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod(method);
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(60000);
      helper.activeConnection = connection;
    } catch (Throwable e) {
      // Opening failed, so nothing may be left for cancel() to disconnect.
      helper.activeConnection = null;
      throw e;
    }
    try {
      if (body != null) {
        // contentType is used only when there is a body; the fixed length sends it with a known
        // Content-Length.
        connection.setRequestProperty("Content-Type", contentType);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream output = connection.getOutputStream();
        output.write(body);
        output.close();
      }
      return readResponse(connection);
    } finally {
      // Disconnects and unpublishes on every path, including when readResponse throws.
      connection.disconnect();
      helper.activeConnection = null;
    }
  }

  /** Waits for a Firebase task on the calling thread and turns its failure into a {@link ScanException}. */
  public static Object awaitTask(Task task) throws ScanException {
    try {
      // Tasks.await blocks and refuses to run on the main thread, so callers must be on the
      // worker.
      return Tasks.await(task);
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      Log.w(TAG, "Firebase task failed", cause);
      // The message is the storage error code as text, the auth error code, or else the simple
      // class name of the cause.
      if (cause instanceof StorageException) {
        throw new ScanException(String.valueOf(((StorageException) cause).getErrorCode()));
      }
      if (!(cause instanceof FirebaseAuthException)) {
        throw new ScanException(cause != null ? cause.getClass().getSimpleName() : "ExecutionException");
      }
      throw new ScanException(((FirebaseAuthException) cause).getErrorCode());
    } catch (InterruptedException | CancellationException e) {
      throw new ScanException("stopped");
    }
  }

  /** The root of the storage bucket. */
  public static StorageReference getStorageReference() {
    return FirebaseStorage.getInstance().getReference();
  }

  /**
   * The address of the recognition service: the "serviceUrl" setting, by default a service on
   * this machine.
   */
  public static String getServiceUrl() {
    // The string resource is the fallback when no "serviceUrl" setting is saved.
    return AppSettings.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(PREF_SERVICE_URL, AppSettings.appContext.getString(R.string.scan_service_url));
  }

  /** The saved pending scan, or null when there is none or it is too old. */
  public static JSONObject loadPendingScan() {
    String json = AppSettings.appContext.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_PENDING_SCAN, null);
    if (json == null) {
      return null;
    }
    try {
      JSONObject data = new JSONObject(json);
      // A missing jobId, a missing startDate or unparsable JSON gives null but leaves the entry
      // saved; a non-numeric startDate throws JSONException and also gives null.
      if (data.optString("jobId").isEmpty()
              || !data.has("startDate")) {
        return null;
      }
      // Only an expired entry is deleted: one started 25 h ago gives 90,000,000 ms, above the
      // 86,400,000 ms limit.
      if (System.currentTimeMillis() - data.getLong("startDate") > SCAN_TIMEOUT_MS) {
        AppSettings.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove(PREF_PENDING_SCAN).apply();
        return null;
      }
      return data;
    } catch (JSONException e) {
      return null;
    }
  }

  /** Reads the response body, or the error body for status codes from 400 on, up to 1 MiB. */
  public static HttpResponse readResponse(HttpURLConnection connection) throws IOException {
    HttpResponse response = new HttpResponse(0, false);
    InputStream input;
    // The status code is stored while choosing the stream; the error stream can be null, which
    // leaves the body empty.
    if ((response.statusCode = connection.getResponseCode()) >= 400) {
      input = connection.getErrorStream();
    } else {
      input = connection.getInputStream();
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    if (input != null) {
      try {
        byte[] buffer = new byte[16384];
        while (true) {
          int read = input.read(buffer);
          if (read == -1) {
            break;
          }
          // Checked before writing: with 1,040,000 bytes held and a full 16,384-byte read, the
          // total 1,056,384 exceeds 1,048,576 and throws.
          if (output.size() + read > 1048576) {
            throw new IOException("The response is larger than " + 1048576 + " bytes");
          }
          output.write(buffer, 0, read);
        }
      } finally {
        input.close();
      }
    }
    // The body is never null, only empty.
    response.body = output.toByteArray();
    return response;
  }

  /**
   * Whitens the shadows of a scanned page. Dark pixels stay where they lie on thin strokes or on
   * connected areas with enough ink.
   */
  public static GrayImage removeShadows(GrayImage gray) {
    final long startDate = System.currentTimeMillis();
    final byte[] gray_pixels = gray.pixels;
    final int height = gray.height;
    final int width = gray.width;
    final int pixelCount = width * height;
    // A longer array is allowed; only the first width * height pixels are used.
    if (gray_pixels.length < pixelCount) {
      throw new IllegalArgumentException("gray.length < w*h");
    }
    // The sizes below are meant for pages with a long side of 3507 pixels.
    final double scale = (double) Math.max(width, height) / 3507;
    // For a 3507-pixel page the window is 15; for a 1000-pixel page scale is about 0.285, giving
    // round(4.28) = 4, raised to the minimum of 3 only below that.
    int windowSize = (int) Math.round(15.0 * scale);
    if (windowSize < 3) {
      windowSize = 3;
    }
    // An even window is rounded up to odd first: 15 gives radius 7, 4 becomes 5 and gives radius
    // 2.
    final int radius = (windowSize % 2 != 1 ? windowSize + 1 : windowSize) / 2;
    // The local maximum, first along the rows, then along the columns.
    final byte[] brightest_in_row = new byte[pixelCount];
    final byte[] brightest_inside = new byte[pixelCount];
    // Mode 4 falls to the default branch, which writes the brightest value within radius pixels of
    // each row position.
    IntStream.range(0, height).parallel().forEach(
        new ImageFilterTask(width, radius, gray_pixels, brightest_in_row, 4));
    IntStream.range(0, height).parallel().forEach(
        new BlurTask(radius, height, width, brightest_in_row, brightest_inside, 0));
    // Shrink to a long side of 644 pixels.
    double ratio = 644.0 / Math.max(width, height);
    // For a 2480x3507 page the ratio is about 0.1836, giving 455x644; each side is at least 1.
    int w2 = Math.max(1, (int) Math.round(width * ratio));
    int h2 = Math.max(1, (int) Math.round(ratio * height));
    final int smallCount = w2 * h2;
    final byte[] resized_image = new byte[smallCount];
    IntStream.range(0, h2).parallel().forEach(
        new ResizeTask(height, h2, w2, width, brightest_inside, resized_image));
    final byte[] over_grown = new byte[smallCount];
    IntStream.range(0, h2).parallel().forEach(
        new BlurTask(resized_image, h2, over_grown, w2, 60));
    // 5x5 box blur, rows first, then columns, with the edges clamped.
    final int[] horizontal = new int[smallCount];
    final byte[] shadow_map = new byte[smallCount];
    // Sums are kept as ints, since five bytes can reach 1275.
    for (int y = 0; y < h2; y++) {
      for (int x = 0; x < w2; x++) {
        int sum = 0;
        for (int t = -2; t <= 2; t++) {
          sum += over_grown[NotationUtils.clampIndex(x + t, w2 - 1) + y * w2] & 0xFF;
        }
        horizontal[y * w2 + x] = sum;
      }
    }
    for (int y = 0; y < h2; y++) {
      for (int x = 0; x < w2; x++) {
        int sum = 0;
        for (int t = -2; t <= 2; t++) {
          sum += horizontal[NotationUtils.clampIndex(y + t, h2 - 1) * w2 + x];
        }
        // Adding 12 rounds to nearest; the largest sum, 25 * 255 = 6375, gives 255, so the byte
        // cast never wraps.
        shadow_map[y * w2 + x] = (byte) ((12 + sum) / 25);
      }
    }
    // Scale the shadow map back to the size of the page.
    final byte[] resized_shadow_map = new byte[pixelCount];
    IntStream.range(0, height).parallel().forEach(
        new ShadowMapTask(h2, h2 / (double) height, width, w2, w2 / (double) width,
            shadow_map, resized_shadow_map));
    final byte[] shadow_removed = new byte[pixelCount];
    // With these constants the factor is 255 / 60 = 4.25.
    float factor = 255.0F / Math.max(60.0F, 1.0F);
    IntStream.range(0, height).parallel().forEach(
        new ThresholdTask(width, gray_pixels, resized_shadow_map, factor, shadow_removed));
    // Whiten a border around the page.
    int border = Math.min((int) Math.round(20.0 * scale), Math.min(width, height) / 2);
    // The border is 20 pixels at scale 1 and never more than half the short side; rows inside it
    // are fully whitened, other rows only at both ends.
    if (border > 0) {
      for (int y = 0; y < height; y++) {
        int offset = y * width;
        if (y >= border && y < height - border) {
          Arrays.fill(shadow_removed, offset, offset + border, (byte) 255);
          int end = offset + width;
          Arrays.fill(shadow_removed, end - border, end, (byte) 255);
        } else {
          Arrays.fill(shadow_removed, offset, offset + width, (byte) 255);
        }
      }
    }
    // At scale 1 these give minArea 46, maxGap 163, dilate 3, minInkPixels 11 and halfGap 81.
    final int minArea = (int) Math.round(46.0 * scale * scale);
    final int maxGap = (int) Math.round(163.0 * scale);
    final int dilate = Math.max(1, (int) Math.round(scale * 2.5));
    final int minInkPixels = Math.max(3, minArea / 4);
    final int halfGap = maxGap / 2;
    // Long horizontal runs of dark pixels, widened and joined with the rows above and below.
    final boolean[] dark = new boolean[pixelCount];
    for (int i = 0; i < pixelCount; i++) {
      dark[i] = (shadow_removed[i] & 0xFF) < 200;
    }
    final boolean[] runs = new boolean[pixelCount];
    final boolean[] widened_runs = new boolean[pixelCount];
    // Mode 0 marks the pixel halfGap to the left once 2 * halfGap + 1 consecutive pixels are dark,
    // so at scale 1 only runs of at least 163 pixels leave marks.
    IntStream.range(0, height).parallel().forEach(
        new ImageFilterTask(width, dark, halfGap, runs, 0));
    // Mode 1 widens by halfGap + 1: a dark run over 100..299 at scale 1 marks 181..218, which
    // widens back to 99..300.
    IntStream.range(0, height).parallel().forEach(
        new ImageFilterTask(width, runs, halfGap, widened_runs, 1));
    final boolean[] lines = new boolean[pixelCount];
    // Mode 2 takes the height as count and the width as span; lines is the output and widened_runs
    // the source.
    IntStream.range(0, height).parallel().forEach(
        new ImageFilterTask(height, width, lines, widened_runs, 2));
    final boolean[] ink = new boolean[pixelCount];
    // Ink uses a stricter threshold than the 200 used for runs.
    for (int i = 0; i < pixelCount; i++) {
      ink[i] = (shadow_removed[i] & 0xFF) < 110;
    }
    final boolean[] dilated_ink = NotationUtils.filterMask(ink, width, height, dilate);
    final boolean[] dilated_lines = NotationUtils.filterMask(lines, width, height, dilate);
    final boolean[] keep = new boolean[pixelCount];
    final boolean[] candidates = new boolean[pixelCount];
    for (int i = 0; i < pixelCount; i++) {
      // && binds first: a pixel is kept when it is below 240 and set in dilated_ink, or when it
      // lies on a line.
      boolean kept = (shadow_removed[i] & 0xFF) < 240 && dilated_ink[i] || lines[i];
      keep[i] = kept;
      // Pixels set in dilated_lines are left out, so areas touching lines are measured apart from
      // them.
      candidates[i] = kept && !dilated_lines[i];
    }
    // Label the 8-connected candidate areas and count the ink pixels of each.
    final int[] labels = new int[pixelCount];
    // A pixel is labelled when it is queued, so it enters the queue at most once and pixelCount
    // entries always suffice.
    final int[] queue = new int[pixelCount];
    // Label 0 means unlabelled and inkCounts[0] stays unused; reaching label 1024 doubles the
    // array to 2048.
    int[] inkCounts = new int[1024];
    int label = 0;
    for (int start = 0; start < pixelCount; start++) {
      if (candidates[start] && labels[start] == 0) {
        label++;
        if (label >= inkCounts.length) {
          inkCounts = Arrays.copyOf(inkCounts, inkCounts.length * 2);
        }
        queue[0] = start;
        labels[start] = label;
        int queueSize = 1;
        int inkCount = 0;
        // Breadth-first search: head follows queueSize, which grows as unlabelled candidate
        // neighbours are found.
        for (int head = 0; head < queueSize; head++) {
          int p = queue[head];
          // Only ink pixels inside this area count, not its whole size.
          if (ink[p]) {
            inkCount++;
          }
          int x = p % width;
          int y = p / width;
          for (int dy = -1; dy <= 1; dy++) {
            int ny = y + dy;
            if (ny >= 0 && ny < height) {
              for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx;
                if ((dx != 0 || dy != 0) && nx >= 0 && nx < width) {
                  int neighbour = ny * width + nx;
                  if (candidates[neighbour] && labels[neighbour] == 0) {
                    labels[neighbour] = label;
                    queue[queueSize] = neighbour;
                    queueSize++;
                  }
                }
              }
            }
          }
        }
        inkCounts[label] = inkCount;
      }
    }
    for (int i = 0; i < pixelCount; i++) {
      // A pixel stays dark only when it is kept and set in dilated_lines, or when its area has at
      // least minInkPixels ink pixels; at scale 1 an area with 10 ink pixels is whitened.
      if ((!keep[i] || !dilated_lines[i]) && (!candidates[i] || inkCounts[labels[i]] < minInkPixels)) {
        shadow_removed[i] = (byte) 255;
      }
    }
    Log.d(TAG, "Removed the shadows of a " + width + "x" + height + " page in "
        + (System.currentTimeMillis() - startDate) + " ms");
    // The constructor takes width, pixels and height in that order.
    return new GrayImage(width, shadow_removed, height);
  }

  /** Makes sure that a user is signed in to Firebase. */
  public static void ensureAuthenticated() throws ScanException {
    FirebaseAuth auth;
    try {
      // getInstance throws IllegalStateException when Firebase has not been initialised, reported
      // as "no-firebase-config".
      auth = FirebaseAuth.getInstance();
    } catch (IllegalStateException e) {
      Log.e(TAG, "Firebase is not configured: app/google-services.json is missing", e);
      throw new ScanException("no-firebase-config");
    }
    if (auth.getCurrentUser() != null) {
      return;
    }
    // With no current user, an anonymous sign-in is awaited; its failure becomes a ScanException
    // through awaitTask.
    awaitTask(auth.signInAnonymously());
  }

  /** Forgets the saved pending scan when it belongs to this job. */
  public final void clearPendingScan() {
    // loadPendingScan may itself delete an expired entry; a pending scan of another job is left in
    // place.
    JSONObject pending = loadPendingScan();
    String jobId = this.jobId;
    if (jobId != null && pending != null && jobId.equals(pending.optString("jobId"))) {
      AppSettings.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
          .edit().remove(PREF_PENDING_SCAN).apply();
    }
  }

  public final void finishScan(String endMessage) {
    // Touches views, so it must run on the main thread.
    clearPendingScan();
    stopped = true;
    // shutdown lets tasks already queued run but refuses new ones; submitTask absorbs that
    // refusal.
    executor.shutdown();
    SongsFragment.currentJob = null;
    SongsFragment fragment = (SongsFragment) host.fragment;
    fragment.scanProgress = -1;
    fragment.scanningProgressButton.setVisibility(View.GONE);
    OverlayHolder.clearOverlay();
    SongsFragment page = (SongsFragment) host.fragment;
    // The dialog is shown only while the fragment is attached to an activity.
    if (page.getActivity() != null) {
      AdSignalUtils.showAlertDialog(page.getActivity(), endMessage, null);
    }
  }

  public final void runForJob(String jobId) {
    if (stopped) {
      return;
    }
    submitTask(new JobPoller(this, jobId, 0));
  }

  /** Runs a task on the worker thread unless the scan has been stopped. */
  public final void submitTask(Runnable task) {
    // The flag and the caught rejection together cover a shutdown that happens between the check
    // and execute.
    if (!stopped) {
      try {
        executor.execute(task);
      } catch (RejectedExecutionException ignored) {
        // The executor has already been shut down.
      }
    }
  }

  public final void failScan(String message) {
    Log.w(TAG, "Scanning images failed: " + message);
    // The failure message is inserted into the string resource shown by finishScan.
    finishScan(AppSettings.appContext.getString(
            R.string.scan_scanning_images_failed, message));
  }

  /** Starts the scan job for the uploaded files. */
  public final void requestScan(
          int blur_level,
          String job_ID, ArrayList<String> images) {
    // Set before the body is built, so it stays true even when building fails.
    requestSent = true;
    byte[] dst;
    try {
      JSONObject data = new JSONObject();
      data.put("job_id", job_ID);
      data.put("blur_level", blur_level);
      data.put("file_names", new JSONArray(images));
      // The body is UTF-8 JSON with the job id, blur level, file names and service version 1.
      data.put("serviceVer", 1);
      dst = data.toString().getBytes(StandardCharsets.UTF_8);
    } catch (JSONException e) {
      failScan(e.getClass().getSimpleName());
      return;
    }
    submitTask(new ScanRequestTask(this, dst, job_ID, 2));
  }

  /** Stops the scan and aborts a running upload or request. */
  public final void cancel() {
    // The flag is set first so no new work is queued while the rest is torn down.
    stopped = true;
    clearPendingScan();
    // Drops every runnable still waiting from postToMainThread.
    mainHandler.removeCallbacksAndMessages(null);
    // Interrupts the worker, so a waiting awaitTask ends with "stopped".
    executor.shutdownNow();
    UploadTask upload = activeUpload;
    if (upload != null) {
      upload.cancel();
    }
    HttpURLConnection connection = activeConnection;
    if (connection != null) {
      // Disconnecting may block, so it does not happen on the calling thread.
      new Thread(new DisconnectTask(connection, 0)).start();
    }
  }

  public final void setProgress(int percent) {
    // An unchanged percentage does not update the views or the overlay state.
    if (percent == progress) {
      return;
    }
    progress = percent;
    SongsFragment fragment = (SongsFragment) host.fragment;
    fragment.scanProgress = percent;
    TextView status = fragment.scanningProgressButton;
    status.setText("... " + percent + "%");
    OverlayHolder.overlayState.setValue(fragment.scanProgress);
  }
}
