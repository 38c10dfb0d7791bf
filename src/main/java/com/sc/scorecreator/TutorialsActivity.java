/*
 * Shows the tutorial index screen. onCreate inflates the layout, looks up the tutorial labels in
 * four groups (notes and chords, measures, songs, others), collects each group into a list, and
 * attaches one shared ClickTouchListener to every label in all four lists. onResume shows an
 * interstitial ad when the app is not licensed, and loads one if none could be shown. The Done
 * handler finishes the activity.
 */
package com.sc.scorecreator;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.compose.view.ComposeViewHelper;
import app.ui3.InterstitialAdManager;
import app.ui4.ClickTouchListener;
import app.ui4.LocalizedBaseActivity;

import app.licensing.Licensing;

import java.util.ArrayList;

public class TutorialsActivity extends LocalizedBaseActivity {

    /**
     * Seventeen label fields, one for each lblNotesChords view id from 1 to 17. They are filled in
     * onCreate and stay null until it runs.
     */
    public TextView notesChordLabel1, notesChordLabel2, notesChordLabel3, notesChordLabel4,
            notesChordLabel5, notesChordLabel6, notesChordLabel7, notesChordLabel8,
            notesChordLabel9, notesChordLabel10, notesChordLabel11, notesChordLabel12,
            notesChordLabel13, notesChordLabel14, notesChordLabel15, notesChordLabel16,
            notesChordLabel17;
    public TextView measureLabel1, measureLabel2, measureLabel3, measureLabel4;
    public TextView songLabel1, songLabel2, songLabel3, songLabel4, songLabel5;
    public TextView otherLabel1, otherLabel2;

    /**
     * Raw lists hold each group's TextView fields in id order. Elements are stored as Object, so
     * the loops in onCreate cast each one back to TextView.
     */
    public ArrayList notesChordLabels;
    public ArrayList measureLabels;
    public ArrayList songLabels;
    public ArrayList otherLabels;

    public void btnDonePressed(View v) {
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below; otherwise each lookup returns
        // null and the lists would store nulls.
        setContentView(R.layout.activity_tutorials);

        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));

        // Notes & Chords
        {
            notesChordLabel1 = (TextView) findViewById(R.id.lblNotesChords1);
            notesChordLabel2 = (TextView) findViewById(R.id.lblNotesChords2);
            notesChordLabel3 = (TextView) findViewById(R.id.lblNotesChords3);
            notesChordLabel4 = (TextView) findViewById(R.id.lblNotesChords4);
            notesChordLabel5 = (TextView) findViewById(R.id.lblNotesChords5);
            notesChordLabel6 = (TextView) findViewById(R.id.lblNotesChords6);
            notesChordLabel7 = (TextView) findViewById(R.id.lblNotesChords7);
            notesChordLabel8 = (TextView) findViewById(R.id.lblNotesChords8);
            notesChordLabel9 = (TextView) findViewById(R.id.lblNotesChords9);
            notesChordLabel10 = (TextView) findViewById(R.id.lblNotesChords10);
            notesChordLabel11 = (TextView) findViewById(R.id.lblNotesChords11);
            notesChordLabel12 = (TextView) findViewById(R.id.lblNotesChords12);
            notesChordLabel13 = (TextView) findViewById(R.id.lblNotesChords13);
            notesChordLabel14 = (TextView) findViewById(R.id.lblNotesChords14);
            notesChordLabel15 = (TextView) findViewById(R.id.lblNotesChords15);
            notesChordLabel16 = (TextView) findViewById(R.id.lblNotesChords16);
            notesChordLabel17 = (TextView) findViewById(R.id.lblNotesChords17);

            // Labels are added in id order, so list index i holds label i+1; for example, index 0
            // is lblNotesChords1.
            notesChordLabels = new ArrayList();
            notesChordLabels.add(notesChordLabel1);
            notesChordLabels.add(notesChordLabel2);
            notesChordLabels.add(notesChordLabel3);
            notesChordLabels.add(notesChordLabel4);
            notesChordLabels.add(notesChordLabel5);
            notesChordLabels.add(notesChordLabel6);
            notesChordLabels.add(notesChordLabel7);
            notesChordLabels.add(notesChordLabel8);
            notesChordLabels.add(notesChordLabel9);
            notesChordLabels.add(notesChordLabel10);
            notesChordLabels.add(notesChordLabel11);
            notesChordLabels.add(notesChordLabel12);
            notesChordLabels.add(notesChordLabel13);
            notesChordLabels.add(notesChordLabel14);
            notesChordLabels.add(notesChordLabel15);
            notesChordLabels.add(notesChordLabel16);
            notesChordLabels.add(notesChordLabel17);
        }

        // Measures
        {
            measureLabel1 = (TextView) findViewById(R.id.lblMeasures1);
            measureLabel2 = (TextView) findViewById(R.id.lblMeasures2);
            measureLabel3 = (TextView) findViewById(R.id.lblMeasures3);
            measureLabel4 = (TextView) findViewById(R.id.lblMeasures4);

            measureLabels = new ArrayList();
            measureLabels.add(measureLabel1);
            measureLabels.add(measureLabel2);
            measureLabels.add(measureLabel3);
            measureLabels.add(measureLabel4);
        }

        // Songs
        {
            songLabel1 = (TextView) findViewById(R.id.lblSong1);
            songLabel2 = (TextView) findViewById(R.id.lblSong2);
            songLabel3 = (TextView) findViewById(R.id.lblSong3);
            songLabel4 = (TextView) findViewById(R.id.lblSong4);
            songLabel5 = (TextView) findViewById(R.id.lblSong5);

            songLabels = new ArrayList();
            songLabels.add(songLabel1);
            songLabels.add(songLabel2);
            songLabels.add(songLabel3);
            songLabels.add(songLabel4);
            songLabels.add(songLabel5);
        }

        // Others
        {
            otherLabel1 = (TextView) findViewById(R.id.lblOthers1);
            otherLabel2 = (TextView) findViewById(R.id.lblOthers2);

            otherLabels = new ArrayList();
            otherLabels.add(otherLabel1);
            otherLabels.add(otherLabel2);
        }

        // A single listener instance serves all 28 labels (17 + 4 + 5 + 2), so any state it keeps
        // is shared across every group.
        ClickTouchListener clickTouchListener = new ClickTouchListener(this, 2);
        // findViewById returns null for an id that is not in the inflated layout, and
        // setOnTouchListener would then throw for that entry.
        for (Object o : notesChordLabels) {
            TextView textView = (TextView) o;
            textView.setOnTouchListener(clickTouchListener);
        }
        for (Object o : this.measureLabels) {
            TextView textView = (TextView) o;
            textView.setOnTouchListener(clickTouchListener);
        }
        for (Object o : this.songLabels) {
            TextView textView = (TextView) o;
            textView.setOnTouchListener(clickTouchListener);
        }
        for (Object o : this.otherLabels) {
            TextView textView = (TextView) o;
            textView.setOnTouchListener(clickTouchListener);
        }
    }

    @Override
    public final void onResume() {
        // The ad check runs on every resume, not just the first, so it repeats each time the user
        // comes back to this screen.
        super.onResume();

        // display interstitial ad
        if (!Licensing.isLicensed()) {
            // Only unlicensed users reach this. The do/while(false) body runs exactly once and
            // break acts as an early exit: if showAd reports success nothing more happens,
            // otherwise load is called with this activity. It behaves like an if/else with no
            // looping.
            do {
                if (InterstitialAdManager.showAd()) break;
                InterstitialAdManager.load(this);
            } while (false);
        }
    }
}
