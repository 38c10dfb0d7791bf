/*
 * Inflates the chord suggestion panel into the given parent and connects its level labels and
 * help, cancel and done buttons to click listeners. The listeners for the simple and advanced
 * labels and the done button receive this object. A layout-change listener is registered on the
 * parent. setWidthDp sizes the panel from a dp width, clamped to the parent once it has been
 * measured. setLevel updates the segment highlight and the explanatory note for simple or advanced
 * suggestions.
 */
package app.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.dialog.ClickDispatcher;
import app.dialog.EditorCallbacks;
import app.ui3.LayoutChangeListener;
import app.util.ListUtils;
import app.view.FormViewUtils;
import com.sc.scorecreator.R;

public final class SuggestChordsDialog {
    public final TextView advancedLabel;
    public final TextView levelNoteLabel;
    public final View panel;
    public final Switch replaceSwitch;
    public final View root;
    public final TextView simpleLabel;
    public final Context context;
    public final View replaceRow;
    /**
     * The last width requested in dp, kept as given even when clamping gives a smaller pixel
     * width.
     */
    public int widthDp;
    public boolean premium;

    /** Suggestion level: {@code 0} = simple, {@code 1} = advanced. */
    public int level = 0;

    public SuggestChordsDialog(ViewGroup parent, EditorCallbacks callbacks) {
        context = parent.getContext();
        root = LayoutInflater.from(context).inflate(R.layout.dialog_suggest_chords, parent, false);
        panel = ListUtils.findSizedPanel(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, parent, root, R.id.svSuggestChordsDialog);
        simpleLabel = root.findViewById(R.id.lblSuggestSimple);
        advancedLabel = root.findViewById(R.id.lblSuggestAdvanced);
        levelNoteLabel = root.findViewById(R.id.lblSuggestLevelNote);
        replaceRow = root.findViewById(R.id.rowSuggestReplace);
        replaceSwitch = root.findViewById(R.id.swSuggestReplace);
        simpleLabel.setOnClickListener(new ClickDispatcher(this, 14));
        advancedLabel.setOnClickListener(new ChordSuggestClickListener(this, callbacks, 0));
        root.findViewById(R.id.btnSuggestChordsHelp).setOnClickListener(new SuggestChordsButtonListener(callbacks, 0));
        root.findViewById(R.id.btnCancelSuggestChords).setOnClickListener(new SuggestChordsButtonListener(callbacks, 1));
        root.findViewById(R.id.btnDoneSuggestChords).setOnClickListener(new ChordSuggestClickListener(this, callbacks, 1));
        parent.addOnLayoutChangeListener(new LayoutChangeListener(this, 21));
    }

    /**
     * Converts dp to pixels by display density; 360 dp at density 2 gives 720 px. The root must
     * already have a parent when this is called, since the parent's width is read.
     */
    public final void setWidthDp(int widthDp_) {
        widthDp = widthDp_;
        float density = context.getResources().getDisplayMetrics().density;
        int availablePx = ((View) root.getParent()).getWidth();
        int widthPx = Math.round((float) widthDp_ * density);
        // The parent's width is 0 before its first layout pass, so clamping is skipped then and
        // the unclamped pixel width is used.
        if (availablePx > 0) {
            widthPx = ListUtils.clampWidth(density, 32.0f, availablePx, widthPx);
        }
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        // Layout params are reapplied only when the width changes, because setLayoutParams
        // requests a new layout.
        if (lp.width != widthPx) {
            lp.width = widthPx;
            panel.setLayoutParams(lp);
        }
    }

    public final void setLevel(int newLevel) {
        // Any value other than 1 is shown as simple but is still stored as given.
        level = newLevel;
        boolean advanced = newLevel == 1;
        FormViewUtils.setSegmentSelected(advanced ? advancedLabel : simpleLabel, simpleLabel, advancedLabel);
        levelNoteLabel.setText(advanced ? R.string.suggest_chords_advanced_note
                : R.string.suggest_chords_simple_note);
    }
}
