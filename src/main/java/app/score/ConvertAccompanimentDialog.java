package app.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sc.scorecreator.R;

import app.chips.ChipSelector;
import app.ui3.LayoutChangeListener;
import app.ui4.ActivityFinishCallback;
import app.ui4.ClickHandler;
import app.util.ListUtils;
import layout.AccompanimentTileRow;

/**
 * Overlay dialog that turns accompaniment staves into ordinary staves: one chip per accompaniment
 * part, with Cancel and Convert. The song editor sets the chips each time it is shown;
 * ClickHandler kind 4 does the conversion.
 */
public final class ConvertAccompanimentDialog {
    public final Context context;
    public final View root;
    public final View panel;
    public final ChipSelector chips;
    public int widthDp;

    public ConvertAccompanimentDialog(ViewGroup container, ActivityFinishCallback callback) {
        context = container.getContext();
        root = LayoutInflater.from(context).inflate(R.layout.dialog_convert_accompaniment, container, false);
        panel = ListUtils.addAndFindView(-1, -1, container, root, R.id.loConvertAccompanimentDialog);
        root.setVisibility(View.GONE);
        chips = new ChipSelector((AccompanimentTileRow) root.findViewById(R.id.loConvertAccompanimentChips), null);
        chips.row.setColumns(6);
        root.findViewById(R.id.btnCancelConvertAccompaniment).setOnClickListener(v -> root.setVisibility(View.GONE));
        root.findViewById(R.id.btnOkConvertAccompaniment).setOnClickListener(new ClickHandler(4, this, callback));
        container.addOnLayoutChangeListener(new LayoutChangeListener(this, 8));
    }

    /** Sets the panel width in dp, fitted to the parent once the parent has a width. */
    public final void setWidthDp(int widthDp) {
        this.widthDp = widthDp;
        float density = context.getResources().getDisplayMetrics().density;
        int parentWidth = ((View) root.getParent()).getWidth();
        int width = Math.round(widthDp * density);
        if (parentWidth > 0) {
            width = ListUtils.clampWidth(density, 32.0f, parentWidth, width);
        }
        ViewGroup.LayoutParams layoutParams = panel.getLayoutParams();
        if (layoutParams.width != width) {
            layoutParams.width = width;
            panel.setLayoutParams(layoutParams);
        }
    }
}
