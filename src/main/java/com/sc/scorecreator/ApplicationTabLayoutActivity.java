/*
 * Hosts the app's main tabbed screen: a ViewPager fed by TabPagerAdapter, paired with a TabLayout
 * of three tabs (songs, settings, information), with listeners attached to both. onCreate also
 * fills shared AppSettings values that other code reads: the application context, the short screen
 * side, the density and the tablet flag. The static instance field exposes the live activity.
 * pendingTabIndex lets other code request a tab before the activity resumes; onResume applies it
 * through selectTab and then clears it.
 */
package com.sc.scorecreator;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.ui3.AppSettings;
import app.ui3.InterstitialAdManager;
import app.ui4.LocalizedBaseActivity;
import app.ui4.TabPageChangeListener;
import app.ui4.TabPagerAdapter;
import app.compose.view.ComposeViewHelper;
import app.score.SongsFragment;
import app.score.HelpFragment;
import app.score.SettingsFragment;
import app.score.InfoFragment;

import app.licensing.Licensing;

import tabs.TabSelectListener;

public class ApplicationTabLayoutActivity extends LocalizedBaseActivity {
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public TabPagerAdapter pagerAdapter;
    
    public SongsFragment songsPage;
    public SettingsFragment settingsPage;
    public InfoFragment infoPage;

    /**
     * Points at the most recently created activity. onDestroy clears it only while it still points
     * at that same activity, so a newer instance that already replaced it is not wiped.
     */
    public static ApplicationTabLayoutActivity instance;
    /**
     * -1 means no pending request. Any other value is applied once on the next onResume and then
     * reset to -1.
     */
    public static int pendingTabIndex = -1;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_application_tab_layout);
        instance = this;
        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));

        // Set before the resource lookups below, which go through this shared context.
        AppSettings.appContext = this.getApplicationContext();

        // Screen dimensions
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Taking the smaller of width and height gives the same value in portrait and landscape; a
        // 1080x1920 display gives 1080 either way.
        AppSettings.screenShortSide = Math.min(size.x, size.y);
        Math.max(size.x, size.y);
        AppSettings.density = AppSettings.appContext.getResources().getDisplayMetrics().density;

        // Detect if device is a tablet
        AppSettings.isTablet = AppSettings.appContext.getResources().getBoolean(R.bool.isTablet);

        // Pager adapter and ViewPager for swipe navigation
        pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.tabLayout);

        // Songs tab
        TabLayout.Tab songsTab = tabLayout.newTab();
        songsTab.setIcon(R.drawable.songs_icon);
        songsTab.setText(getString(R.string.songs));
        tabLayout.addTab(songsTab);

        // Settings tab
        TabLayout.Tab settingsTab = tabLayout.newTab();
        settingsTab.setIcon(R.drawable.settings_icon);
        settingsTab.setText(getString(R.string.settings));
        tabLayout.addTab(settingsTab);

        // Information tab
        TabLayout.Tab infoTab = tabLayout.newTab();
        infoTab.setIcon(R.drawable.info_icon);
        infoTab.setText(getString(R.string.information));
        tabLayout.addTab(infoTab);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Disable all caps in tab labels
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            LinearLayout tabView = (LinearLayout)
                    ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
            TextView tabText = (TextView) tabView.getChildAt(1);
            tabText.setAllCaps(false);
        }

        tabLayout.addOnTabSelectedListener(new TabSelectListener(this, 1));

        viewPager.addOnPageChangeListener(new TabPageChangeListener(this, 0));

        // Create the pages
        songsPage = new SongsFragment();
        settingsPage = new SettingsFragment();
        HelpFragment helpPage = new HelpFragment();
        infoPage = new InfoFragment();
    }

    @Override
    public final void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Handle deferred tab selection
        if (pendingTabIndex != -1) {
            selectTab(pendingTabIndex);
            pendingTabIndex = -1;
        }
        // For non-premium users, load is called only when showAd returns false.
        if (!Licensing.isPremium() && !InterstitialAdManager.showAd()) {
            InterstitialAdManager.load(this);
        }
    }

    @Override
    public final void onLayoutReady() {
        // Once layout is ready, the whole task is moved to the background; the activity is not
        // finished.
        moveTaskToBack(true);
    }

    public final void selectTab(int index) {
        // Does nothing before onCreate has set tabLayout. With three tabs, getTabAt returns null
        // for any index outside 0..2, and the select call then throws.
        if (tabLayout != null) {
            tabLayout.getTabAt(index).select();
        }
    }

}
