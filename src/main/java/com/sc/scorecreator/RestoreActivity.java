/*
 * Lets the user pick a backup file and starts a restore from it. btnChooseFilePressed opens a
 * system file picker under request code 1. onActivityResult reads the picked document's display
 * name into fileName and shows it in the text field. btnDonePressed checks that a name is set,
 * shows the waiting layout, raises busy and starts a UiRunnable on a new thread. While busy is
 * true, the Cancel and Done buttons do nothing, and onResume handles interstitial ads for users
 * without the ad-free license.
 */
package com.sc.scorecreator;

import static android.provider.OpenableColumns.DISPLAY_NAME;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.licensing.Licensing;

import app.ui3.AppSettings;
import app.ui3.AdSignalUtils;
import app.ui3.InterstitialAdManager;

import app.ui4.UiRunnable;
import app.ui4.LocalizedBaseActivity;

import app.compose.view.ComposeViewHelper;

public class RestoreActivity extends LocalizedBaseActivity {

    /**
     * Display name of the picked document, set only in onActivityResult and put back to null when
     * the name lookup fails.
     */
    public String fileName;
    public EditText fileNameField;
    public RelativeLayout waitingLayout;
    public Uri fileUri;
    /**
     * Set to true just before the restore thread starts, after which the Cancel and Done buttons
     * return immediately.
     */
    public boolean busy = false;
    public Handler handler;

    public void btnCancelPressed(View view) {
        if (busy) return;

        this.finish();
    }

    public void btnChooseFilePressed(View view) {
        // ACTION_OPEN_DOCUMENT with any MIME type is tried first. If no app handles it,
        // ACTION_GET_CONTENT is tried, and an alert is shown only when both are missing. Both use
        // request code 1, which onActivityResult matches.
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

    public void btnDonePressed(View view) {
        if (busy) return;

        // fileName is filled only from the picker, so Done refuses to start even when fileUri was
        // already taken from the launching Intent in onCreate.
        if (fileName == null || fileName.length() == 0) {
            AdSignalUtils.showAlertDialog(this,
                    getString(R.string.you_have_to_choose_file_to_restore), null);
            return;
        }

        // The waiting layout is shown and busy raised before the thread starts, so a second tap
        // cannot start a second restore.
        waitingLayout.setVisibility(View.VISIBLE);
        busy = true;

        // The restore itself runs in the background
        Thread restoreThread = new Thread(new UiRunnable(this, 1));

        restoreThread.start();
    }

    // Receives the file picked in the document chooser
    @Override
    public final void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        // resultCode is not checked. A null data Intent leads to the alert in the else branch, and
        // a non-null one is looked up for its display name.
        switch (requestCode) {
            case 1:
                if (resultData != null) {
                    fileUri = resultData.getData();

                    try {

                        Cursor cursor = getContentResolver()
                                .query(fileUri, null, null, null, null);
                        // An empty cursor throws, and the catch below swallows it. fileName is
                        // then cleared.
                        if (cursor.getCount() <= 0) {
                            cursor.close();
                            throw new IllegalArgumentException(
                                    "Can't obtain file name, cursor is empty");
                        }
                        cursor.moveToFirst();
                        try {
                            fileName = cursor.getString(cursor
                                    .getColumnIndexOrThrow(DISPLAY_NAME));
                            fileNameField.setText(fileName);
                        } finally {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        fileName = null;
                        // The field is emptied along with fileName, so the screen shows no name
                        // that Done would reject.
                        fileNameField.setText("");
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

        setContentView(R.layout.activity_restore);
        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));
        ComposeViewHelper.addLayoutChangeListener(findViewById(R.id.loForm), 640);

        waitingLayout = (RelativeLayout) findViewById(R.id.loWaiting);

        fileNameField = (EditText) findViewById(R.id.txtFileName);

        Intent intent = getIntent();
        if (intent == null)
            return;
        // A URI passed in the launching Intent is kept in fileUri. When getIntent() returns null
        // the method returns before this, and handler is not created.
        fileUri = intent.getData();
        handler = new Handler();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Set only when still null, so an existing context value is kept.
        if (AppSettings.appContext == null)
            AppSettings.appContext = this.getApplicationContext();

        // Without the ad-free license an interstitial is tried, and load is called only when
        // showAd returns false.
        if (!Licensing.isAdFree()) {
            if (!InterstitialAdManager.showAd())
            InterstitialAdManager.load(this);
        }
    }
}
