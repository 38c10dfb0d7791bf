/*
 * Collects the inputs for importing sheet music from a PDF and hands them to a PdfPageSelection
 * model, which is then shown in a ComposeView. The inputs are the names of existing non-empty
 * songs, the characters a file name may not contain, two name-error messages, the licensing flags
 * and a highlight color. The shared overlay state is reset before the Compose content is attached
 * to the layout's main container.
 */
package com.sc.scorecreator;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.platform.ComposeView;
import androidx.core.content.ContextCompat;

import app.capture.ComposeContentLambda;
import app.capture.PdfPageSelection;
import app.compat.TypedWrapper;
import app.score.SongsFragment;
import app.ui2.OverlayHolder;
import app.ui3.AppSettings;

import androidx.appcompat.app.AppCompatActivity;

import app.licensing.Licensing;

import shared.LocaleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity that recognizes sheet music from a PDF file.
 */
public class PdfSheetMusicRecognizerActivity extends AppCompatActivity {
  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the base context with LocaleHelper, so resources resolve in the app's chosen locale.
    super.attachBaseContext(LocaleHelper.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Make sure the application context is available.
    if (AppSettings.appContext == null)
      AppSettings.appContext = getApplicationContext();

    // The songs fragment may never have been created, so a missing fragment or a null result both
    // fall back to an empty list.
    SongsFragment songsFragment = SongsFragment.instance;
    ArrayList existingSongFiles;
    if (songsFragment == null)
      existingSongFiles = new ArrayList<>();
    else {
      existingSongFiles = songsFragment.getNonEmptySongs();
      if (existingSongFiles == null)
        existingSongFiles = new ArrayList<>();
    }

    // Reuses the name rules from NewSongActivity, so imported songs are held to the same character
    // limits.
    List fileProhibitedCharacters = Arrays.asList(NewSongActivity.INVALID_NAME_CHARS);

    PdfPageSelection page = new PdfPageSelection(
      existingSongFiles,
      fileProhibitedCharacters,
      getString(R.string.song_name_cannot_be_empty),
      getString(R.string.song_name_cannot_contain_characters),
      Licensing.isFullVersion(),
      Licensing.isSubscriber(),
      ContextCompat.getColor(this, R.color.photo_scan_important_info),
      new TypedWrapper(this, 22));

    // Reset the overlay state.
    OverlayHolder.clearOverlay();

    // Host the Compose content inside the layout's main container.
    setContentView(R.layout.activity_pdf_sheet_music_recognizer);
    // The ComposeView is added to the main container at full size after setContentView, because
    // the container exists only once that layout is inflated.
    ComposeView view = new ComposeView(this);
    ComposeContentLambda lambda = new ComposeContentLambda(page);
    view.setContent((kotlin.jvm.functions.Function2) new ComposableLambdaImpl(-1960461662, true, lambda));
    ((ViewGroup)findViewById(R.id.main)).addView(view,
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }
}
