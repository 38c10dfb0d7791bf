/*
 * Records the tapped song as the current selection and opens it in the editor. The song name goes
 * to the activity and to AppSettings, with the folder fixed to the localized My Songs name, and
 * only then is SongEditingActivity started.
 */
package app.ui4;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.sc.scorecreator.MainActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.ui3.AppSettings;

/**
 * A tap on a song of MainActivity's list (songs of the My Songs folder) opens it in the editor.
 */
public final class SongListItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final int mode;

    public SongListItemClickListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast expects the adapter to hold song names as Strings; any other item type throws
        // ClassCastException here.
        activity.selectedSongName = (String) parent.getItemAtPosition(position);
        // Folder and song are both stored before startActivity, so the editor is launched only
        // after the selection is saved.
        AppSettings.setSelectedFolderName(AppSettings.appContext.getString(R.string.my_songs));
        AppSettings.setSelectedSongName(activity.selectedSongName);
        activity.startActivity(new Intent(activity, SongEditingActivity.class));
    }
}
