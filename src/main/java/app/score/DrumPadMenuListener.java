/*
 * Applies a drum pad menu choice at once by writing it to the drum pad SharedPreferences, so no
 * further call is needed. The mode fixed at construction picks the menu: 0 reads velocity choices,
 * and any other value reads layering and quantize choices. Item ids within each menu select the
 * stored value.
 */
package app.score;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;

/**
 * MenuItem click listener that applies drum pad velocity, layering and
 * quantize choices immediately by writing them to SharedPreferences.
 */
public final class DrumPadMenuListener implements MenuItem.OnMenuItemClickListener {

    public final int mode;
    public final Context context;

    public DrumPadMenuListener(Context c, int mode) {
        this.mode = mode;
        this.context = c;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (mode) {
            case 0: {
                SharedPreferences.Editor editor = DrumPadView.getPrefs(context).edit();
                int id = item.getItemId();
                if (id == 1 || id == 2) {
                    // Id 1 stores velocity mode 0 and id 2 stores mode 1. Ids 10 to 14 store mode
                    // 2 plus a fixed level from VELOCITY_LEVELS at id minus 10, so id 12 reads
                    // index 2.
                    editor.putInt("drumPads.velocityMode", id == 1 ? 0 : 1);
                } else if (id >= 10 && id < 15) {
                    editor.putInt("drumPads.velocityMode", 2);
                    editor.putInt("drumPads.fixedVelocity", DrumPadView.VELOCITY_LEVELS[id - 10]);
                }
                editor.apply();
                break;
            }
            default: {
                int id = item.getItemId();
                // Id 1 flips layerPasses, read with default true, so an unset value becomes false.
                // Id 10 stores quantize 0, and ids 11 to 15 read ROLL_RATES at id minus 11, so id
                // 15 reads index 4.
                if (id == 1) {
                    Context c = context;
                    DrumPadView.getPrefs(c).edit()
                            .putBoolean("drumPads.layerPasses",
                                    !DrumPadView.getPrefs(c).getBoolean("drumPads.layerPasses", true))
                            .apply();
                } else if (id >= 10 && id <= 15) {
                    DrumPadView.getPrefs(context).edit()
                            .putInt("drumPads.quantize",
                                    id == 10 ? 0 : DrumPadView.ROLL_RATES[id - 11])
                            .apply();
                }
                break;
            }
        }
        // Returns true for every id, so the click counts as handled even when no branch matched.
        return true;
    }
}
