package parcel;

import android.view.View;
import android.widget.AdapterView;

import com.sc.scorecreator.NewSongActivity;
import com.sc.scorecreator.SongInfoEditingActivity;

import music.Localization;

/**
 * Tempo text chooser of the new-song screen (mode 3) and of the song info screen (mode 4): the
 * picked tempo name goes into the tempo text field, its usual tempo into the tempo field, and the
 * chooser closes.
 */
public final class TempoTextClickListener implements AdapterView.OnItemClickListener {
    public final int mode;
    public final Object host;

    public TempoTextClickListener(Object host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
        case 3: {
            NewSongActivity activity = (NewSongActivity) host;
            activity.tempoTextEdit.setText(Localization.TEMPO_NAMES[position]);
            activity.tempoEdit.setText(String.valueOf(Localization.TEMPO_BPMS[position]));
            activity.tempoTextChooserLayout.setVisibility(View.GONE);
            break;
        }
        default: {
            SongInfoEditingActivity activity = (SongInfoEditingActivity) host;
            activity.txtTempoText.setText(Localization.TEMPO_NAMES[position]);
            activity.txtTempo.setText(String.valueOf(Localization.TEMPO_BPMS[position]));
            activity.loTempoTextChooser.setVisibility(View.GONE);
        }
        }
    }
}
