package app.ui4;

import android.view.MenuItem;
import android.view.View;

import com.sc.scorecreator.NewSongActivity;
import com.sc.scorecreator.NotesEditingActivity;

import app.model.Marker;
import app.model.Ornament;
import app.model.PlayingTechnique;
import music.Localization;
import app.score.CardPopupMenu;

import java.util.HashMap;

/**
 * Kind 0 removes a section, kind 1 toggles a note option, and other kinds forward a popup menu
 * click.
 */
public final class ActionClickListener implements View.OnClickListener {
	public final int kind;
	public final Object host;
	public final Object item;

	public ActionClickListener(int kind, Object host, Object item) {
		this.kind = kind;
		this.host = host;
		this.item = item;
	}

	@Override
	public final void onClick(View view) {
		switch (kind) {
			case 0:
				{
					NewSongActivity activity = (NewSongActivity) host;
					if (activity.sections == null) {
						return;
					}
					activity.hideKeyboard();
					activity.sections.remove((Marker) item);
					activity.refreshSectionRows();
					// The pending flag is set before setSelection, so it is already true when the
					// spinner's selection listener runs.
					if (activity.songStructureSpinner.getSelectedItemPosition() != 9) {
						activity.structureChangePending = true;
						activity.songStructureSpinner.setSelection(9);
					}
				}
				break;
			case 1:
				{
					NotesEditingActivity activity = (NotesEditingActivity) host;
					HashMap m = activity.noteOptions;
					ChordEvent ce = (ChordEvent) item;
					int code = ce.value;
					String s = ce.type;
					// Picking an already selected roll turns the tremolo off and stores kind 0.
					if ("roll".equals(s)) {
						int mode = NotesEditingActivity.defaultMode;
						boolean off = activity.isOptionSelected(ce);
						activity.ornament = off ? Ornament.ORNAMENT_NONE : Ornament.TREMOLO;
						m.put("tremoloKind", off ? 0 : code);
						activity.applyNoteOptions();
					} else {
						if ("technique".equals(s)) {
							PlayingTechnique pt = PlayingTechnique.values()[code];
							activity.technique = (activity.technique == pt ? PlayingTechnique.TECHNIQUE_NONE : pt);
							activity.applyNoteOptions();
						} else {
							if ("harpPedal".equals(s)) {
								int sh;
								Integer v3 = (Integer) m.get("harpPedals");
								// A missing pedal state counts as 0, meaning unset.
								if (v3 == null) {
									sh = 0;
								}
								else {
									sh = v3;
								}
								int result;
								if (code < 0) {
									// A negative code clears set pedals, or resets unset ones to the key signature
									if (sh > 0) {
										result = 0;
									}
									else {
										result = Localization.getKeySignatureState(activity.keySignature);
									}
								}
								else {
									if (sh <= 0) {
										sh = Localization.getKeySignatureState(activity.keySignature);
									}
									// Cycles the pedal through its three positions
									int curDigit = Localization.digitAtPlace(sh, code);
									// For example, digit 0 becomes 1 and digit 2 wraps back to 0.
									int nextDigit = (curDigit + 1) % 3;
									result = Localization.encodeAccidentalState(sh, code, nextDigit);
								}
								m.put("harpPedals", result);
							} else {
								if ("span".equals(s)) {
									// Bits of the same group as the code are cleared before it is set
									int mask = 65024;
									// 65024 is bits 9 to 15 and 196608 is bits 16 and 17. A code
									// in neither group clears nothing.
									if ((code & 65024) == 0) {
										mask = 196608;
										if ((code & 196608) == 0)
											mask = 0;
									}
									// A code already set is cleared. For example, flags 0x200 with
									// code 0x400 give 0x400, because 0x200 is in the same group.
									activity.spanFlags = (activity.spanFlags & code) != 0 ? activity.spanFlags & ~code : activity.spanFlags & ~mask | code;
									activity.applyNoteOptions();
								} else {
									// Picking the same code twice resets the option to 0.
									Integer prev = (Integer) m.get(s);
									m.put(s, prev != null && prev == code ? 0 : code);
								}
							}
						}
					}

					int i0 = NotesEditingActivity.defaultMode;
					activity.refreshOptionViews();
				}
				break;
			default:
				{
					CardPopupMenu m = (CardPopupMenu) host;
					MenuItem.OnMenuItemClickListener listener = m.itemClickListener;
					if (listener != null) {
						listener.onMenuItemClick((MenuItem) item);
					}
					// The popup is dismissed even when no item listener is set.
					if (m.popupWindow != null) {
						m.popupWindow.dismiss();
					}
				}
				break;
		}
	}
}
