/*
 * Inflates a small dialog for choosing whether lyrics are locked, with two labels acting as a
 * segment and cancel and done buttons bound to the editing refresher. Each label gets a toggle
 * listener carrying index 0 or 1. setLocked stores the choice in lyricsLocked and highlights the
 * matching label. setWidthDp fits the container to the parent's width the same way
 * AccompanimentDialog does.
 */
package app.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sc.scorecreator.R;

import app.dialog.ClickDispatcher;
import app.ui3.LayoutChangeListener;
import app.ui4.ClickHandler;
import app.ui4.SongEditingRefresher;
import app.view.FormViewUtils;
import app.util.ListUtils;

public final class LockLyricsDialog {
    public boolean lyricsLocked;
    /**
     * Despite its name, this holds the last dp width passed to setWidthDp; the lock choice is kept
     * in lyricsLocked.
     */
    public int locked;
    public final Context context;
    public final View root;
    public final View container;
    public final TextView unlockedLabel;
    public final TextView lockedLabel;

    public LockLyricsDialog(ViewGroup owner, SongEditingRefresher refresher) {
        Context context = owner.getContext();
        this.context = context;
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_lock_lyrics, owner, false);
        this.root = inflate;
        this.container = ListUtils.attachAndFind(-1, -1, owner, inflate, R.id.svLockLyricsDialog);
        TextView textView = inflate.findViewById(R.id.lblLyricsUnlocked);
        this.unlockedLabel = textView;
        TextView textView2 = inflate.findViewById(R.id.lblLyricsLocked);
        this.lockedLabel = textView2;
        textView.setOnClickListener(new ToggleClickListener(this, 0));
        textView2.setOnClickListener(new ToggleClickListener(this, 1));
        inflate.findViewById(R.id.btnCancelLockLyrics).setOnClickListener(new ClickDispatcher(refresher, 10));
        inflate.findViewById(R.id.btnDoneLockLyrics).setOnClickListener(new ClickHandler(10, this, refresher));
        owner.addOnLayoutChangeListener(new LayoutChangeListener(this, 15));
    }

    public final void setWidthDp(int dp) {
        this.locked = dp;
        float f = this.context.getResources().getDisplayMetrics().density;
        int width = ((View) this.root.getParent()).getWidth();
        // Example: 320 dp at density 3.0 gives 960 px, which is then passed to fitWidth once the
        // parent has a nonzero width.
        int round = Math.round(dp * f);
        if (width > 0) {
            round = ListUtils.fitWidth(f, 32.0f, width, round);
        }
        ViewGroup.LayoutParams layoutParams = this.container.getLayoutParams();
        // Params are reassigned only when the width differs, which avoids a new layout request for
        // an unchanged size.
        if (layoutParams.width != round) {
            layoutParams.width = round;
            this.container.setLayoutParams(layoutParams);
        }
    }

    /**
     * Only updates the flag and the highlight; no listener is called here.
     */
    public final void setLocked(boolean locked) {
        this.lyricsLocked = locked;
        FormViewUtils.setSegmentSelected(locked ? this.lockedLabel : this.unlockedLabel, this.unlockedLabel, this.lockedLabel);
    }
}
