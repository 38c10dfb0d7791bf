package app.score;

import android.app.AlertDialog;
import android.content.Context;

import com.sc.scorecreator.R;

import java.util.Locale;

import layout.SectionSliderView;

/** A tapped section of the sections dialog offers renaming or deleting it. */
public final class SectionTapListener implements SectionSliderView.SectionListener {
    public final EditSectionsDialog dialog;

    public SectionTapListener(EditSectionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onSectionTapped(int index) {
        Context context = dialog.context;
        String[] items = {context.getString(R.string.section_rename_title),
                String.format(Locale.US, context.getString(R.string.section_delete_title), dialog.sectionLabels.get(index))};
        new AlertDialog.Builder(context).setItems(items, new SectionMenuListener(dialog, index)).show();
    }
}
