package app.compose.view;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps a root layout clear of the system bars and display cutout by turning the window insets
 * into its margins (installed by ComposeViewHelper.installInsetsListener).
 */
public final class InsetMarginsListener implements OnApplyWindowInsetsListener {
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        ComposeViewHelper.applyInsetMargins(v, insets);
        v.requestLayout();
        return WindowInsetsCompat.CONSUMED;
    }
}
