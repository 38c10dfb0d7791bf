/*
 * Runs one of several track list actions, chosen by the mode given at construction, against its
 * TrackListView. Modes 0, 1 and 4 call straight into the view. Mode 2 opens a tempo entry dialog
 * for the selected audio clip. Mode 3 starts tempo detection for that clip on a new thread. The
 * remaining modes edit the selected clip with a RangeSetter whose mode depends on the clip kind.
 */
package app.score;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.sc.scorecreator.R;

import java.io.File;

import app.loops.SongFileUtils;
import app.model.AudioClip;
import app.ui4.DialogClickListener;

public final class DialogActionRunnable implements Runnable {

    public final int mode;
    public final TrackListView owner;

    public DialogActionRunnable(TrackListView trackListView, int mode) {
        this.mode = mode;
        this.owner = trackListView;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.updateMidiDevices();
                return;
            case 1:
                owner.relayout();
                return;
            case 2: {
                // Asks for the tempo of the selected clip
                float density = owner.density;
                AudioClip clip = owner.selectedAudioClip();
                if (clip != null) {
                    Context context = owner.getContext();
                    EditText tempoField = new EditText(context);
                    tempoField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    tempoField.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
                    tempoField.setGravity(Gravity.CENTER);
                    tempoField.setSingleLine(true);
                    double tempo = clip.tempo;
                    // The test !(tempo > 0) also catches 0, negative values and NaN; in those
                    // cases the field shows the tempo at the clip's position instead.
                    tempoField.setText(TrackListView.formatTempo(!(tempo > 0.0) ? owner.tempoAtClip(clip) : tempo));
                    // The cursor goes after the prefilled text, so typing appends to it.
                    tempoField.setSelection(tempoField.getText().length());
                    FrameLayout layout = new FrameLayout(context);
                    // The padding is 20 dp on the sides and 8 dp on top; at density 2 that is 40
                    // px and 16 px.
                    int horizontalPadding = Math.round(20.0f * density);
                    layout.setPadding(horizontalPadding, Math.round(density * 8.0f), horizontalPadding, 0);
                    layout.addView(tempoField);
                    // Cancel only closes the dialog; OK hands the field to DialogClickListener in
                    // mode 2, which reads the entered value.
                    new AlertDialog.Builder(context).setTitle(R.string.audio_clip_tempo_enter_title)
                            .setMessage(R.string.audio_clip_tempo_enter_message).setView(layout)
                            .setNegativeButton(R.string.question_cancel, null)
                            .setPositiveButton(R.string.question_ok, new DialogClickListener(owner, tempoField, 2)).show();
                }
                return;
            }
            case 3: {
                // Detects the tempo of the selected clip in the background
                AudioClip clip = owner.selectedAudioClip();
                if (clip != null) {
                    // The file, offset, length and current tempo are read here on the calling
                    // thread. The task gets plain values and does not read the clip later.
                    File file = SongFileUtils.getAudioFile(clip, owner.song);
                    long offset = clip.offset;
                    long length = clip.length;
                    int clipTempo = owner.tempoAtClip(clip);
                    // Detection runs on its own named thread, so the caller's thread is not
                    // blocked while the audio is analysed.
                    new Thread(new TempoDetectTask(owner, file, offset, length, clipTempo), "Detect tempo").start();
                }
                return;
            }
            case 4:
                owner.performClipAction();
                return;
            case 5: {
                // RangeSetter mode 1 is used for audio clips. Modes 0 (case 6) and 2 (default) are
                // used for MIDI clips.
                RangeSetter rangeSetter = new RangeSetter(1);
                owner.editSelectedAudioClip(rangeSetter);
                return;
            }
            case 6: {
                RangeSetter rangeSetter;
                rangeSetter = new RangeSetter(0);
                owner.editSelectedMidiClip(rangeSetter);
                return;
            }
            // Covers mode 7 and any other value not matched above.
            default: {
                RangeSetter rangeSetter = new RangeSetter(2);
                owner.editSelectedMidiClip(rangeSetter);
                return;
            }
        }
    }
}
