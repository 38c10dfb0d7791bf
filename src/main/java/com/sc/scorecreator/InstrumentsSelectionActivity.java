/*
 * Lets the user choose which tracks of the song being exported are included. onCreate reads the
 * score from ExportActivity.instance and inflates one row for each normal track, with a number, a
 * short instrument name and a switch. When a pending MeasureList already exists, switches start
 * checked only for tracks in it; otherwise all start checked. btnDonePressed maps the checked
 * switches back to tracks by index and stores them in that MeasureList, creating one if needed.
 * ExportActivity.instance must be non-null while this screen is open.
 */
package com.sc.scorecreator;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.model.InstrumentTables;
import app.model.Score;
import app.model.Staff;

import app.ui3.AdSignalUtils;
import app.ui4.LocalizedBaseActivity;
import app.compose.view.ComposeViewHelper;

import app.licensing.Licensing;
import shared.MeasureList;

import java.util.ArrayList;

public class InstrumentsSelectionActivity extends LocalizedBaseActivity {
    public LinearLayout trackContainer;
    /**
     * Holds one Switch per entry of trackSource.normalTracks(), at the same index; btnDonePressed
     * relies on that pairing.
     */
    public ArrayList trackSwitches;
    public Score trackSource;

    public void btnCancelPressed(View v) {
        finish();
    }

    public void btnDonePressed(View v) {
        // Non-premium users get an upgrade alert, and the pending selection is left unchanged.
        if (!Licensing.isPremium()) {
            AdSignalUtils.showAlertDialog(InstrumentsSelectionActivity.this, getString(R.string.upgrade_to_select_instrument_to_export), null);
            return;
        }
        ArrayList selectedTracks = new ArrayList();
        ArrayList sourceTracks = trackSource.normalTracks();
        // For three tracks with only the second switch on, selectedTracks ends up holding just
        // that second track.
        for (int i = 0; i < sourceTracks.size(); i++) {
            if (((Switch)trackSwitches.get(i)).isChecked()) {
                selectedTracks.add(sourceTracks.get(i));
            }
        }
        // At least one track must remain selected; otherwise an alert is shown and nothing is
        // stored.
        if (selectedTracks.isEmpty())
        {
            AdSignalUtils.showAlertDialog(InstrumentsSelectionActivity.this, getString(R.string.you_have_to_select_one_track), null);
            return;
        }

        // Reusing an existing MeasureList replaces only its tracks field.
        if (ExportActivity.instance.pendingMeasures != null) {
            MeasureList measureList = ExportActivity.instance.pendingMeasures;
            measureList.tracks = selectedTracks;
        }
        else {
            MeasureList measureList = new MeasureList();
            measureList.tracks = selectedTracks;
            ExportActivity.instance.pendingMeasures = measureList;
        }
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruments_selection);
        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));

        TextView lblTitle = findViewById(R.id.screenTitle);
        // Trailing whitespace, dots and ellipsis characters are stripped, so "Select
        // instruments..." becomes "Select instruments".
        lblTitle.setText(getString(R.string.select_instruments).replaceAll("[\\s.…]+$", ""));

        ComposeViewHelper.addLayoutChangeListener(findViewById(R.id.loForm), 640);

        trackSource = ExportActivity.instance.song;
        trackContainer = (LinearLayout) findViewById(R.id.loContainer);
        trackSwitches = new ArrayList();
        ArrayList sourceTracks = trackSource.normalTracks();
        for (int i = 0; i < sourceTracks.size(); i++) {
            Staff st = (Staff) sourceTracks.get(i);

            View trackView = getLayoutInflater().inflate(R.layout.list_item_instrument_switch, trackContainer, false);

            String instr = InstrumentTables.getShortName(st.instrument);
            TextView lblNumber = trackView.findViewById(R.id.lblNumber);
            lblNumber.setText(String.valueOf(i + 1));
            TextView lblName = trackView.findViewById(R.id.lblName);
            lblName.setText(instr);
            
            // Show separator only between items
            View separator = trackView.findViewById(R.id.separator);
            // The last row hides its separator; with three tracks, rows 0 and 1 show one and row 2
            // does not.
            separator.setVisibility(i < sourceTracks.size() - 1 ? View.VISIBLE : View.GONE);
            
            Switch sw = trackView.findViewById(R.id.swInstrument);
            // The instrument name doubles as the switch's accessibility description.
            sw.setContentDescription(instr);
            trackSwitches.add(sw);

            if (ExportActivity.instance.pendingMeasures != null) {
                MeasureList measureList = ExportActivity.instance.pendingMeasures;
                // A track starts checked only if indexOf finds it in the pending list, which
                // compares with equals.
                sw.setChecked(measureList.tracks.indexOf(st) != -1);
            }
            else {
                sw.setChecked(true);
            }
            trackContainer.addView(trackView);
        }
    }
}
