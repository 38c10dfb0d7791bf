/*
 * Builds the accompaniment sections dialog from a layout, wraps it in a scroll view and wires its
 * Cancel and Done buttons to the song preview controller. The container's layout changes are
 * reported to this dialog through a listener, and setWidthDp sizes the scroll wrapper. A requested
 * dp width is converted to pixels and passed through ListUtils.computeWidth once the parent has a
 * real width.
 */
package app.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sc.scorecreator.R;

import java.util.ArrayList;

import app.dialog.ClickDispatcher;
import app.model.SongSettings;
import app.ui3.LayoutChangeListener;
import app.util.ListUtils;
import app.ui4.ClickHandler;
import app.ui4.SongPreviewController;

/**
 * Controller for the accompaniment sections dialog: a list of section rows with Cancel and
 * Done buttons.
 */
public final class AccompanimentSectionsDialog {
    public final View root;
    public final View scrollView;
    public final LinearLayout rowsLayout;
    public final Context context;
    public int widthDp;

    public final ArrayList sectionRows = new ArrayList<>();

    public AccompanimentSectionsDialog(ViewGroup container, SongPreviewController songSettingsEditor) {
        context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        root = inflater.inflate(R.layout.dialog_accompaniment_sections, container, false);
        // The scroll wrapper, not root, is the view whose width setWidthDp changes.
        this.scrollView = ListUtils.wrapInScroll(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                container,
                this.root,
                R.id.svAccompanimentSectionsDialog);
        rowsLayout = root.findViewById(R.id.loAccompanimentSectionRows);

        // Cancel and Done both go to songSettingsEditor, through dispatcher objects built with
        // codes 4 and 2.
        root.findViewById(R.id.btnCancelAccompanimentSections)
                .setOnClickListener(new ClickDispatcher(songSettingsEditor, 4));
        root.findViewById(R.id.btnDoneAccompanimentSections)
                .setOnClickListener(new ClickHandler(2, this, songSettingsEditor));
        container.addOnLayoutChangeListener(new LayoutChangeListener(this, 4));
    }

    /**
     * Sets the popup width in dp, limited by the parent's width, and applies it to the scroll root.
     */
    public final void setWidthDp(int widthDp) {
        this.widthDp = widthDp;

        float density = context.getResources().getDisplayMetrics().density;
        // The width is 0 before the parent is laid out; the converted dp width is then used
        // without the computeWidth step.
        int width = ((View) this.root.getParent()).getWidth();
        int configuredWidthPx = Math.round(widthDp * density);
        if (width > 0) {
            configuredWidthPx = ListUtils.computeWidth(density, 32.0f, width, configuredWidthPx);
        }
        ViewGroup.LayoutParams layoutParams = this.scrollView.getLayoutParams();
        // setLayoutParams is called only when the width changes, so an unchanged width requests no
        // new layout.
        if (layoutParams.width != configuredWidthPx) {
            layoutParams.width = configuredWidthPx;
            this.scrollView.setLayoutParams(layoutParams);
        }
    }

	/**
	 * Index 0 is null and indexes 1 to 3 hold the first three SongSettings density names.
	 */
	public static final String[] SECTION_NAMES = new String[]{null, SongSettings.DENSITY_NAMES[0], SongSettings.DENSITY_NAMES[1], SongSettings.DENSITY_NAMES[2]};
}
