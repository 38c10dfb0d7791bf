/*
 * Robolectric tests check how the app comes up. The first resolves the manifest's launcher intent,
 * starts whatever activity it names, and checks it is the tab activity with three tabs in order
 * and the songs page present. The second checks that selecting a tab moves the view pager. Both
 * drain the main looper before asserting, so queued main-thread work has run.
 */
package com.sc.scorecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;

import app.ui3.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its launcher intent on the tab screen with its Songs, Settings and Information tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** Each test starts as a fresh process does: the first screen initialises the settings. */
    @Before
    public void resetSettings() {
        AppSettings.originalLanguageCode = null;
    }


    @Test
    public void startsOnTheThreeTabs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the package manager and is null when no activity declares
        // a launcher entry, which the next assertion catches.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(intent);
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Calling setup() drives the activity through creation and resume, and visible() attaches
        // its window, so its views exist for lookup.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ApplicationTabLayoutActivity.class, activity.getClass());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Songs", tabs.getTabAt(0).getText().toString());
        assertEquals("Settings", tabs.getTabAt(1).getText().toString());
        assertEquals("Information", tabs.getTabAt(2).getText().toString());
        // The first page, the songs list, is on screen.
        assertNotNull(activity.findViewById(R.id.fragment_songs));
    }

    @Test
    public void selectingATabTurnsThePager() throws Exception {
        ApplicationTabLayoutActivity activity =
                Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible().get();
        // Index 2 is the Information tab, as asserted in the first test.
        activity.selectTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.viewPager.getCurrentItem());
    }
}
