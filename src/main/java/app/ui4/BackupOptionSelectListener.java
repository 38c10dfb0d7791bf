package app.ui4;

import android.view.View;
import android.widget.AdapterView;

import com.sc.scorecreator.BackupActivity;

/**
 * Listens to the share / save-to-file choice of the backup screen. The choice is read when Done is
 * pressed, so a selection needs no action here.
 */
public final class BackupOptionSelectListener implements AdapterView.OnItemSelectedListener {
    public final BackupActivity activity;
    public final int kind;

    public BackupOptionSelectListener(BackupActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
