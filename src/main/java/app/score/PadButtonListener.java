package app.score;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.sc.scorecreator.R;

import java.util.ArrayList;

import app.dialog.EditorCallbacks;
import app.notes.NoteUtils;
import app.ui4.MenuItemClickListener2;

/**
 * Drum pad buttons: 0 opens the repeat menu, 1 the velocity menu, 2 the take menu, 3 the pad menu,
 * and any other value shows the drum tutorial.
 */
public final class PadButtonListener implements android.view.View.OnClickListener {
    public final int action;
    public final DrumPadView owner;

    public PadButtonListener(DrumPadView drumPadView, int i) {
        this.action = i;
        this.owner = drumPadView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        switch (this.action) {
            case 0:
                DrumPadView drumPadView = this.owner;
                Context context = drumPadView.getContext();
                CardPopupMenu cardPopupMenu = new CardPopupMenu(context, view);
                cardPopupMenu.title = context.getString(R.string.drum_pads_repeat);
                int repeatSetting = DrumPadView.getRepeatSetting(context);
                // Item 10 ("off") stays checked when the stored setting matches no rate.
                int i4 = 10;
                // Entry 0 is "off", the others follow REPEAT_RATES
                for (int i5 = 0; i5 <= 6; i5++) {
                    int i6;
                    if (i5 == 0) {
                        i6 = 0;
                    } else {
                        // Reads REPEAT_RATES[0..5], so the array needs at least 6 entries. Item
                        // ids are 10 plus the position, e.g. REPEAT_RATES[2] gets id 13.
                        i6 = DrumPadView.REPEAT_RATES[i5 - 1];
                    }
                    cardPopupMenu.menu.getMenu().add(0, i5 + 10, 0, i6 == 0 ? context.getString(R.string.drum_pads_quantize_off) : NoteUtils.durationLabel(i6));
                    if (i6 == repeatSetting) {
                        i4 = i5 + 10;
                    }
                }
                cardPopupMenu.addCheckedIds(i4);
                cardPopupMenu.itemClickListener = new MenuItemClickListener2(5, drumPadView, context);
                cardPopupMenu.show();
                return;
            case 1:
                int[] iArr2 = DrumPadView.VELOCITY_LEVELS;
                Context context2 = this.owner.getContext();
                CardPopupMenu cardPopupMenu2 = new CardPopupMenu(context2, view);
                cardPopupMenu2.title = context2.getString(R.string.midi_track_velocity);
                SharedPreferences prefs = DrumPadView.getPrefs(context2);
                int i8 = prefs.getInt("drumPads.velocityMode", 0);
                // Any stored mode other than 1 or 2 is treated as 0.
                if (i8 != 1 && i8 != 2) {
                    i8 = 0;
                }
                int i9 = context2.getSharedPreferences("scorecreator", 0).getInt("drumPads.fixedVelocity", 100);
                // A fixed velocity outside 1..127 falls back to 100.
                if (i9 < 1 || i9 > 127) {
                    i9 = 100;
                }
                android.view.Menu menu = cardPopupMenu2.menu.getMenu();
                menu.add(0, 1, 0, R.string.drum_pads_velocity_position);
                android.view.Menu itemMenu = menu;
                itemMenu.add(0, 2, 0, R.string.drum_pads_velocity_finger);
                cardPopupMenu2.setGroupTitle(1, context2.getString(R.string.drum_pads_velocity_fixed));
                // Uses the first five VELOCITY_LEVELS as ids 10 to 14.
                for (int i10 = 0; i10 < 5; i10++) {
                    itemMenu.add(1, i10 + 10, 0, String.valueOf(iArr2[i10]));
                }
                // Mode 0 checks item 1 and mode 1 checks item 2. Mode 2 checks the fixed value
                // only if it equals one of the five levels; otherwise -1 leaves nothing checked.
                int i11 = i8 != 0 ? i8 == 1 ? 2 : -1 : 1;
                for (int i12 = 0; i12 < 5; i12++) {
                    if (i8 == 2 && i9 == iArr2[i12]) {
                        i11 = i12 + 10;
                    }
                }
                cardPopupMenu2.addCheckedIds(i11);
                cardPopupMenu2.itemClickListener = new DrumPadMenuListener(context2, 0);
                cardPopupMenu2.show();
                return;
            case 2:
                Context context3 = this.owner.getContext();
                CardPopupMenu cardPopupMenu3 = new CardPopupMenu(context3, view);
                cardPopupMenu3.title = context3.getString(R.string.audio_take);
                cardPopupMenu3.setGroupTitle(1, context3.getString(R.string.drum_pads_quantize));
                int i13 = context3.getSharedPreferences("scorecreator", 0).getInt("drumPads.quantize", 0);
                int[] iArr3 = DrumPadView.ROLL_RATES;
                // A stored value that is not one of the rates means "off"
                int i14 = 0;
                while (true) {
                    if (i14 >= 5) {
                        i13 = 0;
                        break;
                    }
                    if (iArr3[i14] == i13) {
                        break;
                    }
                    i14++;
                }
                ArrayList arrayList = new ArrayList();
                // Off plus ROLL_RATES[0..4] give ids 10 to 15. The rate checked is the stored
                // value after the check above.
                for (int i15 = 0; i15 <= 5; i15++) {
                    int i16;
                    if (i15 == 0) {
                        i16 = 0;
                    } else {
                        i16 = DrumPadView.ROLL_RATES[i15 - 1];
                    }
                    cardPopupMenu3.menu.getMenu().add(1, i15 + 10, 0, i16 == 0 ? context3.getString(R.string.drum_pads_quantize_off) : NoteUtils.durationLabel(i16));
                    if (i16 == i13) {
                        arrayList.add(Integer.valueOf(i15 + 10));
                    }
                }
                cardPopupMenu3.menu.getMenu().add(2, 1, 0, R.string.drum_pads_layer);
                // Layering counts as on when the setting has never been stored, and then adds id 1
                // to the checked items.
                if (context3.getSharedPreferences("scorecreator", 0).getBoolean("drumPads.layerPasses", true)) {
                    arrayList.add(Integer.valueOf(1));
                }
                int size = arrayList.size();
                int[] iArr4 = new int[size];
                // Several items can be checked at once, so the ids are passed as an int array.
                for (int i18 = 0; i18 < size; i18++) {
                    iArr4[i18] = ((Integer) arrayList.get(i18)).intValue();
                }
                cardPopupMenu3.addCheckedIds(iArr4);
                cardPopupMenu3.itemClickListener = new DrumPadMenuListener(context3, 1);
                cardPopupMenu3.show();
                return;
            case 3:
                this.owner.showMenu(view);
                return;
            default:
                DrumPadListener drumPadListener = this.owner.listener;
                if (drumPadListener != null) {
                    // The tutorial opens only when both listeners are present. The casts require
                    // the listener to be an EditorWrapper whose target is a TrackListView.
                    TrackPanelListener trackListListener = ((PadsListener) drumPadListener).panel.listener;
                    if (trackListListener != null) {
                        ((EditorCallbacks) trackListListener).showDrumTutorial();
                    }
                }
                return;
        }
    }
}
