/*
 * Both the Cancel and Done branches end by hiding the dialog's root view and calling
 * refreshControls on the dialog callback, and the default branch does the same before its
 * callback. Which restore path Cancel takes depends on whether the dialog is editing a master
 * preset or an effects list.
 */
package app.score;

import android.view.View;

import app.model.EffectInsert;
import app.model.MasterPreset;
import app.model.Staff;
import app.ui4.EditorActionRunnable;
import app.ui4.SongEditingRefresher;

import java.util.ArrayList;

/**
 * Handles the effects dialog buttons. Id 0 (Cancel) puts back the effects saved when the dialog
 * opened, id 1 (Done) closes the dialog keeping the edits, and any other id closes it and then
 * runs the dialog's callback.
 */
public final class DialogActionListener implements View.OnClickListener {
	public final int id;
	public final EffectsDialog lambdaReceiver;

	public DialogActionListener(EffectsDialog effectsDialog, int id) {
		this.id = id;
		this.lambdaReceiver = effectsDialog;
	}

	@Override
	public final void onClick(View source) {switch (id) {
		case 0: {
			EffectsDialog owner = lambdaReceiver;
			View rootView = owner.rootView;
			SongEditingRefresher refresher = owner.dialogCallback;
			// With a master preset, Cancel copies the original preset back into it, and the editor
			// is refreshed only when hasChanges reports edits.
			if (owner.masterPreset != null) {
				if (owner.hasChanges()) {
					owner.masterPreset.copyFrom(owner.originalPreset);
					refresher.refreshEditor();
				}
				rootView.setVisibility(View.GONE);
				// Cancel always passes false here, while Done passes the result of hasChanges().
				refresher.refreshControls(false);
			} else {
				// Without a master preset, the saved effects are copied back into the reverb
				// source, and a second copy goes to the session staff so the two do not hold one
				// list.
				if (owner.hasChanges()) {
					ArrayList effects = EffectInsert.copyList(owner.savedEffects);
					MasterPreset preset = owner.masterPreset;
					if (preset != null) {
						preset.bands = effects;
					} else {
						owner.reverbSource.setList(effects);
						Staff staff = owner.session;
						if (staff != null) {
							staff.effects = EffectInsert.copyList(effects);
						}
					}
					// The saved count is restored on the reverb source and, when present, on the
					// staff as well.
					int level = owner.savedMasterPreset;
					owner.reverbSource.setCount(level);
					Staff staff = owner.session;
					if (staff != null) {
						staff.setCount(level);
					}
					refresher.refreshEditor();
				}
				rootView.setVisibility(View.GONE);
				refresher.refreshControls(false);
			}
			break;
		}

		case 1: {
			// hasChanges is read before the view is hidden so the refresh gets the edit state.
			boolean changed = lambdaReceiver.hasChanges();
			lambdaReceiver.rootView.setVisibility(View.GONE);
			lambdaReceiver.dialogCallback.refreshControls(changed);
			break;
		}
		// Same as Done, then the optional courseCallback runs after the dialog is closed.
		default: {
			boolean changed = lambdaReceiver.hasChanges();
			lambdaReceiver.rootView.setVisibility(View.GONE);
			lambdaReceiver.dialogCallback.refreshControls(changed);
			EditorActionRunnable cb = lambdaReceiver.courseCallback;
			if (cb != null) {
				cb.run();
			}
		}

	}

	}
}
