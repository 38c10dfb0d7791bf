/*
 * Handles clicks on the harmony voice panel, and the kind code chooses the action. Kinds 0 to 3
 * set one of the panel's two boolean options, measures-all or same-staff, to false or true. Any
 * other kind opens a popup with one titled group per entry in groupVoices and one item per
 * instrument, and checks the items that match the current voice type. The map from item id to
 * instrument is passed to a MenuItemClickListener2 with code 8, so a picked id can be turned back
 * into its instrument.
 */
package app.score;

import android.view.View;

import app.model.Instrument;
import app.model.InstrumentTables;
import app.ui4.MenuItemClickListener2;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MenuClickListener implements View.OnClickListener {
    /**
     * 0 and 1 set measures-all to false and true, 2 and 3 set same-staff to false and true, and
     * any other value opens the instrument menu.
     */
    public final int kind;
    public final HarmonyVoicePanel panel;

    public MenuClickListener(HarmonyVoicePanel panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0: {
                HarmonyVoicePanel p = this.panel;
                p.setMeasuresAll(false);
                break;
            }
            case 1: {
                HarmonyVoicePanel p = this.panel;
                p.setMeasuresAll(true);
                break;
            }
            case 2: {
                HarmonyVoicePanel p = this.panel;
                p.setSameStaff(false);
                break;
            }
            case 3: {
                HarmonyVoicePanel p = this.panel;
                p.setSameStaff(true);
                break;
            }
            default: {
                HarmonyVoicePanel p = this.panel;
                List<List<Instrument>> groups = p.groupVoices;
                CardPopupMenu menu = new CardPopupMenu(p.context, v);
                menu.title = p.context.getString(R.string.harmony_voice_instrument);
                // Each instrument group becomes one menu group, with group ids starting at 1. Item ids
                // run from 1 across all groups, so vt maps every id back to its instrument.
                // Example: lists of 2 and 3 instruments give groups 1 and 2, with item ids 1–2 and
                // 3–5.
                HashMap<Integer, Instrument> vt = new HashMap<>();
                ArrayList checked = new ArrayList();
                int itemId = 1;
                int groupId;
                // groupIndex advances by taking groupId, which the loop body sets to groupIndex +
                // 1, so indexing stays 0-based while menu group ids stay 1-based.
                for (int groupIndex = 0; groupIndex < groups.size(); groupIndex = groupId) {
                    groupId = groupIndex + 1;
                    List<Instrument> instruments = groups.get(groupIndex);
                    for (Instrument t : instruments) {
                        android.view.Menu builder = menu.menu.getMenu();
                        builder.add(groupId, itemId, 0, InstrumentTables.getShortName(t));
                        vt.put(itemId, t);
                        // This compares by reference, so only the exact p.voiceType instance is
                        // checked; if that instance appears in several groups, each of its item
                        // ids is checked.
                        if (t == p.voiceType) {
                            checked.add(itemId);
                        }
                        itemId++;
                    }
                    // groupLabels is indexed in step with groupVoices and needs at least as many
                    // entries, or get throws.
                    menu.setGroupTitle(groupId, (CharSequence) p.groupLabels.get(groupIndex));
                }
                // Copies the boxed ids into an int array for addCheckedIds; the array is empty
                // when the current voice type is in no group.
                int[] ids = new int[checked.size()];
                int index = 0;
                while (index < ids.length) {
                    ids[index] = (int) checked.get(index);
                    index++;
                }
                menu.addCheckedIds(ids);
                menu.itemClickListener = new MenuItemClickListener2(8, p, vt);
                menu.show();
            }
        }
    }
}
