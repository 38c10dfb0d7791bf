/*
 * Collects the inputs for recognizing sheet music from photos and hands them to a PdfPageSelection
 * model, which is shown through Compose. The inputs are the existing non-empty song names, the
 * forbidden name characters, the error messages, the licensing flags and a highlight color. If the
 * window content already holds a ComposeView, its content is replaced. Otherwise a new ComposeView
 * is created, the decor view gets the owners Compose needs, and the view becomes the content view.
 */
package com.sc.scorecreator;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.platform.ComposeView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import androidx.lifecycle.ViewTreeViewModelStoreOwner;

import app.capture.PdfPageSelection;
import app.score.SongsFragment;
import app.ui2.ComposableWrapper;
import app.ui2.OverlayHolder;
import app.ui3.AppSettings;

import androidx.appcompat.app.AppCompatActivity;

import app.licensing.Licensing;

import shared.LocaleHelper;

import ha.ClipTimeMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import notation.NotationUtils;

/**
 * Activity that recognizes sheet music from photos.
 */
public class PhotoSheetMusicRecognizerActivity extends AppCompatActivity {
  @Override
  protected void attachBaseContext(Context newBase) {
    // Applies the app's locale to the base context before any resources are read.
    super.attachBaseContext(LocaleHelper.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Make sure the application context is available.
    if (AppSettings.appContext == null)
      AppSettings.appContext = getApplicationContext();

    // Falls back to an empty list both when there is no fragment instance and when it returns
    // null.
    SongsFragment songsFragment = SongsFragment.instance;
    ArrayList existingSongFiles;
    if (songsFragment == null)
      existingSongFiles = new ArrayList<>();
    else {
      existingSongFiles = songsFragment.getNonEmptySongs();
      if (existingSongFiles == null)
        existingSongFiles = new ArrayList<>();
    }

    List fileProhibitedCharacters = Arrays.asList(NewSongActivity.INVALID_NAME_CHARS);

    PdfPageSelection page = new PdfPageSelection(
      existingSongFiles,
      fileProhibitedCharacters,
      getString(R.string.song_name_cannot_be_empty),
      getString(R.string.song_name_cannot_contain_characters),
      Licensing.isFullVersion(),
      Licensing.isSubscriber(),
      ContextCompat.getColor(this, R.color.photo_scan_important_info),
      new ClipTimeMapper(this, 20));

    // Reset the overlay state.
    OverlayHolder.overlayState.setValue(null);

    ComposableWrapper wrapper = new ComposableWrapper(page);
    ComposableLambdaImpl lambda = new ComposableLambdaImpl(939424661, true, wrapper);
    ViewGroup.LayoutParams parms = new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Looks at the first child of the window's content frame to see whether an earlier ComposeView
    // can be reused.
    View existing = ((ViewGroup)getWindow()
      .getDecorView().findViewById(android.R.id.content)).getChildAt(0);
    ComposeView composeView = existing instanceof ComposeView ?
      (ComposeView)existing : null;
    if (composeView != null) {
      // Clearing the parent context makes the view create its composition from its own window
      // rather than an outside parent.
      composeView.setParentCompositionContext(null);
      composeView.setContent((kotlin.jvm.functions.Function2) lambda);
    } else {
      composeView = new ComposeView(this);
      composeView.setParentCompositionContext(null);
      composeView.setContent((kotlin.jvm.functions.Function2) lambda);

      // ComposeView finds its lifecycle, ViewModel store and saved-state owners through the view
      // tree. Each one is set on the decor view only if it is absent, so existing owners are not
      // replaced.
      View decorView = getWindow().getDecorView();
      if (ViewTreeLifecycleOwner.get(decorView) == null)
        ViewTreeLifecycleOwner.set(decorView, this);

      if (ViewTreeViewModelStoreOwner.get(decorView) == null)
        ViewTreeViewModelStoreOwner.set(decorView, this);

      if (NotationUtils.findSavedStateOwner(decorView) == null)
        NotationUtils.setSavedStateOwner(decorView, this);

      // The new view is set as the content view with WRAP_CONTENT size.
      setContentView(composeView, parms);
    }
  }
}
