/*
 * Routes a switch toggle from the effects dialog to one effect insert, picked by index, with which
 * choosing the kind of change: 0 sets the insert's bypass flag, and any other value sets a pass
 * setting for the row's selected band. Both paths do nothing while the dialog's updating flag is
 * set, when it has no effects list, or when index is past the end of that list. Both then call the
 * dialog's applyChanges.
 */
package app.score;

import android.view.View;
import android.widget.CompoundButton;

import com.sc.scorecreator.R;

import app.model.EffectInsert;

/** Applies a switch change to one effect insert of the effects dialog. */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final EffectsDialog owner;
    public final int index;
    public final int which;

    public CheckedChangeListener(EffectsDialog effectsDialog, int n, int n2) {
        this.which = n2;
        this.owner = effectsDialog;
        this.index = n;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean bl) {
        switch (this.which) {
            default: {
                EffectsDialog effectsDialog = this.owner;
                if (effectsDialog.updating || effectsDialog.getCurrentEffects() == null || this.index >= effectsDialog.getCurrentEffects().size()) break;
                // The key comes from the band currently selected in this row; a null key drops the
                // change without touching the insert.
                String passKey = EffectInsert.getPassKey(effectsDialog.selectedBands[this.index]);
                if (passKey == null) break;
                ((EffectInsert)effectsDialog.getCurrentEffects().get((int)this.index)).set(bl ? 1 : 0, passKey);
                // Only this branch invalidates the row's curve view, so the curve is redrawn with
                // the new switch state.
                View view = effectsDialog.insertRows[this.index].findViewById(R.id.curveInsert);
                view.invalidate();
                effectsDialog.applyChanges();
                break;
            }
            // Bypass takes the switch state directly.
            case 0: {
                EffectsDialog effectsDialog = this.owner;
                if (effectsDialog.updating || effectsDialog.getCurrentEffects() == null || this.index >= effectsDialog.getCurrentEffects().size()) break;
                ((EffectInsert)effectsDialog.getCurrentEffects().get((int)this.index)).bypass = bl;
                effectsDialog.applyChanges();
            }
        }
    }
}
