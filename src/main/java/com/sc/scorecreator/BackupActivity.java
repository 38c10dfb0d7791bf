/*
 * Lets the user name a backup and export it, either by sharing a temporary file or by writing it
 * into a document the user creates. btnDonePressed validates the name, sets includeDeleted and
 * then picks a path from the spinner position. Position 0 writes the file to the cache directory
 * and sends an ACTION_SEND intent. Any other position opens ACTION_CREATE_DOCUMENT with request
 * code 1, and onActivityResult writes the backup to the returned URI. Write errors on either path
 * appear as an alert dialog.
 */
package com.sc.scorecreator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui3.InterstitialAdManager;
import app.loops.SongFileUtils;
import app.ui4.LocalizedBaseActivity;
import app.compose.view.ComposeViewHelper;
import input.InputSubmitHandler;
import app.ui4.BackupOptionSelectListener;

import app.licensing.Licensing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BackupActivity extends LocalizedBaseActivity {
    public EditText fileNameField;
    public Spinner exportOptionSpinner;
    public View outputLocationView;
    /**
     * Set in btnDonePressed and read again in onActivityResult, so the choice survives the round
     * trip through the document picker.
     */
    public boolean includeDeleted;

    public void btnCancelPressed(View v)
    {
        finish();
    }

    public void btnDonePressed(View v)
    {
        String fileName = fileNameField.getText().toString();
        // An empty name shows an alert and returns before anything is written.
        if (fileName == null || fileName.length() == 0)
        {
            AdSignalUtils.showAlertDialog(BackupActivity.this, getString(R.string.file_name_must_not_be_empty), null);
            return;
        }

        // Names containing any of these characters are refused; "a/b" is rejected for its '/',
        // while spaces and dots pass.
        char illegalChars[] = new char[]{'/', '\\', '?', ':', '*', '<', '>', '"'};
        for (char illegalChar : illegalChars) {
            if (fileName.indexOf(illegalChar) != -1) {
                AdSignalUtils.showAlertDialog(BackupActivity.this, getString(R.string.file_name_invalid), null);
                return;
            }
        }
        // The extension is added after validation, so the user types only the base name; "mysongs"
        // becomes "mysongs.sbk".
        String fullName = fileName + ".sbk";
        // Deleted entries go into the backup only when the typed name contains this literal
        // marker.
        includeDeleted = fileName.contains("$$$_deleted");
        if (exportOptionSpinner.getSelectedItemPosition() == 0) {
            // Share via temporary file
            try {
                // The file goes in the app cache directory so that FileProvider can hand out a
                // content URI for it.
                File cacheDir = AppSettings.appContext.getCacheDir();
                File tempFile = new File(cacheDir.getPath() + "/" + fullName);
                FileOutputStream fos = new FileOutputStream(tempFile);
                // The finally closes the stream even when writeBackup throws; the exception still
                // reaches the outer catch and its alert.
                try {
                    SongFileUtils.writeBackup(fos, includeDeleted);
                } finally {
                    fos.close();
                }

                // The file is recorded so MainActivity.onResume can delete it.
                AppSettings.tempFiles.add(tempFile);
                // Finishing first keeps this form off the back stack behind the share target.
                finish();

                // The authority is the package name plus a fixed suffix. getUriForFile throws when
                // no matching provider is declared, and the catch below then shows the message.
                final Uri uri = FileProvider.getUriForFile(AppSettings.appContext, AppSettings.appContext.getApplicationContext().getPackageName() + ".email.file.provider", tempFile);
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("*/*");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Backup file from Score Creator");
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                // Gives the receiving app temporary read access to the content URI.
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                startActivity(emailIntent);
            }
            catch (Exception e)
            {
                AdSignalUtils.showAlertDialog(BackupActivity.this, e.getLocalizedMessage(), null);
            }
        }
        else
        {
            // Any other spinner position lets the user pick the destination, with the .sbk name
            // offered as the suggested title.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TITLE, fullName);

            // Request code 1 is the value onActivityResult checks for.
            startActivityForResult(Intent.createChooser(intent, "Please choose the exported file location"), 1);
        }
    }

    @Override
    public final void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent resultData) {
        // Result of the ACTION_CREATE_DOCUMENT request: write the backup to the chosen document
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri uri;
                // A cancelled picker returns a result other than RESULT_OK and is ignored, and
                // null result data is skipped as well.
                if (resultData != null) {
                    uri = resultData.getData();
                    try {
                        // The stream is closed in the finally whether or not writeBackup succeeds;
                        // any failure is reported through the alert.
                        OutputStream os = getContentResolver().openOutputStream(uri);
                        try {
                            SongFileUtils.writeBackup(os, includeDeleted);
                        } finally {
                            if (os != null) {
                                os.close();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        AdSignalUtils.showAlertDialog(BackupActivity.this, e.getLocalizedMessage(), null);
                    }
                }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Refreshed here because the cache-directory lookup and the FileProvider call in
        // btnDonePressed read this shared context.
        AppSettings.appContext = this.getApplicationContext();

        setContentView(R.layout.activity_backup);
        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));
        ComposeViewHelper.installInsetsPaddingListener(findViewById(R.id.appBarLayout));
        ComposeViewHelper.addLayoutChangeListener(findViewById(R.id.loForm), 640);
        TextView lblFileName = findViewById(R.id.lblFileName);
        fileNameField = findViewById(R.id.txtFileName);
        fileNameField.setOnFocusChangeListener(new InputSubmitHandler(this, 1));

        exportOptionSpinner= (Spinner) findViewById(R.id.cbExportOption);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_export_options, R.layout.songs_spinner_item);
        exportOptionSpinner.setAdapter(adapter);
        outputLocationView = (View)findViewById(R.id.loOutputLocation);
        exportOptionSpinner.setOnItemSelectedListener(new BackupOptionSelectListener(this, 2));

        TextView lblNote = (TextView) findViewById(R.id.lblGuide);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // For non-premium users, load is called only when showAd returns false.
        if (!Licensing.isPremium() && !InterstitialAdManager.showAd()) {
            InterstitialAdManager.load(this);
        }
    }

}
