package app.score;

import android.view.View;

import com.sc.scorecreator.R;

import java.util.ArrayList;

import app.model.LoopCatalog;
import app.web.Timeline;

/**
 * The buttons of the loop library: 0 fill mode, 1 key, 2 cancel, 3 OK (puts the selected loop
 * into the song), 4 filter, 5 the track to place on.
 */
public final class LoopButtonListener implements View.OnClickListener {
    public final LoopLibraryDialog dialog;
    public final int action;

    public LoopButtonListener(LoopLibraryDialog dialog, int action) {
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        LoopLibraryDialog d = dialog;
        switch (action) {
            case 0:
                d.showMenu(view, null, d.fillModeNames, d.fillModeIndex, new IndexSelectedListener(d, 2));
                return;
            case 1:
                d.showMenu(view, null, d.keyNames, d.keyIndex, new IndexSelectedListener(d, 1));
                return;
            case 2:
                d.dismiss();
                return;
            case 3:
                place(d);
                return;
            case 4: {
                d.hideKeyboard();
                CardPopupMenu card = new CardPopupMenu(d.context, view);
                int[] ids = {1, 2, 3, 7, 8, 9, 10, 6};
                int[] labels = {R.string.loops_filter_all, R.string.loops_filter_recent, R.string.loops_filter_favourites,
                        R.string.loops_filter_audio, R.string.loops_filter_downloaded, R.string.loops_filter_kits,
                        R.string.loops_filter_templates, R.string.loops_filter_styles};
                int[] modes = {0, 1, 2, 3, 4, 5, 6, 12};
                for (int n = 0; n < ids.length; n++) {
                    card.menu.getMenu().add(0, ids[n], n, labels[n]);
                    if (modes[n] == d.filterMode) card.addCheckedIds(ids[n]);
                }
                card.itemClickListener = new app.ui4.MenuItemClickListener(d, 2);
                LoopLibraryDialog.placeMenuAbove(card, view);
                card.show();
                return;
            }
            default:
                d.showMenu(view, null, d.placeTrackNames, d.placeIndex, new IndexSelectedListener(d, 0));
        }
    }

    /**
     * Audio loops are decoded and placed in the background; MIDI loops become a clip on the chosen
     * track (or a new one), following the chords when the switch is on.
     */
    private static void place(LoopLibraryDialog d) {
        if (d.selectedLoop == null) {
            return;
        }
        TrackListView panel = d.host.host;
        int target = (Integer) d.placeTrackIds.get(Math.max(0, Math.min(d.placeTrackIds.size() - 1, d.placeIndex)));
        int fill = d.selectedFillMode();
        int key = d.selectedKeyOffset();
        d.stopPreview();
        if (d.selectedLoop.isAudio()) {
            new Thread(new AudioImportRunnable(panel, d.context, d.selectedLoop, d.project, target, fill, key,
                    d.startBar, d.endBar), "Loop import").start();
        } else {
            long[] range = LoopCatalog.findRange(d.selectedLoop, d.project, d.startBar, fill, d.endBar, new Timeline(d.project));
            if (range == null) {
                return;
            }
            panel.insertLoop(d.selectedLoop, target, range[0], range[1], key, d.followSwitch.isChecked());
        }
        d.dismiss();
    }
}
