/*
 * Passes each tab selection to one of three hosts, picked by the mode fixed at construction; host
 * is cast to the type that mode needs, so a host of another type throws ClassCastException on the
 * first selection. Modes 1 and 2 turn a view pager to the tapped tab's position, and mode 3 shows
 * one of two HelpFragment views. Unselecting and reselecting do nothing, and any mode other than 1
 * to 3 ignores selections.
 */
package tabs;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.HelpActivity;

import app.score.HelpFragment;

/**
 * Tab strip listener; mode 1 turns the pager of ApplicationTabLayoutActivity, mode 2 the pager of
 * HelpActivity, mode 3 switches HelpFragment between its tutorials list (first tab) and its quick
 * guide.
 */
public final class TabSelectListener implements TabLayout.OnTabSelectedListener {
    public final int mode;
    public final Object host;

    public TabSelectListener(Object host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        switch (mode) {
        case 1:
            ((ApplicationTabLayoutActivity) host).viewPager.setCurrentItem(tab.getPosition());
            break;
        case 2:
            ((HelpActivity) host).viewPager.setCurrentItem(tab.getPosition());
            break;
        case 3:
            HelpFragment fragment = (HelpFragment) host;
            if (tab.getPosition() == 0) {
                fragment.quickGuideLayout.setVisibility(View.GONE);
                fragment.tutorialsScroll.setVisibility(View.VISIBLE);
            } else {
                fragment.tutorialsScroll.setVisibility(View.GONE);
                fragment.quickGuideLayout.setVisibility(View.VISIBLE);
                // The guide is filled only after its layout is made visible; reselecting the same
                // tab runs nothing, so the guide is not refreshed then.
                fragment.showCurrentGuide();
            }
            break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
