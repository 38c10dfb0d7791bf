/*
 * Applies an index picked from a loop-library menu to the dialog, with which naming the menu: 0
 * placement track, 1 key, 2 fill mode, and any other value the kit filter. Each branch looks up
 * the name at index n in the dialog's matching list, so n must be a valid position in that list.
 * The fill and key branches also refresh dependent state.
 */
package app.score;

import app.ui3.AppSettings;

/** Handles loop library menu selections. */
public final class IndexSelectedListener implements IndexCallback2 {
    public final LoopLibraryDialog owner;
    public final int which;

    public IndexSelectedListener(LoopLibraryDialog owner, int which) {
        this.which = which;
        this.owner = owner;
    }

    @Override
    public final void accept(int n) {
        switch (this.which) {
            case 2: {
                LoopLibraryDialog loopLibraryDialog = this.owner;
                loopLibraryDialog.fillModeIndex = n;
                loopLibraryDialog.fillButton.setText((CharSequence)loopLibraryDialog.fillModeNames.get(n));
                // The fill mode is saved to preferences unless the selected loop is one-shot. With
                // no loop selected, it is still saved.
                if (loopLibraryDialog.selectedLoop == null || !loopLibraryDialog.selectedLoop.isOneShot()) {
                    AppSettings.appContext.getSharedPreferences("scorecreator", 0).edit().putInt("loops.fill", loopLibraryDialog.selectedFillMode()).apply();
                }
                loopLibraryDialog.updateFollowRow();
                loopLibraryDialog.updatePlacementLabels();
                // Posted to the root view, so this LayoutRunnable runs on a later UI-thread pass,
                // after the follow row and labels above are updated.
                loopLibraryDialog.rootView.post(new LayoutRunnable(loopLibraryDialog, 0));
                break;
            }
            case 0: {
                LoopLibraryDialog loopLibraryDialog = this.owner;
                loopLibraryDialog.placeIndex = n;
                loopLibraryDialog.placeButton.setText((CharSequence)loopLibraryDialog.placeTrackNames.get(n));
                break;
            }
            case 1: {
                LoopLibraryDialog loopLibraryDialog = this.owner;
                loopLibraryDialog.keyIndex = n;
                loopLibraryDialog.keyButton.setText((CharSequence)loopLibraryDialog.keyNames.get(n));
                // A new key re-previews only when the selected loop is the one now being
                // previewed.
                if (loopLibraryDialog.selectedLoop == null || !loopLibraryDialog.selectedLoop.loopName.equals(loopLibraryDialog.previewingLoopId)) break;
                loopLibraryDialog.previewLoop(loopLibraryDialog.selectedLoop);
                break;
            }
            default: {
                LoopLibraryDialog loopLibraryDialog = this.owner;
                // Filter code 12 is set to the picked kit's name.
                loopLibraryDialog.setFilter(12, (String)loopLibraryDialog.kitNames.get(n));
            }
        }
    }
}
