package app.score;

import android.widget.SeekBar;
import android.widget.TextView;

import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.ArrayList;
import java.util.HashMap;

public final class SeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    public final AutomationDialog owner;
    public final int index;

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(android.widget.SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(android.widget.SeekBar seekBar) {
    }

    public SeekBarListener(AutomationDialog automationDialog, int index) {
        this.owner = automationDialog;
        this.index = index;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
        // Only changes made by the user are handled. Progress set from code is ignored.
        if (fromUser) {
            AutomationDialog automationDialog = this.owner;
            int rowId = this.index;
            java.util.ArrayList arrayList = automationDialog.valueLabels;
            HashMap hashMap = automationDialog.levelSeekCache;
            int levelKey;
            // Map the row id to its level key: staves from 1, MIDI tracks from 200, audio tracks from 1000
            if (rowId >= 0) {
                levelKey = rowId + 1;
            } else {
                // Example: a negative id that decodes as MIDI track 3 gets key 203. One that
                // decodes as audio track 3 gets key 1003. A staff index of 4 gets key 5.
                levelKey = AutomationDialog.midiTrackIndex(rowId);
                if (levelKey >= 0) {
                    levelKey += 200;
                } else {
                    levelKey = AutomationDialog.audioTrackIndex(rowId) + 1000;
                }
            }
            hashMap.put(levelKey, progress);
            // The value label is updated only if the lane is listed and has a matching label.
            int indexOf = automationDialog.rowIds.indexOf(rowId);
            if (indexOf >= 0 && indexOf < arrayList.size()) {
                ((android.widget.TextView) arrayList.get(indexOf)).setText(java.lang.String.valueOf(progress));
            }
            // While playing, the player gets a new copy of the map, so the change is heard right
            // away.
            if (automationDialog.playing) {
                SongPlayer64.userLevels = hashMap != null ? new java.util.HashMap(hashMap) : new java.util.HashMap();
            }
        }
    }
}
