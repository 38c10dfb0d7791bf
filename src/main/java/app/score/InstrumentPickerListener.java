/*
 * Opens a CardPopupMenu for one of three MidiTrackDialog pickers, selected by kind: GM instruments
 * grouped by family, programs with bank sounds and downloadable samples, or a tom count from 1 to
 * 6. Each branch hides the keyboard first, numbers the items with ids that its click listener
 * decodes, and marks the current choice as checked. Selections go to MenuItemClickListener2 code 9
 * for instruments, or to MenuItemClickListener code 0 for sounds and code 1 for toms.
 */
package app.score;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.loops.PackInfo;
import app.model.Instrument;
import app.model.InstrumentTables;
import music.Localization;
import app.model.KitPreset;

/** Click listener for the pickers of {@link MidiTrackDialog}: GM instrument (0),
 * sound bank (1) and drum tom count (else). Each opens a {@link CardPopupMenu}.
 */
public final class InstrumentPickerListener implements View.OnClickListener {

	/**
	 * 0 opens the instrument menu, 1 the sound menu, and any other value the tom menu.
	 */
	public final int kind;
	public final MidiTrackDialog owner;

	public InstrumentPickerListener(MidiTrackDialog owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onClick(View b) {
		switch (kind) {
			// Groups are numbered from 1 and ids run on across groups, so if the first group adds
			// 8 instruments, the second group's first item gets id 9; items.get(id - 1) therefore
			// gives the chosen instrument.
			case 0 /* GM instrument */: {
				MidiTrackDialog d = owner;
				d.hideKeyboard();
				Context c = d.context;
				CardPopupMenu m = new CardPopupMenu(c, d.instrumentButton);
				m.title = c.getString(R.string.midi_track_instrument);
				ArrayList items = new ArrayList<>();
				int checked = -1;
				for (int gi = 0; gi < MidiTrackDialog.instrumentGroups.length; gi++) {
					int group = gi + 1;
					m.setGroupTitle(group, InstrumentTables.FAMILY_NAMES[gi]);
					for (Instrument inst : MidiTrackDialog.instrumentGroups[gi]) {
						// The drum entry is left out when the dialog's selectedPosition is 0.
						if (d.selectedPosition == 0 && inst == Instrument.DRUM) {
							continue;
						}
						int id = items.size() + 1;
						m.menu.getMenu().add(group, id, 0, InstrumentTables.getShortName(inst));
						// Only the first item that matches trackType is checked.
						if (inst == d.trackType && checked < 0) {
							checked = id;
						}
						items.add(inst);
					}
				}
				// checked stays -1 when trackType was not added, and then no item is checked.
				if (checked > 0) {
					m.addCheckedIds(checked);
				}
				m.itemClickListener = new app.ui4.MenuItemClickListener2(9, d, items);
				m.show();
				break;
			}
			case 1 /* sound bank */: {
				MidiTrackDialog d = owner;
				d.hideKeyboard();
				Context c = d.context;
				if (c != null) {
					// Localization.lookupStringResource below uses this context for the bank
					// titles.
					Localization.appContext = c;
				}
				// The view is refreshed before findSound and the lists are read for the menu.
				d.refreshView();
				CardPopupMenu m = new CardPopupMenu(c, d.soundButton);
				m.title = c.getString(R.string.staff_sound);
				KitPreset selected = d.findSound();
				// A bank sound is checked by id 1000 + its index. Otherwise a program is checked
				// by its index + 1; if instrumentIndex is not listed, indexOf gives -1, which is
				// clamped so that id 1 is checked.
				int checked = selected != null ? (d.soundEntries.indexOf(selected) + 1000)
				                               : Math.max(0, d.programList.indexOf(d.instrumentIndex)) + 1;
				for (int i = 0; i < d.programList.size(); i++) {
					m.menu.getMenu().add(0, i + 1, i,
					           InstrumentTables.getKitName((Integer) d.programList.get(i), d.trackType));
				}
				// The GM programs in group 0 get a title only when bank or sample groups follow
				// them.
				if (!d.soundEntries.isEmpty() || !d.sampleEntries.isEmpty()) {
					m.setGroupTitle(0, c.getString(R.string.sounds_bank_gm));
				}
				// Ids from 1000 are bank sounds, ids from 2000 downloadable samples
				List<String> banks = Arrays.asList("sc-synth", "sc-acoustic");
				for (int i = 0; i < d.soundEntries.size(); i++) {
					KitPreset w = (KitPreset) d.soundEntries.get(i);
					// "sc-synth" maps to group 1 and "sc-acoustic" to group 2; any other bank
					// gives -1 + 1 = 0 and shares the GM group.
					int group = banks.indexOf(w.bank) + 1;
					// The order values continue after the programs, so bank sounds are listed
					// below them.
					m.menu.getMenu().add(group, i + 1000, d.programList.size() + i, w.displayName());
					String title = w.bank;
					// "sc-acoustic" looks up the acoustic title and every other bank the synth
					// title; the raw bank name stays when the lookup returns null.
					String localized = Localization.lookupStringResource("sc-acoustic".equals(title)
							? "sounds.bank.acoustic"
							: "sounds.bank.synth");
					if (localized != null) {
						title = localized;
					}
                    m.setGroupTitle(group, title);
				}
				for (int i = 0; i < d.sampleEntries.size(); i++) {
					PackInfo a = (PackInfo) d.sampleEntries.get(i);
					int group = banks.indexOf(a.id) + 1;
					// Sample ids start at 2000 and their order follows the programs and bank
					// sounds, and each label shows the download size formatted for the locale.
					m.menu.getMenu().add(group, i + 2000, d.programList.size() + d.soundEntries.size() + i,
							c.getString(R.string.sounds_bank_download, Formatter.formatShortFileSize(c, a.downloadSize)));
					String title = a.id;
					String localized = Localization.lookupStringResource(a.path);
					if (localized != null) {
						title = localized;
					}
					m.setGroupTitle(group, title);
				}
				m.addCheckedIds(checked);
				m.itemClickListener = new MenuItemClickListener(d, 0);
				m.show();
				break;
			}
			default /* drum toms */: {
				MidiTrackDialog d = owner;
				d.hideKeyboard();
				Context c = d.context;
				CardPopupMenu m = new CardPopupMenu(c, d.tomsButton);
				m.title = c.getString(R.string.drum_toms);
				// Ids 1 to 6 equal the tom count they stand for.
				for (int i = 1; i <= 6; i++) {
					m.menu.getMenu().add(0, i, 0, String.valueOf(i));
				}
				int tomCount = d.tomCount;
				// A count outside 1 to 5, such as 0, checks the item 6.
				m.addCheckedIds(tomCount >= 1 && tomCount <= 5 ? tomCount : 6);
				m.itemClickListener = new MenuItemClickListener(d, 1);
				m.show();
				break;
			}
		}
	}
}
