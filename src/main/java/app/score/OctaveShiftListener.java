/*
 * Shifts an on-screen keyboard's range by one octave per tap: mode 0 raises lowestNote by 12, any
 * other mode lowers it by 12, and updateKeys runs only when the move stays within bounds.
 */
package app.score;

import android.view.View;

public final class OctaveShiftListener implements View.OnClickListener {

    public final int mode;
    public final OctaveKeyboardView owner;

    public OctaveShiftListener(OctaveKeyboardView octaveKeyboardView, int mode) {
        this.mode = mode;
        owner = octaveKeyboardView;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                OctaveKeyboardView octaveKeyboardView = owner;
                int raised = octaveKeyboardView.lowestNote + 12;
                // The top of the shifted range may reach 108 but not pass it; with 3 octaves,
                // lowestNote 60 rises to 72 (top 108), but from 72 the top would be 120, so
                // nothing changes.
                if (raised + octaveKeyboardView.octaveCount * 12 <= 108) {
                    octaveKeyboardView.lowestNote = raised;
                    octaveKeyboardView.updateKeys();
                    return;
                }
                return;
            default:
                OctaveKeyboardView keyboardView = owner;
                int lowered = keyboardView.lowestNote - 12;
                // Lowering stops at 24: from 36 the keyboard drops to 24, and from 24 the tap does
                // nothing.
                if (lowered >= 24) {
                    keyboardView.lowestNote = lowered;
                    keyboardView.updateKeys();
                    return;
                }
                return;
        }
    }
}
