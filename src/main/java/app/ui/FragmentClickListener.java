package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Click listener for buttons on help pages; mode 5 opens the app's store page so the user can
 * review it.
 */
public final class FragmentClickListener implements View.OnClickListener {
    public final int mode;
    public final Fragment fragment;

    public FragmentClickListener(Fragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
        case 5:
            Uri uri = Uri.parse("market://details?id=" + fragment.requireContext().getPackageName());
            try {
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                // No app can open the store page on this device.
            }
            break;
        }
    }
}
