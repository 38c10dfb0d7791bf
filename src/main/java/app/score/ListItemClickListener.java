package app.score;

import android.view.View;
import android.widget.AdapterView;

import app.model.LoopInfo;

/** A tap on a loop row of the loop library selects and previews the loop. */
public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final LoopLibraryDialog dialog;

    public ListItemClickListener(LoopLibraryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = dialog.loopAdapter.getItem(position);
        if (item instanceof LoopInfo) {
            new LoopClickListener(dialog.loopAdapter, (LoopInfo) item, 0).onClick(view);
        }
    }
}
