/*
 * Handles the spinners of the effects dialog, chosen by the id given at construction. Id 0 picks
 * the effect type for the slot at index, id 1 selects a band, and any other id sets the sync of a
 * type 3 effect. All three do nothing while owner.updating is true.
 */
package app.score;

import android.view.View;
import android.widget.AdapterView;

import java.util.Arrays;
import java.util.List;

import app.model.EffectInsert;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
	public final int index;
	public final int id;
	public final EffectsDialog lambdaReceiver;

	public SpinnerSelectionListener(EffectsDialog effectsDialog, int index, int id) {
		this.id = id;
		this.lambdaReceiver = effectsDialog;
		this.index = index;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View source, int position, long id) {switch (this.id) {
		case 0:
			EffectsDialog owner1 = this.lambdaReceiver;
			View host = owner1.rootView;
			if (!owner1.updating && owner1.getCurrentEffects() != null) {
				List effects = owner1.getCurrentEffects();
				EffectInsert options = null;
				// Any non-zero type must pass requireFullVersion; if it fails, SettingsUpdater is
				// posted and the list is left unchanged.
				if (position != 0 && !owner1.requireFullVersion(Arrays.asList(new EffectInsert[]{new EffectInsert(position)}))) {
					host.post(new SettingsUpdater(owner1, 0));
				} else {
					// Leaving this block early skips applyChanges: when the same type is picked
					// again, when position 0 is picked for an empty slot, or when three effects
					// are already present.
					update: {
						// Position 0 in a filled slot removes that effect; a new type replaces it.
						if (this.index < effects.size()) {
							if (position == 0) {
								effects.remove(this.index);
							} else {
								options = (EffectInsert)effects.get(this.index);
								if (options.type == position) {
									break update;
								}

								effects.set(this.index, new EffectInsert(position));
							}
						} else {
							// An index past the end is a new slot, and its effect is appended
							// after the existing ones.
							if (position == 0) {
								break update;
							}

							if (effects.size() >= 3) {
								break update;
							}

							effects.add(new EffectInsert(position));
						}

						owner1.applyChanges();
						host.post(new SettingsUpdater(owner1, 0));
					}
				}
			}

			return;
		case 1:
			EffectsDialog owner = this.lambdaReceiver;
			if (!owner.updating) {
				owner.selectBand(this.index, position);
			}

			return;
		default:
			EffectsDialog owner3 = this.lambdaReceiver;
			if (!owner3.updating) {
				List effects = owner3.getCurrentEffects();
				if (effects != null) {
					// Only acts when the slot holds a type 3 effect and its sync value differs.
					if (this.index < effects.size() && ((EffectInsert)effects.get(this.index)).type == 3) {
						EffectInsert effect = (EffectInsert)effects.get(this.index);
						if (effect.get("sync") != position) {
							effect.set(position, "sync");
							// A non-zero sync recomputes "time" in ms from the beat length; e.g.
							// tempo 120 gives 0.5 s, passed to getDelaySeconds. Tempo is floored
							// at 1 so the division never divides by zero.
							if (position != 0) {
								double seconds = 60.0D / Math.max(1, owner3.dialogCallback.activity.currentSong.tempo);
								effect.set((int)Math.round(effect.getDelaySeconds(seconds) * 1000.0D), "time");
							}

							owner3.refreshControls();
							owner3.applyChanges();
						}
					}
				}
			}

		}

	}

	@Override
	public final void onNothingSelected(AdapterView parent) {switch (id) {
		case 0:
		case 1:
		default:
	}
	}
}
