/*
 * Second step of a MIDI import: the user picks the smallest note length, then the file named in
 * AppSettings.importFileName is built into a score with ScoreBuilder2 and saved to the selected
 * folder. onCreate opens an InputStream on AppSettings.songUri and sets partialImport from the
 * license. btnDonePressed reads that stream, so it relies on onCreate's open having worked. The
 * stream is closed in Done's finally block and again in onDestroy. A song of the same name in the
 * folder needs confirmation through OptionImportConfirmListener.
 */
package com.sc.scorecreator;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.compat.TypedWrapper;

import app.model.Staff;
import app.model.Score;

import app.licensing.Licensing;

import app.support.DialogActionHandler;

import app.loops.SongLibrary;

import ha.ClipTimeMapper;

import app.ui3.ScoreBuilder2;
import app.ui3.AppSettings;
import app.ui3.AdSignalUtils;
import app.ui3.InterstitialAdManager;

import app.recording.RawNote;

import java.io.InputStream;
import java.util.ArrayList;

import app.ui4.OptionImportConfirmListener;

import app.ui4.LocalizedBaseActivity;

import app.compose.view.ComposeViewHelper;

public class SongImportingOptionActivity extends LocalizedBaseActivity {


    public Spinner smallestNoteSpinner;
    /**
     * True only for the full version. When false, a notice is shown and the score is cut to 20
     * measures per staff.
     */
    public boolean partialImport;
    public TextView messageLabel;
    /**
     * Indexed by spinner position, so the spinner entries must follow this order. Position 1, the
     * default, gives 1/4 beat, a sixteenth.
     */
    public static final float[] noteSizes = new float[]{1f / 2, 1f / 4, 1f / 8, 1f / 16};
    /**
     * Opened from AppSettings.songUri in onCreate and read by btnDonePressed.
     */
    public InputStream inputStream;



    // Keeps only the first 20 measures of every staff
    public static void trimMeasures(Score sc) {
        // For a staff of 25 bars, the bars at indices 20 to 24 are copied out and then removed.
        // The copy avoids changing the list through its own live subList view.
        for (Object item : sc.tracks) {
            Staff track = (Staff) item;
            if (track.bars.size() > 20) {
                ArrayList<Object> measuresToTrim = new ArrayList<Object>();
                measuresToTrim.addAll(track.bars.subList(20, track.bars.size()));
                track.bars.removeAll(measuresToTrim);
            }
        }
    }

    public void btnCancelPressed(View view) {
        this.finish();
    }

    public void btnDonePressed(View view) {

        RawNote note = new RawNote();
        // The selected spinner position picks the note length, so position 2, for example, gives
        // 1/8.
        note.noteLength = noteSizes[smallestNoteSpinner.getSelectedItemPosition()];

        try {

            SongLibrary library = SongLibrary.getInstance();
            String folderName = AppSettings.getSelectedFolderName();
            String fileName;
            // Drops the extension. .mid is four characters, and any other name is assumed to end
            // in the five-character .midi, so song.mid and song.midi both give song.
            if (AppSettings.importFileName.toLowerCase().endsWith(".mid"))
                fileName = AppSettings.importFileName.substring(0, AppSettings.importFileName.length() - 4);
            else
                fileName = AppSettings.importFileName.substring(0, AppSettings.importFileName.length() - 5);


            ScoreBuilder2 builder = new ScoreBuilder2(note);
            builder.readMidi(inputStream, fileName);
            Score sc = builder.score;

            // The notice for more than two normal tracks is only shown, and saving continues.
            if (!partialImport && sc.normalTracks().size() > 2){
                AdSignalUtils.showAlertDialog(this,
                        String.format(
                                getString(R.string.basic_user_limitation),
                                2), null);
            }


            if (!partialImport)
                trimMeasures(sc);


            // The clash check and the dialog text use the extension-free file name, not the name
            // inside the parsed score.
            if (library.songFileExists(fileName,
                    folderName)) {
                AlertDialog.Builder bd = new AlertDialog.Builder(
                        this);
                bd.setMessage(String.format(
                        getString(R.string.song_override),
                        fileName));
                bd.setCancelable(true);

                bd.setNegativeButton(
                        getString(R.string.question_cancel),
                        new DialogActionHandler(
                                this, 7));
                bd.setPositiveButton(
                        getString(R.string.question_ok),
                        new OptionImportConfirmListener(
                                this, library, sc,
                                folderName));

                AlertDialog d = bd.create();

                d.show();

            }
            else{
                library.saveSong(sc, folderName, false);
                library.reloadSongs();
                AdSignalUtils.showAlertDialog(this,
                        getString(R.string.import_success),
                        new TypedWrapper(this, 25));
            }
        }catch (Exception err){
            // Any failure, including one while building the score, ends in a single alert carrying
            // the exception message.
            AdSignalUtils.showAlertDialog(this, "Import song failed: " + err.getMessage()
                    ,  new ClipTimeMapper(this, 23));
        }finally {
            if (inputStream != null){
                try {
                    inputStream.close();
                    // songUri is cleared only when the close succeeds.
                    AppSettings.songUri = null;
                }catch (Exception err){}
            }
        }

    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_importing_option);
        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));

        smallestNoteSpinner = (Spinner) findViewById(R.id.cbSmallestNote);

        smallestNoteSpinner.setSelection(1);
        TextView lblSplittingPoint = (TextView) findViewById(R.id.lblSplittingPoint);
        SeekBar slSplittingPoint = (SeekBar) findViewById(R.id.slSplittingPoint);
        messageLabel = (TextView) findViewById(R.id.lblMsg);
        partialImport = Licensing.isFullVersion();
        if (!partialImport) {
            messageLabel.setText(String.format(
                    getString(R.string.only_measures_of_the_file_imported),
                    20));
            messageLabel.setVisibility(View.VISIBLE);
        }

        try {
            // If opening fails, inputStream stays null and the failure is shown to the user.
            inputStream = getContentResolver().openInputStream(AppSettings.songUri);
        }catch (Exception err){
            AdSignalUtils.showAlertDialog(this, "Import song failed: " + err.getMessage()
                    ,  new ClipTimeMapper(this, 23));
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the stream whether or not Done ran, and ignores any error from closing.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception err) {}
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();




        // Without the ad-free license an interstitial is tried, and load is called only when
        // showAd returns false.
        if (!Licensing.isAdFree())
        {
            if (!InterstitialAdManager.showAd())
            InterstitialAdManager.load(this);
        }

    }
}
