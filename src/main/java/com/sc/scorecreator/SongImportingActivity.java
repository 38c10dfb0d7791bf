/*
 * Imports a chosen song file into a folder of the song library. onActivityResult stores the picked
 * URI and display name, sets partialImport and fills the MusicXML and 20-measure notes.
 * btnNextPressed routes by extension: .sc, .xml and .musicxml are parsed here, .zip goes to an
 * ImportRunnable thread, .mid and .midi go to SongImportingOptionActivity through AppSettings, and
 * other names are tried against three readers. A parsed score whose name already exists in the
 * folder needs confirmation first. Otherwise it is saved, the library reloaded and a success alert
 * shown.
 */
package com.sc.scorecreator;

import static android.provider.OpenableColumns.DISPLAY_NAME;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.ActionDispatcher;

import app.model.Staff;
import app.model.Score;

import app.licensing.Licensing;

import app.support.DismissClickListener;

import app.loops.MusicXmlParser;
import app.loops.SongLibrary;
import app.loops.SongFileUtils;

import app.ui3.ScoreBuilder2;
import app.ui3.AppSettings;
import app.ui3.AdSignalUtils;
import app.ui3.InterstitialAdManager;

import app.recording.RawNote;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import app.handlers.CallbackAdapter;

import app.ui4.ImportRunnable;
import app.ui4.ImportConfirmListener;
import app.ui4.LocalizedBaseActivity;

import app.compat.TypedWrapper;

import app.compose.view.ComposeViewHelper;

public class SongImportingActivity extends LocalizedBaseActivity {

    public EditText songNameField;
    public Spinner folderSpinner;
    public Uri fileUri;
    public String fileName;
    public TextView guideLabel;
    public TextView messageLabel;
    /**
     * True when the whole file is imported: onActivityResult sets it for the full version or for
     * .sc and .zip names. When false, parsed scores are cut to 20 measures per staff.
     */
    public boolean partialImport;

    public static final int DEFAULT_VALUE = 0;

    public SongImportingActivity() {
        new Handler();
    }

    // Keeps only the first 20 measures of every staff
    public static void trimMeasures(Score sc) {
        // The tail from index 20 is copied into its own list first, because removing through the
        // live subList view while the backing list changes would fail. For a staff of 25 bars, the
        // five bars at indices 20 to 24 are collected and removed. A staff of 20 or fewer bars is
        // skipped.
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

    public void btnChooseFilePressed(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e1) {
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getContentIntent.setType("*/*");
            try {
                startActivityForResult(getContentIntent, 1);
            } catch (ActivityNotFoundException e2) {
                AdSignalUtils.showAlertDialog(this, getString(R.string.no_file_chooser_app),
                        null);
            }
        }
    }

    public void btnNextPressed(View view) {
        // Only a missing name is checked. onActivityResult resets fileName to null before each
        // lookup, so a failed lookup also stops here.
        if (fileName == null) {
            AdSignalUtils.showAlertDialog(this,
                    getString(R.string.have_to_choose_file_to_import), null);
            return;
        }

        SongLibrary library = SongLibrary.getInstance();

        // The spinner adapter in onCreate is built from this same getSongNames list, so the
        // selected position indexes the matching folder name. That name is also stored as the
        // selected folder.
        String folderName = (String) library.getSongNames().get(
                folderSpinner.getSelectedItemPosition());
        AppSettings.setSelectedFolderName(folderName);

        // Extension tests use the lowercased display name, so SONG.XML takes the same branch as
        // song.xml.
        if (fileName.toLowerCase().endsWith(".sc")
                || fileName.toLowerCase().endsWith(".xml")
                || fileName.toLowerCase().endsWith(".musicxml")) {
            InputStreamReader isr;
            BufferedReader bf;

            FileInputStream stream = null;
            InputStream raw = null;
            boolean success = false;

            try {
                raw = getContentResolver().openInputStream(fileUri);
                // The cast gives access to the file channel used for rewinding below. A content
                // stream of another type fails the cast, and the outer catch then reports the
                // import as failed.
                stream = (FileInputStream) raw;
                isr = new InputStreamReader(stream, "UTF-8");
                bf = new BufferedReader(isr);

                Score parsedScore = null;
                if (fileName.toLowerCase().endsWith(".sc")) {
                    try {
                        parsedScore = SongFileUtils.parseSong(bf);
                    } catch (Exception err) {
                        // Read the file again from its start with the other song reader
                        try {
                            // The first reader has already consumed bytes, so the file position is
                            // moved back to 0 and a fresh reader is built for the second song
                            // reader. If that also throws, parsedScore stays null.
                            stream.getChannel().position(0);

                            isr = new InputStreamReader(stream, "UTF-8");
                            bf = new BufferedReader(isr);


                            parsedScore = SongFileUtils.readSongEscapingAmpersands(bf);
                        } catch (Exception e) {
                            e.printStackTrace();
                            parsedScore = null;
                        }
                    }
                } else {
                    MusicXmlParser parser = new MusicXmlParser();

                    parsedScore = parser.parseScore(bf);
                }

                // A score counts only with at least one track. A null or empty result with no
                // exception still ends in the error alert below.
                success = parsedScore != null
                        && parsedScore.tracks != null
                        && parsedScore.tracks.size() > 0;

                if (success) {
                    if (!partialImport)
                        trimMeasures(parsedScore);
                    // Basic users whose score has more than two normal tracks get a notice with
                    // the limit 2 filled in, but the import still goes on.
                    if (!Licensing.isFullVersion() && parsedScore.normalTracks().size() > 2){
                        AdSignalUtils.showAlertDialog(this,
                                String.format(
                                getString(R.string.basic_user_limitation),
                                2), null);
                    }

                    parsedScore.upgradeFormat();

                    // A song of the same name in the folder is not written at once. Cancel
                    // dismisses the dialog, and OK hands the library, score and folder to
                    // ImportConfirmListener.
                    if (SongLibrary.songFileExists(parsedScore.name,
                            folderName)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                this);
                        builder.setMessage(String.format(
                                getString(R.string.song_override),
                                parsedScore.name));
                        builder.setCancelable(true);

                        builder.setNegativeButton(
                                getString(R.string.question_cancel),
                                new DismissClickListener(10));
                        builder.setPositiveButton(
                                getString(R.string.question_ok),
                                new ImportConfirmListener(this, library, parsedScore,
                                        folderName, 0));

                        AlertDialog dialog = builder.create();

                        dialog.show();
                    } else {
                        // With no name clash, the score is saved into the folder and the library
                        // reloaded before the success alert is shown.
                        library.saveSong(parsedScore, folderName, false);
                        library.reloadSongs();
                        AdSignalUtils
                                .showAlertDialog(this,
                                        getString(R.string.import_success),
                                        new ActionDispatcher((Object) this, 26));
                    }
                }

                // These closes run only on the normal path. The catch below closes raw, which is
                // the same object as stream.
                bf.close();
                stream.close();

            } catch (Exception e) {
                success = false;
                e.printStackTrace();
                try {
                    if (raw != null)
                        raw.close();
                } catch (Exception ignored) {
                }
            }

            if (!success) {

                AdSignalUtils.showAlertDialog(this,
                        getString(R.string.error_import_sc), new TypedWrapper(this, 24));

            }

        } else if (fileName.toLowerCase().endsWith(".zip")) {

            // The .zip import gets the activity, URI, chosen folder and a non-cancelable
            // processing dialog, and runs on its own thread. This method returns without waiting
            // for it.
            final SongImportingActivity activity = this;

            final AlertDialog dialog =
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.processing)
                            .setCancelable(false)
                            .show();


            Thread restoreThread = new Thread(new ImportRunnable(activity, fileUri, folderName, dialog, 0));

            restoreThread.start();

        } else if (fileName.toLowerCase().endsWith(".mid")
                || fileName.toLowerCase().endsWith(".midi")) {


            // MIDI needs a smallest-note choice first, so the name and URI are left in static
            // AppSettings fields. SongImportingOptionActivity reads them in its own onCreate and
            // btnDonePressed.
            AppSettings.importFileName = fileName;
            AppSettings.songUri = fileUri;
            startActivity(new Intent(this, SongImportingOptionActivity.class));
        } else {
            // Each attempt below opens a new stream from fileUri, because the previous reader has
            // consumed the last one. Any exception, or a score with no tracks or no measures,
            // moves on to the next reader.
            Score parsedScore = null;
            InputStream in = null;
            BufferedReader reader = null;

            // Try the song format first, then MusicXML, then MIDI
            try {
                in = getContentResolver().openInputStream(fileUri);
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                parsedScore = SongFileUtils.parseSong(reader);
                // An empty result is turned into an exception so the same catch clears parsedScore
                // and closes the stream.
                if (parsedScore.tracks.size() <= 0 || parsedScore.measureCount() <= 0)
                    throw new Exception();

                reader.close();
                in.close();
            } catch (Exception err) {
                parsedScore = null;
                try {
                    if (in != null)
                        in.close();
                } catch (Exception ignored) {
                }
            }

            if (parsedScore == null) {
                try {
                    in = getContentResolver().openInputStream(fileUri);
                    reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                    parsedScore = new MusicXmlParser().parseScore(reader);
                    if (parsedScore.tracks.size() <= 0 || parsedScore.measureCount() <= 0)
                        throw new Exception();

                    reader.close();
                    in.close();
                } catch (Exception err) {
                    parsedScore = null;
                    try {
                        if (in != null)
                            in.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            if (parsedScore == null) {
                try {
                    in = getContentResolver().openInputStream(fileUri);

                    // Fixed smallest note for this fallback: 0.125f is the 1/8 entry of
                    // SongImportingOptionActivity.noteSizes, which the .mid path lets the user
                    // choose instead.
                    RawNote note = new RawNote();
                    note.noteLength = 0.125f;
                    note.splitKeyIndex = -1;
                    ScoreBuilder2 builder = new ScoreBuilder2(note);

                    // The full display name, extension included, is passed along with the stream.
                    builder.readMidi(in, fileName);
                    parsedScore = builder.score;
                    if (parsedScore == null
                            || parsedScore.tracks == null
                            || parsedScore.tracks.size() <= 0 || parsedScore.measureCount() <= 0)
                        throw new Exception();

                    in.close();
                } catch (Exception err) {
                    parsedScore = null;
                    try {
                        if (reader != null)
                            reader.close();
                        if (in != null)
                            in.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // Trimming and the existing-name check follow the same pattern as the .sc and MusicXML
            // branch, with listener codes of their own.
            if (parsedScore != null) {
                if (!partialImport)
                    trimMeasures(parsedScore);
                parsedScore.upgradeFormat();

                if (SongLibrary.songFileExists(parsedScore.name, folderName)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(String.format(getString(R.string.song_override), parsedScore.name));
                    builder.setCancelable(true);

                    builder.setNegativeButton(getString(R.string.question_cancel), new DismissClickListener(11));
                    builder.setPositiveButton(getString(R.string.question_ok), new ImportConfirmListener(this, library, parsedScore, folderName, 1));

                    AlertDialog dialog = builder.create();

                    dialog.show();
                } else {
                    library.saveSong(parsedScore, folderName, false);
                    library.reloadSongs();

                    AdSignalUtils.showAlertDialog(this, getString(R.string.import_success), new CallbackAdapter(this, 21));
                }


            } else {
                // Reached only when all three readers failed or gave an empty score.
                AdSignalUtils.showAlertDialog(this, getString(R.string.file_must_be_in_valid_format), null);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (data != null) {
                    // fileName is cleared before the lookup, so a failed query leaves
                    // btnNextPressed refusing, while fileUri already holds the new URI.
                    fileUri = data.getData();
                    fileName = null;
                    Cursor cursor = null;

                    try {
                        cursor = getContentResolver()
                                .query(fileUri, null, null, null, null);
                        // An empty cursor is closed and turned into an exception, so the catch
                        // below handles it like any other lookup failure.
                        if (cursor.getCount() <= 0) {
                            cursor.close();
                            throw new IllegalArgumentException(
                                    "Can't obtain file name, cursor is empty");
                        }
                        cursor.moveToFirst();
                        fileName = cursor.getString(cursor
                                .getColumnIndexOrThrow(DISPLAY_NAME));

                        songNameField.setText(fileName);

                        boolean isMusicXml = false;

                        // MusicXML names get a guide text. Other names get an empty string, which
                        // hides the guide layout below.
                        if (fileName
                                .toLowerCase(Locale.getDefault())
                                .endsWith(".xml")
                                || fileName
                                .toLowerCase(Locale.getDefault())
                                .endsWith(".musicxml")) {
                            isMusicXml = true;
                        }

                        guideLabel
                                .setText((isMusicXml) ? getString(R.string.the_app_not_fully_support_musicxml) : "");

                        cursor.close();


                        // For example, a basic user picking tune.musicxml gets false here, so the
                        // 20-measure message appears and both note layouts show. The same user
                        // picking a.sc gets true and no upgrade message.
                        partialImport = Licensing.isFullVersion() || fileName.toLowerCase(Locale.getDefault()).endsWith(".sc")
                                || fileName.toLowerCase(Locale.getDefault()).endsWith(".zip");

                        messageLabel
                                .setText((partialImport)
                                        ? ""
                                        : String.format(
                                                getString(R.string.only_measures_of_the_file_imported),
                                                20));

                        // Each note layout is visible only while its label holds text.
                        findViewById(R.id.loGuideNote).setVisibility(
                                (guideLabel.getText().length() > 0) ? View.VISIBLE : View.GONE);

                        findViewById(R.id.loUpgradeNote).setVisibility(
                                (messageLabel.getText().length() > 0) ? View.VISIBLE
                                        : View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Closes the cursor only when the failure came before the normal close.
                        if (cursor != null && !cursor.isClosed())
                            cursor.close();
                    }
                } else {
                    AdSignalUtils.showAlertDialog(this, "Cannot select a file!",
                            null);
                }

                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_importing);
        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));
        ComposeViewHelper.addLayoutChangeListener(findViewById(R.id.loForm), 640);

        TextView lblMessage = (TextView) findViewById(R.id.lblMessage);
        songNameField = (EditText) findViewById(R.id.txtSongName);
        folderSpinner = (Spinner) findViewById(R.id.cbFolder);

        SongLibrary library = SongLibrary.getInstance();
        // btnNextPressed indexes this same list by spinner position, so the spinner order must
        // stay the folder order.
        ArrayList sn = library.getSongNames();
        ArrayAdapter aa = new ArrayAdapter(this,
                R.layout.songs_spinner_item, sn);

        folderSpinner.setAdapter(aa);
        guideLabel = (TextView) findViewById(R.id.lblGuide);
        messageLabel = (TextView) findViewById(R.id.lblMsg);

        // Without an application context in AppSettings, MainActivity is started on top, and this
        // screen's setup has already finished.
        if (AppSettings.appContext == null)
            startActivity(new Intent(this, MainActivity.class));
    }


    @Override
    public final void onResume() {
        super.onResume();


        // Without the ad-free license an interstitial is tried, and load is called only when
        // showAd returns false.
        if (!Licensing.isAdFree()) {
            if (!InterstitialAdManager.showAd())
            InterstitialAdManager.load(this);
        }


    }
}
