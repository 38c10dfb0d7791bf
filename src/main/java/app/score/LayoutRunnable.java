/*
 * Runs one of two tasks for a LoopLibraryDialog. Mode 0 sizes the dialog to its parent, capped by
 * screen class, and gives the loop list a height that fits its rows within the space left over.
 * Any other mode builds the styles filter menu from the dialog's kit names and opens it with the
 * current choice marked.
 */
package app.score;

import android.view.View;
import android.view.ViewGroup;

import music.Localization;

import com.sc.scorecreator.R;

import java.util.ArrayList;

public final class LayoutRunnable implements Runnable {
    public final int mode;

    public final LoopLibraryDialog loopLibraryDialog;

    public LayoutRunnable(LoopLibraryDialog loopLibraryDialog, int mode) {
        this.mode = mode;
        this.loopLibraryDialog = loopLibraryDialog;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                LoopLibraryDialog dialog = loopLibraryDialog;
                View loopList = dialog.loopList;
                View dialogLayout = dialog.dialogLayout;
                View parentView = dialog.parentView;

                int availableWidth = parentView.getWidth();
                int parentHeight = parentView.getHeight();
                // Nothing happens once the dialog is dismissed or while the parent has no size
                // yet.
                if (!dialog.dismissed && availableWidth > 0 && parentHeight > 0) {
                    dialog.lastHeight = parentHeight;

                    int smallestWidthDp = dialog.context.getResources().getConfiguration().smallestScreenWidthDp;
                    // The cap is 560 dp when the screen's smallest width is at least 600 dp, 440
                    // dp otherwise, and 24 dp narrower than the parent at most.
                    float maxWidthDp = smallestWidthDp >= 600 ? 560.0f : 440.0f;
                    int maxDialogWidth = dialog.dpToPx(maxWidthDp);
                    int desiredDialogWidth = Math.min(maxDialogWidth, availableWidth - dialog.dpToPx(24.0f));

                    // A parent shorter than 520 dp counts as compact and gets 12 dp of vertical
                    // margin instead of 32 dp.
                    boolean compactHeight = parentHeight < dialog.dpToPx(520.0f);
                    int dialogVerticalMargin = dialog.dpToPx(compactHeight ? 12.0f : 32.0f);

                    int measuredWidthSpec = View.MeasureSpec.makeMeasureSpec(desiredDialogWidth, View.MeasureSpec.EXACTLY);
                    int unspecifiedHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

                    ViewGroup.LayoutParams dialogParams = dialogLayout.getLayoutParams();
                    dialogParams.width = desiredDialogWidth;
                    dialogLayout.setLayoutParams(dialogParams);

                    ViewGroup.LayoutParams listParams = loopList.getLayoutParams();
                    // The list is set to height 0 before measuring, so the measured height is the
                    // rest of the dialog without the list.
                    listParams.height = 0;
                    loopList.setLayoutParams(listParams);

                    dialogLayout.measure(measuredWidthSpec, unspecifiedHeightSpec);
                    int neededDialogHeight = dialogLayout.getMeasuredHeight();
                    int rowHeightPx = dialog.dpToPx(54.0f);
                    // Each row is 54 dp, counting at least one row. At density 2, three loops and
                    // one pack give 4 × 108 = 432 px, plus a 60 px pack header.
                    int contentHeight = Math.max(1, dialog.filteredLoops.size() + dialog.filteredPacks.size()) * rowHeightPx;
                    int packHeaderHeight = dialog.filteredPacks.isEmpty() ? 0 : dialog.dpToPx(30.0f);
                    int desiredListHeight = contentHeight + packHeaderHeight;
                    int maxParentHeight = parentHeight - dialogVerticalMargin - neededDialogHeight;

                    boolean empty = dialog.filteredLoops.isEmpty() && dialog.filteredPacks.isEmpty();
                    if (empty) {
                        listParams.height = 0;
                    } else {
                        // The list keeps at least 2.5 rows (1.5 when compact), even if that
                        // exceeds the space left. At density 2, that is 270 px or 162 px.
                        float minRows = compactHeight ? 1.5f : 2.5f;
                        float minListHeight = rowHeightPx * minRows;
                        int boundedListHeight = Math.min(desiredListHeight, maxParentHeight);
                        listParams.height = Math.round(Math.max(minListHeight, (float) boundedListHeight));
                    }
                    loopList.setLayoutParams(listParams);
                    loopList.setVisibility(empty ? View.GONE : View.VISIBLE);
                }
                break;
            }
            default: {
                LoopLibraryDialog dialog = loopLibraryDialog;
                ArrayList groups = dialog.kitNames;
                ArrayList<String> labels = new ArrayList<>();
                int index = -1;
                for (int i = 0; i < groups.size(); i++) {
                    String name = (String) groups.get(i);
                    String localized = Localization.lookupStringResource("accompaniment.group." + name);
                    if (localized != null) {
                        name = localized;
                    }
                    labels.add(name);
                    // The current style is marked only when filterMode is 12; otherwise index
                    // stays -1 and nothing is marked.
                    if (dialog.filterMode == 12 && ((String) groups.get(i)).equals(dialog.filterValue)) {
                        index = i;
                    }
                }

                dialog.showMenu(dialog.filterButton, dialog.context.getString(R.string.loops_filter_styles), labels, index, new IndexSelectedListener(dialog, 3));
                break;
            }
        }
    }
}
