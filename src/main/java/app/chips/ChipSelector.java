package app.chips;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.score.InstrumentIconView;
import layout.AccompanimentTileRow;
import music.Localization;

/**
 * A row of toggle tiles, one per accompaniment part ("piano", "bass", ...); tapping a tile turns
 * it on or off and reports the change.
 */
public final class ChipSelector implements View.OnClickListener {
    public final AccompanimentTileRow row;
    public final Runnable onChange;
    public final ArrayList keys = new ArrayList();
    public final ArrayList<InstrumentIconView> tiles = new ArrayList<>();

    public ChipSelector(AccompanimentTileRow row, Runnable onChange) {
        this.row = row;
        this.onChange = onChange;
    }

    /** Shows one tile per key, on for the keys in selected. */
    public void setOptions(List options, List selected) {
        row.removeAllViews();
        keys.clear();
        tiles.clear();
        for (Object o : options) {
            String key = (String) o;
            String label = Localization.lookupStringResource("accompaniment.instrument." + key);
            InstrumentIconView tile = new InstrumentIconView(row.getContext(), label != null ? label : key, key);
            tile.setOn(selected != null && selected.contains(key));
            tile.setOnClickListener(this);
            keys.add(key);
            tiles.add(tile);
            row.addView(tile);
        }
    }

    /** The keys of the tiles that are on, in option order. */
    public ArrayList selectedKeys() {
        ArrayList result = new ArrayList();
        for (int i = 0; i < tiles.size(); i++) {
            if (tiles.get(i).selected) result.add(keys.get(i));
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        InstrumentIconView tile = (InstrumentIconView) view;
        tile.setOn(!tile.selected);
        if (onChange != null) onChange.run();
    }
}
