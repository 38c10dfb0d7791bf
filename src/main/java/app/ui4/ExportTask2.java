/*
 * Renders the activity's song to a temporary audio file under the app's files directory, copies
 * that file into the supplied output stream, and then posts a MidiInitTask to the UI thread.
 * Export type 6 yields an M4A through an intermediate WAV, and every other type renders a WAV
 * directly. Render failures, including UnsatisfiedLinkError from native code, are caught and leave
 * rendered false, so the copy is skipped but the stream is still closed. The UI-thread task is
 * posted even after an exception reaches the outer catch.
 */
package app.ui4;

import android.app.AlertDialog;

import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.render.helper.SongPlayer64;

import app.export.AudioRenderer;
import app.model.Score;
import app.scan.MidiInitTask;
import app.ui3.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class ExportTask2 implements Runnable {
    public final ExportActivity activity;
    public final OutputStream output;
    public final AlertDialog dialog;
    public final boolean success;
    public final Runnable onDone;
    /** Whether the render wrote the file; MidiInitTask reports a failed one. */
    public boolean rendered;

    public ExportTask2(ExportActivity activity, OutputStream output, AlertDialog dialog, boolean success, Runnable onDone) {
        this.activity = activity;
        this.output = output;
        this.dialog = dialog;
        this.success = success;
        this.onDone = onDone;
    }

    @Override public final void run() {
        ExportActivity activity = this.activity;
        boolean written;
        try {
            // The temp folder sits directly under getFilesDir, so a single mkdir is enough to
            // create it.
            File tempDir = new File(AppSettings.appContext.getFilesDir().getPath() + "/temp");
            if (!tempDir.exists()) tempDir.mkdir();
            // The name is "abc" plus a random number from 0 to 999; for example, a random value of
            // 0.4237 gives 423 and so abc423.m4a for type 6 or abc423.wav otherwise.
            File outFile = new File(tempDir, "abc" + (int) (Math.random() * 1000.0) + (activity.exportType == 6 ? ".m4a" : ".wav"));

            // Type 6 is rendered to a temporary WAV first and then converted to the target file
            if (activity.exportType == 6) {
                Score song = activity.song;
                int reverb = AppSettings.reverbSetting;
                // The intermediate path appends .wav to the target, so abc423.m4a becomes
                // abc423.m4a.wav.
                File wav = new File(outFile.getPath() + ".wav");
                try {
                    boolean wavWritten = false;
                    try {
                        // A null player counts as a failed render rather than an error.
                        SongPlayer64 player = AudioRenderer.createPlayer(song);
                        if (player != null) {
                            wavWritten = AudioRenderer.renderWav(player, wav, reverb);
                        }
                    } catch (Exception | UnsatisfiedLinkError e) {
                        e.printStackTrace();
                    }
                    // Short-circuit evaluation means conversion is attempted only when the WAV was
                    // actually written.
                    if (wavWritten && AudioRenderer.convertToM4a(wav, outFile)) {
                        written = true;
                    } else {
                        written = false;
                    }
                } finally {
                    // Runs in finally, so the intermediate WAV is removed even if conversion
                    // throws.
                    wav.delete();
                }
            } else {
                Score song = activity.song;
                int reverb = AppSettings.reverbSetting;
                try {
                    SongPlayer64 player = AudioRenderer.createPlayer(song);
                    if (player != null) {
                        written = AudioRenderer.renderWav(player, outFile, reverb);
                    } else {
                        written = false;
                    }
                } catch (Exception | UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    written = false;
                }
            }

            // This is set before the copy because a failed copy later clears it again.
            rendered = written;
            OutputStream out = output;

            try {
                if (written) {
                    try (InputStream input = new FileInputStream(outFile)) {
                        // The file is copied in 1 MiB chunks, and read returns -1 at end of file.
                        byte[] buffer = new byte[1048576];
                        while (true) {
                            int n = input.read(buffer, 0, buffer.length);
                            if (n == -1) {
                                break;
                            }
                            out.write(buffer, 0, n);
                        }
                    }
                }
                // The temp file is deleted and the stream is closed whether or not anything was
                // written, so a failed render leaves an empty output.
                outFile.delete();
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                rendered = false;
                outFile.delete();
                // The stream is closed in its own try so that a close error is only logged and
                // cannot escape this handler.
                try {
                    out.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.runOnUiThread(new MidiInitTask(this, 28));
    }
}
