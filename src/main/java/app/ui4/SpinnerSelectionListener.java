package app.ui4;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.sc.scorecreator.NewSongActivity;
import com.sc.scorecreator.R;

import java.util.ArrayList;

import app.model.Marker;

/**
 * Spinners of the new-song screen: 0 the score content (empty, or a number of blank measures),
 * 1 the song structure (its sections fill the section editor), 2 the number of tracks (one
 * instrument row per track).
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final NewSongActivity activity;

    /**
     * Sections of each song structure, by its position in Localization.STRUCTURE_NAMES: pairs of
     * section name and number of measures. None (0) has no sections and custom (9) starts with
     * one default section.
     */
    public static final Object[][] STRUCTURE_SECTIONS = {
            {},
            {"Verse", 8, "Chorus", 8, "Verse", 8, "Chorus", 8},
            {"Verse", 8, "Chorus", 8, "Verse", 8, "Chorus", 8, "Bridge", 8, "Chorus", 8},
            {"Verse", 8, "Pre-chorus", 4, "Chorus", 8, "Verse", 8, "Pre-chorus", 4, "Chorus", 8},
            {"A", 8, "A", 8, "B", 8, "A", 8},
            {"Verse", 8, "Verse", 8, "Verse", 8},
            {"A", 8, "B", 8},
            {"A", 8, "B", 8, "A", 8},
            {"Chorus", 12, "Chorus", 12, "Chorus", 12},
            {}
    };

    public SpinnerSelectionListener(NewSongActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
            case 0: {
                // Position 0 makes an empty score; any other asks for a number of blank measures.
                int visibility = position == 0 ? View.GONE : View.VISIBLE;
                activity.numOfMeasuresLabel.setVisibility(visibility);
                activity.numOfMeasuresEdit.setVisibility(visibility);
                return;
            }
            case 1: {
                // A selection made from code (a section added or removed) keeps the sections.
                if (activity.structureChangePending) {
                    activity.structureChangePending = false;
                    return;
                }
                if (position == 0) {
                    activity.sections = null;
                } else {
                    ArrayList<Marker> sections = new ArrayList<>();
                    Object[] preset = STRUCTURE_SECTIONS[position];
                    for (int i = 0; i < preset.length; i += 2) {
                        sections.add(new Marker((String) preset[i], (Integer) preset[i + 1]));
                    }
                    if (sections.isEmpty()) {
                        sections.add(new Marker(String.format(activity.getString(R.string.section_default_name), 1), 8));
                    }
                    activity.sections = sections;
                }
                activity.refreshSectionRows();
                return;
            }
            default: {
                LinearLayout[] rows = {
                        activity.instrumentRow2, activity.instrumentRow3, activity.instrumentRow4, activity.instrumentRow5,
                        activity.instrumentRow6, activity.instrumentRow7, activity.instrumentRow8, activity.instrumentRow9,
                        activity.instrumentRow10, activity.instrumentRow11, activity.instrumentRow12, activity.instrumentRow13,
                        activity.instrumentRow14, activity.instrumentRow15, activity.instrumentRow16, activity.instrumentRow17,
                        activity.instrumentRow18, activity.instrumentRow19, activity.instrumentRow20, activity.instrumentRow21,
                        activity.instrumentRow22, activity.instrumentRow23, activity.instrumentRow24, activity.instrumentRow25,
                        activity.instrumentRow26, activity.instrumentRow27, activity.instrumentRow28, activity.instrumentRow29,
                        activity.instrumentRow30 };
                // Position p means p + 1 tracks: the first row is always shown.
                for (int i = 0; i < rows.length; i++) {
                    rows[i].setVisibility(i + 1 <= position ? View.VISIBLE : View.GONE);
                }
                activity.updateConcertPitchVisibility();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
