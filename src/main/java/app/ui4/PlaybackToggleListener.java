/*
 * Copies the button's checked state into AudioSettings.chordPlayback each time it changes.
 */
package app.ui4;

import android.widget.CompoundButton;

import app.settings.AudioSettings;

public final class PlaybackToggleListener implements CompoundButton.OnCheckedChangeListener {
    @Override public final void onCheckedChanged(CompoundButton compoundButton, boolean z) { AudioSettings.chordPlayback = z;
    }
}
