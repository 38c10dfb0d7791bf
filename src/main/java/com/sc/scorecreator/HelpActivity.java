/*
 * In onCreate, four help fragments are created once and served by position from a fixed array. A
 * parallel array holds their tab titles. The tab strip and the pager are each given a listener
 * that refers back to this activity. onLayoutReady simply finishes the screen.
 */
package com.sc.scorecreator;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.score.GeneralHelpFragment;
import app.score.LyricsChordFragment;
import app.score.NotesHelpFragment;
import app.score.OthersHelpFragment;
import app.ui4.LocalizedBaseActivity;
import app.ui4.TabPageChangeListener;
import tabs.TabSelectListener;

/**
 * Help pages (general, notes, lyrics and chords, others) in a pager under a tab strip; the pager
 * and the tabs follow each other.
 */
public class HelpActivity extends LocalizedBaseActivity {
    public TabLayout tabs;
    public ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // These instances live for the activity's lifetime. getItem returns the same fragment for
        // a position each time rather than building a new one.
        final Fragment[] pages = new Fragment[] {
                new GeneralHelpFragment(), new NotesHelpFragment(), new LyricsChordFragment(), new OthersHelpFragment() };
        // One tab is added per title, in array order. Tab i therefore carries page i's title only
        // while both arrays keep the same order and count.
        int[] titles = new int[] {
                R.string.help_general, R.string.help_notes, R.string.help_lyrics_chords, R.string.help_others };

        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });

        tabs = findViewById(R.id.tabLayout);
        for (int title : titles) {
            tabs.addTab(tabs.newTab().setText(title));
        }
        tabs.addOnTabSelectedListener(new TabSelectListener(this, 2));
        viewPager.addOnPageChangeListener(new TabPageChangeListener(this, 1));
    }

    @Override
    public void onLayoutReady() {
        finish();
    }
}
