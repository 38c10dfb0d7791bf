/*
 * Lists the user's songs and starts the actions for creating and adding them. On each resume,
 * onResume first shows or loads an ad for non-premium users and deletes the temporary backup files
 * recorded in AppSettings.tempFiles. It then fills the list: the first time from
 * SongLibrary.getExercisesIndex for the my-songs folder, and afterwards from the library's
 * savedTitles through reloadSongs. The size of songNames drives the free-version song limit in
 * btnNewSongPressed. alphaBackground is made visible when the add menu opens and hidden when a new
 * song is refused.
 */
package com.sc.scorecreator;

import app.billing.TypedHolder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.PopupMenu;

import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui3.InterstitialAdManager;
import app.loops.SongLibrary;
import app.handlers.CallbackAdapter;
import app.ui4.SongListItemClickListener;
import app.ui4.LocalizedBaseActivity;
import app.compose.view.ComposeViewHelper;

import app.licensing.Licensing;

import android.widget.ArrayAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MainActivity extends LocalizedBaseActivity {
    public RelativeLayout alphaBackground;
    public ListView songList;
    public ArrayList songNames;
    /**
     * Captured once in onCreate, unlike the fresh Licensing checks made in onResume.
     */
    public boolean isPremium;

    public String selectedSongName;

    public void btnMenuPressed(View v)
    {
        finish();
    }

    public void btnNewSongPressed(View v)
    {
        // Non-premium users may create a song only while fewer than 20 are listed; with 19 they
        // may, and at 20 the alert appears with 20 put into the message.
        boolean canCreate;
        if (isPremium)
            canCreate = true;
        else {
            if  (songNames.size() < 20)
                canCreate = true;
            else
                canCreate = false;
        }
        if (canCreate) {
            Intent intent = new Intent(MainActivity.this, NewSongActivity.class);
            startActivity(intent);
        }
        else
        {
            AdSignalUtils.showAlertDialog(MainActivity.this, String.format(getString(R.string.app_free_version_limit_song_number), 20), null);
            // Hides the overlay view when creation is refused.
            alphaBackground.setVisibility(View.GONE);
        }
    }

    public void btnMorePressed(View v) {
        PopupMenu popup = new PopupMenu(MainActivity.this,v);
        // Reflection reaches PopupMenu's private mPopup helper and calls its
        // setForceShowIcon(true) so menu items show icons. If the field or method is not found,
        // the exception is printed and the menu is shown without icons.
        try {
            Field[] fields = PopupMenu.class.getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class
                            .forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popup.getMenuInflater().inflate(R.menu.menu_add_songs,popup.getMenu());
        popup.setOnMenuItemClickListener(new CallbackAdapter(MainActivity.this, 19));
        popup.setOnDismissListener(new TypedHolder(MainActivity.this, 26));
        popup.show();
        // The overlay becomes visible together with the popup.
        alphaBackground.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));

        // Whether the full version is unlocked
        isPremium = Licensing.isPremium();

        songList = (ListView) findViewById(R.id.listView);
        alphaBackground = (RelativeLayout) findViewById(R.id.viewAlphaBackground);

        songList.setOnItemClickListener(new SongListItemClickListener(this, 2));
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!Licensing.isPremium() && !InterstitialAdManager.showAd()) {
            InterstitialAdManager.load(this);
        }
        try {
            // Temp backup files are deleted now. Any error is ignored.
            for (File file : AppSettings.tempFiles) {
                file.delete();
            }
        }
        catch (Exception e) {

        }

        // songNames is null only before this instance first resumes. That first load comes from
        // the folder index, and every later resume goes through reloadSongs.
        if (songNames == null)
        {
            songNames = new ArrayList();
            SongLibrary songLibrary = SongLibrary.getInstance();
            String folderPath = AppSettings.appContext.getString(R.string.my_songs);

            ArrayList mySongs = SongLibrary.getExercisesIndex(folderPath);
            songNames.clear();
            songNames.addAll(mySongs);
            // A fresh String array and adapter are built on each load, replacing the list's
            // previous adapter.
            String[] mySongArray = new String[songNames.size()];
            songNames.toArray(mySongArray);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1,
                    android.R.id.text1, mySongArray);
            songList.setAdapter(adapter);
        }
        else {
            reloadSongs();
        }
    }


    /**
     * Rebuilds songNames from the library's savedTitles and installs a new adapter. It needs
     * songNames to be non-null, which onResume ensures by calling it only after the first load.
     */
    public final void reloadSongs() {
        SongLibrary songLibrary = SongLibrary.getInstance();
        songNames.clear();
        songNames.addAll(songLibrary.savedTitles);
        String[] mySongArray = new String[songNames.size()];
        songNames.toArray(mySongArray);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1,
                android.R.id.text1, mySongArray);
        songList.setAdapter(adapter);
    }
}
