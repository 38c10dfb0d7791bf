/*
 * Handles clicks on the drum pad view's buttons by action code. Codes 0 to 2 build popup menus for
 * repeat rate, velocity and take settings from saved preferences and mark the current choices as
 * checked. Code 3 opens the view's own menu, and any other code asks the editor to show the drum
 * tutorial. Menu item ids carry the choices, with rate and fixed-velocity entries numbered from 10
 * up, and the listener attached to each menu handles the item picked.
 */
package app.score;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.sc.scorecreator.R;

import java.util.ArrayList;

import app.dialog.EditorCallbacks;
import app.notes.NoteUtils;
import app.ui4.MenuItemClickListener2;

public final class PadButtonListener implements android.view.View.OnClickListener {
    public final int action;
    public final DrumPadView owner;

    public PadButtonListener(DrumPadView drumPadView, int action) {
        this.action = action;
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
                // Starting on the off id means a saved value that matches no listed rate still
                // shows off as checked.
                int checkedRepeatId = 10;
                // Entry 0 is "off", the others follow REPEAT_RATES
                for (int position = 0; position <= 6; position++) {
                    int rate;
                    if (position == 0) {
                        rate = 0;
                    } else {
                        rate = DrumPadView.REPEAT_RATES[position - 1];
                    }
                    // The item id is the position plus 10, so position 3, which shows
                    // REPEAT_RATES[2], gets id 13; the loop reads REPEAT_RATES[0] through
                    // REPEAT_RATES[5].
                    cardPopupMenu.menu.getMenu().add(0, position + 10, 0, rate == 0 ? context.getString(R.string.drum_pads_quantize_off) : NoteUtils.durationLabel(rate));
                    if (rate == repeatSetting) {
                        checkedRepeatId = position + 10;
                    }
                }
                cardPopupMenu.addCheckedIds(checkedRepeatId);
                cardPopupMenu.itemClickListener = new MenuItemClickListener2(5, drumPadView, context);
                cardPopupMenu.show();
                return;
            case 1:
                int[] velocityLevels = DrumPadView.VELOCITY_LEVELS;
                Context context2 = this.owner.getContext();
                CardPopupMenu cardPopupMenu2 = new CardPopupMenu(context2, view);
                cardPopupMenu2.title = context2.getString(R.string.midi_track_velocity);
                SharedPreferences prefs = DrumPadView.getPrefs(context2);
                int velocityMode = prefs.getInt("drumPads.velocityMode", 0);
                // Only modes 1 and 2 are kept, and any other stored value falls back to mode 0.
                if (velocityMode != 1 && velocityMode != 2) {
                    velocityMode = 0;
                }
                int fixedVelocity = context2.getSharedPreferences("scorecreator", 0).getInt("drumPads.fixedVelocity", 100);
                // The fixed velocity must lie in the MIDI range 1 to 127, otherwise 100 is used.
                if (fixedVelocity < 1 || fixedVelocity > 127) {
                    fixedVelocity = 100;
                }
                android.view.Menu menu = cardPopupMenu2.menu.getMenu();
                // Ids 1 and 2 are the two dynamic modes in group 0, and the fixed levels follow in
                // group 1 with ids 10 to 14.
                menu.add(0, 1, 0, R.string.drum_pads_velocity_position);
                android.view.Menu itemMenu = menu;
                itemMenu.add(0, 2, 0, R.string.drum_pads_velocity_finger);
                cardPopupMenu2.setGroupTitle(1, context2.getString(R.string.drum_pads_velocity_fixed));
                for (int i = 0; i < 5; i++) {
                    itemMenu.add(1, i + 10, 0, String.valueOf(velocityLevels[i]));
                }
                // Mode 0 checks id 1 and mode 1 checks id 2; mode 2 starts at -1, and the loop
                // below checks the fixed level equal to the saved velocity, for example id 13 when
                // VELOCITY_LEVELS[3] matches, with -1 kept if none does.
                int checkedVelocityId = velocityMode != 0 ? velocityMode == 1 ? 2 : -1 : 1;
                for (int i = 0; i < 5; i++) {
                    if (velocityMode == 2 && fixedVelocity == velocityLevels[i]) {
                        checkedVelocityId = i + 10;
                    }
                }
                cardPopupMenu2.addCheckedIds(checkedVelocityId);
                cardPopupMenu2.itemClickListener = new DrumPadMenuListener(context2, 0);
                cardPopupMenu2.show();
                return;
            case 2:
                Context context3 = this.owner.getContext();
                CardPopupMenu cardPopupMenu3 = new CardPopupMenu(context3, view);
                cardPopupMenu3.title = context3.getString(R.string.audio_take);
                cardPopupMenu3.setGroupTitle(1, context3.getString(R.string.drum_pads_quantize));
                int quantize = context3.getSharedPreferences("scorecreator", 0).getInt("drumPads.quantize", 0);
                int[] rollRates = DrumPadView.ROLL_RATES;
                // A stored value that is not one of the rates means "off"
                int rateIndex = 0;
                while (true) {
                    if (rateIndex >= 5) {
                        quantize = 0;
                        break;
                    }
                    if (rollRates[rateIndex] == quantize) {
                        break;
                    }
                    rateIndex++;
                }
                ArrayList arrayList = new ArrayList();
                // The quantize entries go in group 1 under its title, and the id of the entry
                // matching the stored rate, from 10 for off to 15, is collected for checking.
                for (int position = 0; position <= 5; position++) {
                    int rate;
                    if (position == 0) {
                        rate = 0;
                    } else {
                        rate = DrumPadView.ROLL_RATES[position - 1];
                    }
                    cardPopupMenu3.menu.getMenu().add(1, position + 10, 0, rate == 0 ? context3.getString(R.string.drum_pads_quantize_off) : NoteUtils.durationLabel(rate));
                    if (rate == quantize) {
                        arrayList.add(Integer.valueOf(position + 10));
                    }
                }
                // The layer toggle is id 1 in group 2 and counts as checked when its preference
                // has never been saved.
                cardPopupMenu3.menu.getMenu().add(2, 1, 0, R.string.drum_pads_layer);
                if (context3.getSharedPreferences("scorecreator", 0).getBoolean("drumPads.layerPasses", true)) {
                    arrayList.add(Integer.valueOf(1));
                }
                // The ids are collected in a list and then copied into an int array because this
                // menu can check two items at once, a rate and the layer toggle.
                int size = arrayList.size();
                int[] checkedIds = new int[size];
                for (int i = 0; i < size; i++) {
                    checkedIds[i] = ((Integer) arrayList.get(i)).intValue();
                }
                cardPopupMenu3.addCheckedIds(checkedIds);
                cardPopupMenu3.itemClickListener = new DrumPadMenuListener(context3, 1);
                cardPopupMenu3.show();
                return;
            case 3:
                this.owner.showMenu(view);
                return;
            default:
                // The tutorial opens only if the pad view has a listener and that listener's panel
                // has one too; the casts require these to be a PadsListener and an
                // EditorCallbacks.
                DrumPadListener drumPadListener = this.owner.listener;
                if (drumPadListener != null) {
                    TrackPanelListener trackListListener = ((PadsListener) drumPadListener).panel.listener;
                    if (trackListListener != null) {
                        ((EditorCallbacks) trackListListener).showDrumTutorial();
                    }
                }
                return;
        }
    }
}
