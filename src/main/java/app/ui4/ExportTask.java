/*
 * Renders each entry of a stem export to its own file in a new temporary folder, then zips those
 * files into the given output stream. Each entry gets a new player made from the song, limited to
 * the entry's included and excluded tracks and given a progress listener. That player is stored in
 * the exporter's player field while it renders, so a cancel can stop it. Cancel or any failure
 * ends the work with ok false. The temporary folder is always deleted, the stream is closed, and a
 * failed export's document is removed. Completion is posted to the UI thread.
 */
package app.ui4;

import android.app.AlertDialog;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.ProgressBar;

import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.export.AudioRenderer;
import app.export.ExportEntry;
import app.export.StemExporter;
import app.model.ActionCallback;
import app.render.RenderProgressListener;
import app.ui3.AppSettings;
import app.view.DelayedViewAction;

public final class ExportTask implements Runnable {
    public final ProgressBar progress; public final OutputStream output; public final Uri uri; public final StemExporter session;
    public final ExportActivity activity; public final AlertDialog dialog; public final Runnable onDone;
    public ExportTask(ExportActivity output_, StemExporter progress_, OutputStream longClickListener_, ProgressBar longClickListener_1, Uri playerView_, AlertDialog callbacksOutputSet_, Runnable notificationPrivacy) { activity = output_; session = progress_; output = longClickListener_; progress = longClickListener_1; uri = playerView_; dialog = callbacksOutputSet_; onDone = notificationPrivacy;
    }
    @Override public final void run() { final ExportActivity activity = this.activity; final StemExporter callbacksOutputSet = this.session; final OutputStream notificationPrivacy = this.output; final ProgressBar audioExport = progress; final Uri proj = this.uri; final AlertDialog queueActivity = this.dialog; final Runnable playerView = this.onDone;
		// Each run renders into its own stems-<random UUID> folder under files/temp, and the temp
		// folder is created when missing. The reverb setting is read once and used for every stem.
		boolean ok = false; final File tempDir = new File(AppSettings.appContext.getFilesDir().getPath() + "/temp"); if (!tempDir.exists()) tempDir.mkdir(); final int reverb = AppSettings.reverbSetting; final ActionCallback callback = new ActionCallback(8, activity, audioExport); File callbacksOutputSet2 = new File(tempDir, "stems-" + UUID.randomUUID());
		try {
			// Nothing is rendered when there are no entries or the folder can't be made, so ok
			// stays false.
			if (!callbacksOutputSet.entries.isEmpty() && callbacksOutputSet2.mkdirs()) {
				boolean color = true;
				for (int j=0;j < callbacksOutputSet.entries.size();++j) {
					if (callbacksOutputSet.cancelled) { color = false; break; }
					ExportEntry callbacksOutputSet3 = callbacksOutputSet.entries.get(j);
					SongPlayer64 callbacksOutputSetSave = AudioRenderer.createPlayer(callbacksOutputSet.song);
					// A player that can't be created ends the loop as a failure.
					if (callbacksOutputSetSave == null) { color = false; break; }
					int callbacksOutputSetSave2 = j; Set callbacksSet = callbacksOutputSet3.includedTracks; Set callbacksSet2 = callbacksOutputSet3.excludedTracks;
					callbacksOutputSetSave.includedTracks = callbacksSet; callbacksOutputSetSave.excludedTracks = callbacksSet2;
					RenderProgressListener renderProgressListener = new RenderProgressListener(callbacksOutputSetSave2, callbacksOutputSet, callback); callbacksOutputSetSave.renderListener = renderProgressListener;
					callbacksOutputSet.player = callbacksOutputSetSave;
					// This second check catches a cancel that arrived before the player was
					// published, since the cancel path only stops a published player.
					if (callbacksOutputSet.cancelled) { color = false; break; }
					// The player is cleared right after rendering, so a later cancel doesn't reach
					// a finished player.
					boolean rendered = AudioRenderer.renderStem(callbacksOutputSetSave, new File(callbacksOutputSet2, callbacksOutputSet3.fileName), reverb); callbacksOutputSet.player = null;
					if (!rendered || callbacksOutputSet.cancelled) { color = false; break; }
}
				
				if (color) {
					// Pack the rendered stems into one zip archive
					boolean complete = true;
					// One 64 KiB buffer is reused for every file. Closing the zip stream at the
					// end of the try also closes the output stream.
					try (ZipOutputStream callbacksOutputSetSave = new ZipOutputStream(notificationPrivacy)) { byte[] b1 = new byte[65536];
						for (int index = 0, count = callbacksOutputSet.entries.size(); index < count; ++index) {
							ExportEntry callbacksOutputSet42 = callbacksOutputSet.entries.get(index);
							// A cancel partway through stops adding entries and leaves complete
							// false.
							if (callbacksOutputSet.cancelled) { complete = false; break; }
							callbacksOutputSetSave.putNextEntry(new ZipEntry(callbacksOutputSet42.fileName));
							File callbacksOutputSetSave3 = new File(callbacksOutputSet2, callbacksOutputSet42.fileName);
							try (InputStream fileInputStream = new FileInputStream(callbacksOutputSetSave3)) {
								// Copies the file until read returns -1, or 0.
								for (int read;(read = fileInputStream.read(b1))>0;)
										callbacksOutputSetSave.write(b1, 0, read);
							}
							callbacksOutputSetSave.closeEntry();
						}
					}
					if (complete) {
						// payload and extra are the activity and progress bar given to the
						// ActionCallback above.
						final ExportActivity exportActivity = (ExportActivity) callback.payload; final ProgressBar _pb = (ProgressBar) callback.extra;
						exportActivity.runOnUiThread(new DelayedViewAction(100, 4, _pb));
						ok = true;
					}
				}
}
}
		catch (IOException | RuntimeException e) { e.printStackTrace(); }
		finally { StemExporter.deleteRecursively(callbacksOutputSet2); try { notificationPrivacy.close(); } catch (IOException unused) { } }
		// A failed or cancelled export deletes the target document when a Uri was given, and any
		// error from the delete is ignored.
		if (!ok && proj != null) { try { DocumentsContract.deleteDocument(activity.getContentResolver(), proj); } catch (Exception unused) { } }
		// The completion task receives the result and the Uri, along with the dialog and the done
		// callback.
		activity.runOnUiThread(new ExportCompletionTask(activity, queueActivity, callbacksOutputSet, ok, proj, playerView)); }
}
