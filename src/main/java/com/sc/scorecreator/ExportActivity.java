/*
 * Collects export options for the currently selected song and writes the song out as MIDI,
 * MusicXML, PDF, .sc, lyrics text or ZIP, or passes audio and stem exports to background threads.
 * btnDonePressed validates the file name, fixes exportType and the file extension, and then takes
 * one of two paths. For email it writes to a cache file and shares it through a FileProvider. For
 * export it opens the system document picker, and onActivityResult writes to the chosen location.
 * Both paths rely on the fields song and exportType staying set between the button press and the
 * later callbacks. writeExportTo may change the song in memory as it writes, by dropping bars or
 * split tracks.
 */
package com.sc.scorecreator;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.model.InstrumentTables;
import app.model.Chord;
import app.model.Score;
import app.model.Staff;

import app.web.AdWebViewClient;

import app.loops.SongFileUtils;
import app.loops.SongLibrary;

import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui3.InterstitialAdManager;
import app.ui3.LayoutChangeListener;

import app.ui4.DialogActionListener;
import app.ui4.ExportFileTask;
import app.ui4.ExportItemSelectListener;
import app.ui4.ExportTask;
import app.ui4.ExportTask2;
import app.ui4.LocalizedBaseActivity;
import app.ui4.MultiCheckedChangeListener;

import app.export.MidiWriter;
import app.export.MusicXmlExporter;
import app.export.ScorePdfWriter;
import app.export.StemExporter;

import app.compose.view.ComposeViewHelper;
import app.dialog.IntParseCallback;
import app.view.FormViewUtils;

import com.sc.scorecreator.render.helper.AudioStretchHelper;

import app.licensing.Licensing;
import shared.MeasureList;

import androidx.core.content.FileProvider;

import ha.ClipTimeMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.util.ListUtils;

import input.InputSubmitHandler;

public class ExportActivity extends LocalizedBaseActivity {

    /**
     * Assigned in onCreate so other classes can reach the latest export screen; nothing here
     * clears it.
     */
    public static ExportActivity instance;

    // Maps the file type spinner position to the export type.
    // Export types: 0 MIDI, 1 MusicXML, 2 PDF, 3 .sc, 4 WAV, 5 lyrics (.txt), 6 M4A, 7 and 8 ZIP
    public static final int[] fileTypeIndexMap = {0, 1, 2, 3, 4, 6, 5, 8, 7};

    /**
     * Out-of-range positions such as -1 pass through unchanged. Visual position 5 yields 6 (M4A)
     * and 6 yields 5 (lyrics), and 7 and 8 also swap, so spinner order differs from export type
     * numbers.
     */
    public static int mapFileTypeIndex(int visualIndex) {
        return (visualIndex >= 0 && visualIndex < fileTypeIndexMap.length) ? fileTypeIndexMap[visualIndex] : visualIndex;
    }

    /**
     * Assigned only in the library-mode branch of onCreate; outside library mode it stays null
     * here, and the .sc export copies the stored file instead of reading this.
     */
    public Score song;
    /**
     * Read once at creation; it drives the measure limit message, ad loading and the full-version
     * check for export type 8.
     */
    public boolean fullVersion;
    /**
     * Comes from the intent extra "ACTION" and is compared with the localized email and export
     * menu strings to choose the output path.
     */
    public String action;
    /**
     * Set in btnDonePressed and read again in onActivityResult, after the picker returns, so it
     * must not change in between.
     */
    public int exportType;
    /**
     * When not null at Done, its track list replaces the song's track list, in its own order.
     */
    public MeasureList pendingMeasures;

    public TextView screenTitleView;
    public EditText fileNameInput;
    public Spinner fileTypeSpinner;
    public LinearLayout pdfOptionsLayout;
    public Spinner orientationSpinner, paperSizeSpinner;
    public TextView fileNameLabel, fileTypeLabel, orientationLabel, paperSizeLabel;
    public Switch simplifyRestSwitch;
    public Switch fitOnFewerPagesSwitch;
    public View instrumentsRow, outputLocationRow, guideRow, upgradeNoteRow, appsRow;
    public TextView guideLabel, upgradingMessageView;
    public Button upgradeButton;

    // In-app help (overlay popup, not a separate activity)
    public View helpPanel, helpDialogView;
    public TextView helpTitleView;
    public WebView helpWebView;
    /**
     * Reset to 240 by showHelpDialog; resizeHelpDialog caps it to the space the panel leaves.
     */
    public int helpHeightDp; // desired content height (dp) for the help display

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        fullVersion = Licensing.isFullVersion();
        AppSettings.appContext = getApplicationContext();
        setContentView(R.layout.activity_export);
        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));

        screenTitleView = (TextView) findViewById(R.id.screenTitle);
        action = getIntent().getStringExtra("ACTION");
        screenTitleView.setText(action);

        // row 1: select instruments
        instrumentsRow = findViewById(R.id.btnSelectInstruments);
        TextView lblSelectInstruments = (TextView) findViewById(R.id.lblSelectInstruments);
        String instrumentsText = getString(R.string.select_instruments);
        // Strips trailing whitespace, periods and ellipsis characters, so "Select instruments..."
        // becomes "Select instruments".
        instrumentsText = instrumentsText.replaceAll("[\\s.\u2026]+$", "");
        lblSelectInstruments.setText(instrumentsText);

        // file card
        fileNameLabel = (TextView) findViewById(R.id.lblFileName);
        fileNameInput = (EditText) findViewById(R.id.txtFileName);
        fileNameInput.setOnFocusChangeListener(new InputSubmitHandler(this, 2));
        fileTypeLabel = (TextView) findViewById(R.id.lblFileType);
        fileTypeSpinner = (Spinner) findViewById(R.id.cbFileType);
        fileTypeSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.array_fileTypes, R.layout.songs_spinner_item));
        // Default to the .sc file type
        fileTypeSpinner.setSelection(3);
        fileTypeSpinner.setOnItemSelectedListener(new ExportItemSelectListener(this, 0));

        // PDF options panel
        pdfOptionsLayout = (LinearLayout) findViewById(R.id.loPdfOptions);
        orientationLabel = (TextView) findViewById(R.id.lblOrientation);
        orientationSpinner = (Spinner) findViewById(R.id.cbOrientation);
        orientationSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.array_orientation, R.layout.songs_spinner_item));
        orientationSpinner.setOnItemSelectedListener(new ExportItemSelectListener(this, 1));
        paperSizeLabel = (TextView) findViewById(R.id.lblPaperSize);
        paperSizeSpinner = (Spinner) findViewById(R.id.cbPaperSize);
        paperSizeSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.array_paper_sizes, R.layout.songs_spinner_item));
        paperSizeSpinner.setSelection(0);
        paperSizeSpinner.setOnItemSelectedListener(new ExportItemSelectListener(this, 2));
        simplifyRestSwitch = (Switch) findViewById(R.id.swSimplifyRestMeasures);
        // "Fit on fewer pages" – remembered across sessions (full version only).
        fitOnFewerPagesSwitch = (Switch) findViewById(R.id.swFitOnFewerPages);
        // A saved preference alone does not tick the switch: the free version always starts
        // unchecked.
        fitOnFewerPagesSwitch.setChecked(Licensing.isFullVersion() && getSharedPreferences("scorecreator", MODE_PRIVATE).getBoolean("pdfFitOnFewerPages", false));
        fitOnFewerPagesSwitch.setOnCheckedChangeListener(new MultiCheckedChangeListener(this, 0));

        // output location card (hidden for email)
        outputLocationRow = findViewById(R.id.loOutputLocation);
        // Email always writes to the cache directory, so the location row has no use on that path.
        if (action.equals(getString(R.string.menu_email)))
            outputLocationRow.setVisibility(View.GONE);

        guideRow = findViewById(R.id.loGuide);
        guideLabel = (TextView) findViewById(R.id.lblGuide);
        guideLabel.setText(getString(R.string.musicxml_format_description));

        // upgrade + apps cards
        upgradeNoteRow = findViewById(R.id.loUpgradeNote);
        upgradingMessageView = (TextView) findViewById(R.id.lblUpgradingMsg);
        upgradeButton = (Button) findViewById(R.id.btnUpgrade);
        appsRow = findViewById(R.id.loApps);
        // Clips each image's drawing to its view outline.
        findViewById(R.id.imgEasyNote).setClipToOutline(true);
        findViewById(R.id.imgPianoETutor).setClipToOutline(true);

        ComposeViewHelper.addLayoutChangeListener(findViewById(R.id.loForm), 640);
        ComposeViewHelper.addTextViewsLayoutListener(findViewById(R.id.cardFile),
                fileNameLabel, fileTypeLabel, orientationLabel, paperSizeLabel);

        // In-app help popup (scrim + floating dialog card)
        helpPanel = findViewById(R.id.loHelp);
        helpDialogView = findViewById(R.id.loHelpDialog);
        helpTitleView = (TextView) findViewById(R.id.tvHelpTitle);
        helpWebView = (WebView) findViewById(R.id.wvHelp);
        helpWebView.setBackgroundColor(0);
        helpWebView.setHorizontalScrollBarEnabled(false);
        helpWebView.getSettings().setJavaScriptEnabled(true); // needed to measure content height
        helpWebView.setWebViewClient(new AdWebViewClient(this, 3));
        helpPanel.addOnLayoutChangeListener(new LayoutChangeListener(this, 2));

        // With no selected song the main screen is started; this activity is not finished here.
        if(AppSettings.getSelectedSongName() == null) {
            startActivity(new Intent(this, MainActivity.class));
        } else if (AppSettings.libraryMode) {
            song = SongLibrary.loadSong(AppSettings.getSelectedSongName(), AppSettings.getSelectedFolderName());
            if (song == null) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                // The file name field is prefilled with the song title, which gets an extension
                // only at Done.
                song.padMeasures(true);
                fileNameInput.setText(song.title);
                instrumentsRow.setVisibility(View.VISIBLE);
                if (!fullVersion) {
                    // Same limit rule that writeExportTo uses to cut bars: 10 measures for a
                    // modified song, 20 otherwise.
                    int measureLimit = song.modified ? 10 : 20;
                    upgradingMessageView.setText(String.format(getString(R.string.measure_count_limitation), Integer.valueOf(measureLimit)));
                }
            }
        } else {
            // Outside library mode only .sc can be exported, and the name is the stored file name,
            // so a name already ending in ".sc" gets no second extension.
            fileTypeSpinner.setSelection(3); // default .sc
            fileNameInput.setText(AppSettings.getSelectedSongName());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The interstitial is loaded only for the free version and only once per loaded state.
        if (!fullVersion && !InterstitialAdManager.isLoaded) {
            InterstitialAdManager.load(this);
        }
    }

    @Override
    public final void onLayoutReady() {
        // If the layout is reported ready while help is showing, the popup is closed rather than
        // kept at its old size.
        if (helpPanel != null && helpPanel.getVisibility() == View.VISIBLE) {
            btnCloseHelpPressed(null);
        }
    }

    // Show the in-app help dialog. `html` is rendered inside the dialog's WebView using
    // `baseUrl` (file:///android_asset/... for static docs, null for inline content).
    public final void showHelpDialog(String html, String baseUrl) {
        // The height starts at 240 dp. The resize call below returns early while the panel has no
        // width yet.
        helpTitleView.setText(R.string.help);
        helpHeightDp = 240; // initial height
        helpWebView.loadDataWithBaseURL(baseUrl, FormViewUtils.wrapInHtmlDocument(html), "text/html", "utf-8", null);
        helpPanel.setVisibility(View.VISIBLE);
        resizeHelpDialog();
    }

    /**
     * Example on a phone with density 2 and a 720×1280 px panel: margin 32, max width 880, width
     * min(880, 656) = 656. Other heights are 172, so height is min(480, 1280 − 64 − 172 = 1044) =
     * 480, which is above the 160 px minimum. Despite its name, smallestPx holds dp, so 600 dp or
     * more counts as a tablet.
     */
    public final void resizeHelpDialog() {
        if (helpPanel.getVisibility() != View.VISIBLE || helpPanel.getWidth() == 0)
            return;
        float density = getResources().getDisplayMetrics().density;
        int smallestPx = getResources().getConfiguration().smallestScreenWidthDp;
        boolean tablet = smallestPx >= 600;
        int margin = Math.round((tablet ? 40 : 16) * density);
        int maxWidth = Math.round((tablet ? 680 : 440) * density);
        int width = Math.min(maxWidth, helpPanel.getWidth() - 2 * margin);
        float otherHeights = 86 * density;
        int height = Math.round(Math.min(helpHeightDp * density, helpPanel.getHeight() - 2 * margin - otherHeights));
        int minHeight = Math.round(80 * density);
        height = Math.max(minHeight, height);

        ViewGroup.LayoutParams dLp = helpDialogView.getLayoutParams();
        ViewGroup.LayoutParams wLp = helpWebView.getLayoutParams();
        // Returns early when nothing changed, so setLayoutParams does not request another layout
        // pass.
        if (dLp.width == width && wLp.height == height)
            return;
        dLp.width = width;
        helpDialogView.setLayoutParams(dLp);
        wLp.height = height;
        helpWebView.setLayoutParams(wLp);
    }

    /**
     * The result arrives asynchronously in the callback as a CSS pixel count, rounded up.
     */
    public final void measureHelpContent() {
        // Ask the WebView how tall its rendered content is (CSS px).
        helpWebView.evaluateJavascript("Math.ceil(document.body.getBoundingClientRect().height)",
                new IntParseCallback(this, 1));
    }

    public void btnDonePressed(View view) {
        // In library mode a song without tracks cannot be exported; an alert is shown and the main
        // screen is opened.
        if (AppSettings.libraryMode && ((song == null) || (song.tracks == null) || (song.tracks.size() == 0))) {
            AdSignalUtils.showAlertDialog(this, "This song cannot be loaded on app resume!", null);
            startActivity(new Intent(this, MainActivity.class));
            return;
        }

        // apply the pending selection
        if (pendingMeasures != null) {
            ArrayList<Staff> orig = new ArrayList<>();
            orig.addAll(song.tracks);
            song.tracks.clear();
            for (Staff melody : pendingMeasures.tracks) {
                song.tracks.add(melody);
                if (InstrumentTables.isSustainable(melody.instrument)) {
                    int idx = orig.indexOf(melody);
                    // A last track has no follower, so nothing is added for it.
                    if ((idx != -1) && (idx < orig.size() - 1))
                        song.tracks.add(orig.get(idx + 1));
                }
            }
            for (Staff melody : orig)
                if (melody.tied && (!song.tracks.contains(melody)))
                    song.tracks.add(melody);
        }

        exportType = mapFileTypeIndex(fileTypeSpinner.getSelectedItemPosition());
        // Outside library mode only .sc can be exported
        if (!AppSettings.libraryMode && (exportType != 3)) {
            exportType = 3;
        }
        String fileName = fileNameInput.getText().toString();
        String originalFileName = fileName;
        // An empty name is rejected before any file is created.
        if ((originalFileName == null) || (originalFileName.length() == 0)) {
            AdSignalUtils.showAlertDialog(this, getString(R.string.file_name_must_not_be_empty), null);
            return;
        }
        // check filename chars
        char[] punctuation = new char[] {'/', '\\', '?', ':', '*', '<', '>', '\"'};
        for (int i=0; i<punctuation.length; i++) {
            if (originalFileName.indexOf(punctuation[i]) != -1) {
                AdSignalUtils.showAlertDialog(this, getString(R.string.file_name_invalid), null);
                return;
            }
        }
        // The lyrics export goes ahead only when song.hasSlurs() returns true.
        if (exportType == 5 && (!song.hasSlurs())) {
            AdSignalUtils.showAlertDialog(this, getString(R.string.song_has_no_lyrics), null);
            return;
        }
        // Export type 8 runs only in the full version.
        if (exportType == 8 && !fullVersion) {
            AdSignalUtils.showAlertDialog(this, getString(R.string.feature_only_available_full_version), null);
            return;
        }
        // file name extension
        if (exportType == 0) {
            if (!originalFileName.toLowerCase().endsWith(".mid") && !originalFileName.toLowerCase().endsWith(".midi"))
                fileName = originalFileName + ".mid";
        }
        else if (exportType == 1) {
            if (!originalFileName.toLowerCase().endsWith(".musicxml"))
                fileName = originalFileName + ".musicxml";
        }
        else if (exportType == 2) {
            if (!originalFileName.toLowerCase().endsWith(".pdf"))
                fileName = originalFileName + ".pdf";
        }
        else if (exportType == 3) { // .sc format
            if (!originalFileName.toLowerCase().endsWith(".sc"))
                fileName = originalFileName + ".sc";
        }
        else if (exportType == 4) { // WAV format
            if (!originalFileName.toLowerCase().endsWith(".wav"))
                fileName = originalFileName + ".wav";
        }
        else if (exportType == 6) { // M4A format
            if (!originalFileName.toLowerCase().endsWith(".m4a"))
                fileName = originalFileName + ".m4a";
        }
        else if (exportType == 7 || exportType == 8) { // ZIP
            if (!originalFileName.toLowerCase().endsWith(".zip"))
                fileName = originalFileName + ".zip";
        }
        else if (exportType == 5) { // lyrics
            if (!originalFileName.toLowerCase().endsWith(".txt"))
                fileName = originalFileName + ".txt";
        }

        // Email path: the export is written to a cache file named by the user, then sent. The
        // background and audio types return early and give the file to their ExportFileTask, so
        // emailFile is not called here for them.
        if (action.equals(getString(R.string.menu_email))) {
            File outputDir = AppSettings.appContext.getCacheDir();
            File outputFile = new File(outputDir.getPath() + "/" + fileName);
            try {
                OutputStream out = new FileOutputStream(outputFile);
                if (exportType == 8) { // background export
                    exportInBackground(out, null, new ExportFileTask(this, outputFile, 1));
                    return;
                }
                boolean audioExport = (exportType == 4) || (exportType == 6);
                if (audioExport) { // 4: WAV, 6: M4A
                    exportWithDialog(out, false, new ExportFileTask(this, outputFile, 0));
                    return;
                }
                else {
                    // With false, writeExportTo finishes the activity when it is done, and
                    // emailFile then starts the send intent.
                    writeExportTo(out, false);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
                AdSignalUtils.showAlertDialog(this, ex.toString(), null);
                return;
            }
            emailFile(outputFile);
        }
        else if (action.equals(getString(R.string.menu_export))) {
            // Export: use the Android document picker so the user can choose a location
            String mimeType = "";
            if (exportType == 0)
                mimeType = "audio/midi";
            else if (exportType == 1)
                mimeType = "application/octet-stream";
            else if (exportType == 2)
                mimeType = "application/pdf";
            else if (exportType == 3 || exportType == 4)
                mimeType = "application/octet-stream";
            else if (exportType == 6)
                mimeType = "audio/mp4";
            else if (exportType == 7 || exportType == 8)
                mimeType = "application/zip";
            else if (exportType == 5)
                mimeType = "text/plain";
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            // Request code 1 must match the check in onActivityResult; nothing is written until
            // the picker returns.
            startActivityForResult(Intent.createChooser(intent, "Please choose the exported file location"), 1);
        }
    }

    public final void writeExportTo(OutputStream out, boolean showSuccessDialog) throws IOException {
        // In the free version, MIDI and MusicXML exports drop every bar beyond the limit from the
        // song itself. For example, with limit 20 a 35-bar track keeps bars 0–19. The tail is
        // copied into temp first because a subList view becomes invalid once its backing list
        // changes.
        if (((exportType == 0) || (exportType == 1)) && (!fullVersion) && (song != null)) {
            int melodyFeatureThreshold = song.modified ? 10 : 20;
            for (Staff melody : song.tracks) {
                if (melody.bars.size() > melodyFeatureThreshold) { // remove excessive measures
                    ArrayList<Object> temp = new ArrayList<>();
                    temp.addAll(melody.bars.subList(melodyFeatureThreshold, melody.bars.size()));
                    melody.bars.removeAll(temp);
                }
            }
        }
        if (exportType == 0) { // MIDI file
            // MidiWriter fills a list of boxed bytes. They are unboxed into one array and written
            // with a single call before the stream is closed.
            ArrayList<Byte> bytes = new ArrayList<>();
            MidiWriter midiWriter = new MidiWriter(song, bytes);
            midiWriter.defaultVolume = AppSettings.reverbSetting;
            midiWriter.reverbEnabled = true;
            midiWriter.writeMidi();
            try {
                byte[] midiData = new byte[bytes.size()];
                for (int i = 0; i < bytes.size(); i++) {
                    midiData[i] = bytes.get(i);
                }
                out.write(midiData);
                out.close();
            } catch(Exception ex) {
                ex.printStackTrace();    throw ex;
            }
        }
        else if (exportType == 1) {
            try {
                // Split tracks are removed from the song itself before writing, as in the PDF
                // branch.
                song.tracks.removeAll(song.getSplitTracks());
                MusicXmlExporter musicXmlExporter = new MusicXmlExporter(song);
                musicXmlExporter.export();
                String xml = musicXmlExporter.output;
                PrintWriter pw = new PrintWriter(out);
                pw.write(xml);
                pw.close();
                // PrintWriter keeps a failed write to itself; it is rethrown below.
                if (pw.checkError()) throw new IOException("MusicXML not written");
            } catch(Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
        else if (exportType == 2) {
            // Spinner position 0 selects vertical orientation.
            boolean vertical = orientationSpinner.getSelectedItemPosition() == 0;
            try {
                song.tracks.removeAll(song.getSplitTracks());
                ScorePdfWriter pdfWriter = new ScorePdfWriter(song, vertical, out, paperSizeSpinner.getSelectedItemPosition(), simplifyRestSwitch.isChecked());
                // Auto fit needs both the switch and a full-version license at the time of
                // writing.
                pdfWriter.autoFit = fitOnFewerPagesSwitch.isChecked() && Licensing.isFullVersion();
                pdfWriter.render();
            } catch(Exception ex) {
                ex.printStackTrace();
                // Rethrown for the caller's alert, so a failed write is not reported as exported.
                throw ex;
            }
        }
        else if (exportType == 7) { // ZIP: .sc plus the song's audio files
            // Archive layout: the first entry, named by the song's storage name, holds the song
            // XML. Each regular file in the song's directory goes under "SongAudio/<name>/",
            // except ".peaks" files and names matching the stretched-file pattern. If listFiles
            // returns null, only the song entry is written.
            Score current = song;
            try {
                ZipOutputStream zipOut = new ZipOutputStream(out);
                String songDirName = SongFileUtils.getStorageName(current);
                zipOut.putNextEntry(new ZipEntry(songDirName));
                zipOut.write(current.toXml().getBytes("UTF-8"));
                zipOut.closeEntry();
                File songDir = SongFileUtils.getSongDirFor(SongFileUtils.getStorageName(current), current.fileName, false);
                File[] audioFiles = songDir.listFiles();
                if (audioFiles != null) {
                    for (File f : audioFiles) {
                        if (f.isFile() && !f.getName().endsWith(".peaks") && !AudioStretchHelper.stretchedNamePattern.matcher(f.getName()).matches())
                            SongFileUtils.addZipEntry(zipOut, "SongAudio/" + songDirName + "/" + f.getName(), f);
                    }
                }
                // finish() writes the zip's central directory without closing out; out is closed
                // next, and a failure there is only logged.
                zipOut.finish();
            } catch(IOException ex) {
                ex.printStackTrace();    throw ex;
            }
            try { out.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        else if (exportType == 3) { // .sc file
            try {
                // Outside library mode the stored file under Songs/<folder>/<name> in internal
                // storage is copied byte for byte in 1 MiB chunks.
                if (!AppSettings.libraryMode) {
                    // Copy the song's .sc file as-is
                    File internalStorage = new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + AppSettings.getSelectedFolderName());
                    File scFile = new File(internalStorage, AppSettings.getSelectedSongName());
                    FileInputStream in = new FileInputStream(scFile);
                    int bufferSize = 1024 * 1024;
                    byte[] buffer = new byte[bufferSize];
                    int len;
                    while ((len = in.read(buffer, 0, bufferSize)) != -1)
                        out.write(buffer, 0, len);
                    in.close();
                    out.close();
                } else {
                    // Library mode: write the song's XML
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
                    outputStreamWriter.append(song.toXml());
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();    throw ex;
            }
        }
        else if (exportType == 5) { // lyrics file (.txt)
            // Works on a copy and takes the first track for which maxTieCount(i, false) is above
            // 0.
            String lyrics = "";
            Score copy = song.copy();
            Staff lyricsTrack = null;
            for (int i=0; i<copy.tracks.size(); i++) {
                if (copy.maxTieCount(i, false) > 0) {
                    lyricsTrack = copy.tracks.get(i);
                    break;
                }
            }
            ArrayList<Chord> notes = lyricsTrack.allNotes();
            for (int i=0; i<notes.size(); i++) {
                Chord note = (Chord) notes.get(i);
                if ((note.lyrics != null) && (note.lyrics.size() > 0)) {
                    // A note with several lyric entries gets its index from how many times the
                    // same Chord object appeared earlier in the note list. With two entries, the
                    // third appearance uses index 2 % 2 = 0, so repeated notes cycle through the
                    // entries.
                    String syllable;
                    if (note.lyrics.size() == 1)
                        syllable = note.lyrics.get(0);
                    else {
                        Chord copiedNote = (Chord) notes.get(i);
                        int noteIndex = 0;
                        for (int j = i - 1; j >= 0; j--)
                            if (notes.get(j) == copiedNote)
                                noteIndex++;
                        syllable = note.lyrics.get(noteIndex % note.lyrics.size());
                    }
                    lyrics = ListUtils.appendText(lyrics, syllable);
                    // A syllable ending in "-" gets no following space, so the next syllable
                    // attaches to it.
                    if (!syllable.endsWith("-"))
                        lyrics = ListUtils.appendText(lyrics, " ");
                }
            }
            try {
                PrintWriter pw = new PrintWriter(out);
                pw.write(lyrics);
                pw.close();
                if (pw.checkError()) throw new IOException("Lyrics not written");
            } catch(Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
        // The picker path asks for a success alert. The email path finishes the activity instead
        // so emailFile can proceed.
        if (showSuccessDialog)
            AdSignalUtils.showAlertDialog(this, getString(R.string.export_file_success), new ClipTimeMapper(this, 18));
        else
            finish();
    }

    // Exports in the background while showing a cancellable progress dialog.
    public final void exportInBackground(OutputStream out, Uri pickerUri, ExportFileTask completion) {
        StemExporter stemExporter = new StemExporter(song, getString(R.string.chord));
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_progress, null);
        ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
        TextView messageLabel = (TextView) dialogView.findViewById(R.id.lblProgressMessage);
        messageLabel.setText(getString(R.string.processing));
        AlertDialog progressDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel), new DialogActionListener(stemExporter, 0))
                .create();
        progressDialog.show();

        Thread t = new Thread(new ExportTask(this, stemExporter, out, progressBar, pickerUri, progressDialog, completion));
        t.start();
    }

    /**
     * Used for WAV and M4A. It shows a message-only dialog that cannot be dismissed and runs
     * ExportTask2 on a new thread; showSuccessDialog is true from the picker path and false from
     * the email path.
     */
    public final void exportWithDialog(OutputStream out, boolean showSuccessDialog, ExportFileTask completion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        AlertDialog progressDialog = builder.create();
        progressDialog.show();

        Thread t = new Thread(new ExportTask2(this, out, progressDialog, showSuccessDialog, completion));
        t.start();
    }

    /**
     * The file is recorded in AppSettings.tempFiles. The authority must match a FileProvider
     * declared for this package, or getUriForFile throws. Outside library mode the intent also
     * gets a fixed recipient and a different subject.
     */
    public final void emailFile(File fileToEmail) {
        AppSettings.tempFiles.add(fileToEmail);
        String authority = AppSettings.appContext.getApplicationContext().getPackageName() + ".email.file.provider";
        Uri uriFileResource = FileProvider.getUriForFile(AppSettings.appContext, authority, fileToEmail);
        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        String subject = AppSettings.libraryMode ? "Exported file from Score Creator" : "Android - App: 12.2. " + getString(R.string.unable_to_open_this_song);
        if (!AppSettings.libraryMode)
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, uriFileResource);
        // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read
        // the content URI; setFlags replaces any flags set earlier.
        intent.setClipData(ClipData.newRawUri("", uriFileResource));
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(intent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picker result with data is handled. A failure while opening or
        // writing is shown in an alert.
        if ((requestCode != 1) || (resultCode != RESULT_OK) || (data == null))
            return;
        Uri uri = data.getData();
        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(uri);
            // For the background and audio types, the stream is handed to their threads and not
            // closed here.
            if (exportType == 8) {
                exportInBackground(out, uri, null);
            } else if ((exportType == 4) || (exportType == 6)) {
                exportWithDialog(out, true, null);
            } else {
                // Passing true shows the success alert instead of finishing at once.
                writeExportTo(out, true);
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure the stream is closed if it was opened; a failure to close is only
            // logged.
            if (out != null) {
                try { out.close(); } catch (Exception closeEx) { closeEx.printStackTrace(); }
            }
            AdSignalUtils.showAlertDialog(this, e.toString(), null);
        }
    }

    public void btnPianoETutorPressed(View view) {
        // Opens a store listing through an ACTION_VIEW intent.
        Uri uriUrl = Uri.parse("market://details?id=com.sc.pianosightfree");
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    public void btnCloseHelpPressed(View view) {
        helpPanel.setVisibility(View.GONE);
    }

    public void btnCancelPressed(View view) {
        finish();
    }

    public void btnSelectInstrumentsPressed(View view) {
        startActivity(new Intent(this, InstrumentsSelectionActivity.class));
    }

    public void btnSimplifyRestMeasuresHelpPressed(View view) {
        // The tutorial language picks the asset subfolder. Because that folder is the base URL,
        // relative links and images in the page resolve against it.
        String docsDir = "tutorials/" + AppSettings.getTutorialLanguage(this, "Notes&Chords", "Simplify_rest_measures.html") + "/Notes&Chords/";
        String html = "";
        // Read in 4 KB chunks and decoded as UTF-8. If reading fails, html stays empty and an
        // empty help dialog is shown.
        try (InputStream in = getAssets().open(docsDir + "Simplify_rest_measures.html")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0)
                buf.write(chunk, 0, n);
            html = buf.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        showHelpDialog(html, "file:///android_asset/" + docsDir);
    }

    public void btnFitOnFewerPagesHelpPressed(View view) {
        // Each string is HTML-escaped before it is embedded. The content is inline, so the base
        // URL is null.
        String info = "<p><strong>" + TextUtils.htmlEncode(getString(R.string.pdf_fit_on_fewer_pages)) + ":</strong></p>"
                + "<p>" + TextUtils.htmlEncode(getString(R.string.pdf_fit_on_fewer_pages_help)) + "</p>"
                + "<p>" + TextUtils.htmlEncode(getString(R.string.pdf_fit_on_fewer_pages_full_version)) + "</p>";
        showHelpDialog(info, null);
    }

    public void btnUpgradePressed(View view) {
        // If the tab activity exists, tab 2 is selected directly. Otherwise the index is stored in
        // pendingTabIndex for that activity to use.
        finish();
        ApplicationTabLayoutActivity mainActivity = ApplicationTabLayoutActivity.instance;
        if (mainActivity != null) {
            mainActivity.selectTab(2);
        } else {
            ApplicationTabLayoutActivity.pendingTabIndex = 2;
        }
    }

    public void btnEasyNotePressed(View view) {
        // Opens a store listing through an ACTION_VIEW intent, as btnPianoETutorPressed does.
        Uri uriUrl = Uri.parse("market://details?id=com.sc.easynote");
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

}
