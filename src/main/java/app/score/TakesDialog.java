/*
 * Builds the takes dialog inside a parent view group. It inflates and attaches the layout, fills
 * the rows container with the recent text, one row per take and a delete-others row, then hides
 * Cancel and wires Done. The titles, ages and durations lists are read by the same index, so ages
 * and durations need at least as many entries as titles. stopPlaying cancels the pending
 * stopRunnable, resets the play button at playingIndex, stops the activity's recording when it
 * reports playing, and restores clip mute flags cached in the track list.
 */
package app.score;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import app.ui4.ClickHandler;
import app.ui4.MultiClickListener;
import app.dialog.ClickDispatcher;
import app.dialog.EditorCallbacks;
import app.model.AudioClip;
import app.model.Clip;
import app.util.ListUtils;

/** Audio takes dialog: lists every take with a play button and a use button,
 *  followed by a delete-others row and Done. */
public final class TakesDialog {
    public final Context context;
    public final ViewGroup parent;
    public final EditorHost host;
    public final View contentView, dialogView;
    /**
     * Converts dp sizes to pixels, for example 52 dp at density 2.0 gives 104 px.
     */
    public final float density;
    /**
     * Filled in take order, so the index of a button matches its take; stopPlaying uses it to
     * reset the playing button's icon.
     */
    public final ArrayList<ImageButton> playButtons = new ArrayList<>();
    /**
     * A value of -1 means no take is marked as playing.
     */
    public int playingIndex = -1;
    public long startTime;
    /**
     * Posts to the main thread; stopPlaying removes stopRunnable from this handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TaskRunnable stopRunnable = new TaskRunnable(this, 5);

    public TakesDialog(ViewGroup parent, ArrayList<String> titles, ArrayList<String> ages,
                ArrayList<Boolean> durations, String recent, boolean solo, EditorHost host) {
        context = parent.getContext();
        this.parent = parent;
        this.host = host;
        density = context.getResources().getDisplayMetrics().density;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_takes, parent, false);
        dialogView = ListUtils.attachAndFind(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, parent, contentView, R.id.loTakesDialog);

        LinearLayout rows = contentView.findViewById(R.id.loTakesRows);
        TextView recentView = new TextView(context);
        recentView.setText(recent);
        recentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        recentView.setTextColor(context.getColor(R.color.form_field_title));
        recentView.setPadding(0, Math.round(2 * density), 0, Math.round(6 * density));
        // The recent text is added first, so it sits above every take row.
        rows.addView(recentView);
        for (int i = 0; i < titles.size(); i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(Math.round(52 * density));
            // The active take carries a check mark — no radio UI, just a gutter
            // that stays blank for the other takes so labels line up.
            ImageView check = new ImageView(context);
            check.setImageResource(R.drawable.ic_menu_check);
            check.setVisibility(durations.get(i) ? View.VISIBLE : View.INVISIBLE);
            row.addView(check, new LinearLayout.LayoutParams(Math.round(18 * density), Math.round(18 * density)));
            LinearLayout labels = new LinearLayout(context);
            labels.setOrientation(LinearLayout.VERTICAL);
            TextView nameView = new TextView(context);
            nameView.setText(titles.get(i));
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            nameView.setTextColor(context.getColor(R.color.sc_text));
            nameView.setMaxLines(2);
            labels.addView(nameView);
            TextView ageView = new TextView(context);
            ageView.setText(ages.get(i));
            ageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            ageView.setTextColor(context.getColor(R.color.form_field_title));
            labels.addView(ageView);
            // Zero width with weight 1 gives the labels all the space left by the check, play and
            // use views, so long titles wrap within two lines instead of pushing the buttons out
            // of the row.
            LinearLayout.LayoutParams labelsParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            labelsParams.setMarginStart(Math.round(8 * density));
            row.addView(labels, labelsParams);
            ImageButton play = new ImageButton(context);
            play.setImageResource(R.drawable.ic_form_play_circle);
            play.setBackgroundResource(android.R.drawable.list_selector_background);
            play.setScaleType(ImageView.ScaleType.FIT_CENTER);
            play.setPadding(Math.round(4 * density), Math.round(4 * density), Math.round(4 * density), Math.round(4 * density));
            play.setContentDescription(context.getString(R.string.takes_listen));
            // Each play button's listener carries its take index i.
            play.setOnClickListener(new MultiClickListener(i, 8, this));
            playButtons.add(play);
            LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(Math.round(40 * density), Math.round(40 * density));
            playParams.setMarginStart(Math.round(6 * density));
            row.addView(play, playParams);
            // Makes this take the clip's active one.
            TextView use = new TextView(context);
            // The solo flag changes only the use button's label.
            use.setText(solo ? R.string.takes_use_here : R.string.takes_use);
            use.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            use.setTextColor(context.getColor(R.color.sc_accent_text));
            use.setGravity(Gravity.CENTER);
            use.setMaxLines(1);
            use.setPadding(Math.round(14 * density), 0, Math.round(14 * density), 0);
            use.setBackgroundResource(R.drawable.songs_dialog_button_secondary);
            // The take index i tells this listener which take to apply.
            use.setOnClickListener(new DialogActionClickListener(this, host, i, 0));
            LinearLayout.LayoutParams useParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(34 * density));
            useParams.setMarginStart(Math.round(6 * density));
            row.addView(use, useParams);
            rows.addView(row);
        }
        TextView deleteOthers = new TextView(context);
        deleteOthers.setText(R.string.audio_takes_delete_others);
        deleteOthers.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // A fixed ARGB red rather than a colour resource.
        deleteOthers.setTextColor(0xFFD93333);
        deleteOthers.setGravity(Gravity.CENTER_VERTICAL);
        deleteOthers.setMinHeight(Math.round(48 * density));
        deleteOthers.setBackgroundResource(android.R.drawable.list_selector_background);
        deleteOthers.setOnClickListener(new ClickHandler(16, this, host));
        rows.addView(deleteOthers);

        // Cancel is hidden and Done's start margin is set to zero, leaving Done as the only footer
        // button.
        contentView.findViewById(R.id.btnCancelTakes).setVisibility(View.GONE);
        View done = contentView.findViewById(R.id.btnDoneTakes);
        ((ViewGroup.MarginLayoutParams) done.getLayoutParams()).setMarginStart(0);
        done.setOnClickListener(new ClickDispatcher(this, 15));
    }

    public void stopPlaying() {
        // The stop callback is removed before the early return, so a scheduled stop is cancelled
        // even when nothing is marked as playing.
        handler.removeCallbacks(stopRunnable);
        if (playingIndex < 0) return;
        // The icon is reset before playingIndex is cleared, because the index is still needed to
        // find the button.
        playButtons.get(playingIndex).setImageResource(R.drawable.ic_form_play_circle);
        playingIndex = -1;
        TrackListView trackList = host.trackList;
        TrackPanelListener listener = trackList.listener;
        // Recording is stopped only when a listener exists and the activity reports playing; the
        // listener is cast to EditorCallbacks.
        if (listener != null) {
            SongEditingActivity activity = ((EditorCallbacks) listener).activity;
            if (activity.isPlaying) activity.stopRecording();
        }
        // Restore the mute states saved while auditioning.
        IdentityHashMap<Object, Boolean> cache = trackList.clipCache;
        if (cache != null) {
            for (Map.Entry<Object, Boolean> entry : cache.entrySet()) {
                // Each key is treated as either a Clip or an AudioClip; any key that is not a Clip
                // is cast to AudioClip.
                if (entry.getKey() instanceof Clip) ((Clip) entry.getKey()).muted = entry.getValue();
                else ((AudioClip) entry.getKey()).muted = entry.getValue();
            }
        }
        // The cache is dropped, so a later audition starts with no saved states, and the timeline
        // is redrawn to show the restored mute flags.
        trackList.clipCache = null;
        trackList.timelineView.invalidate();
    }
}
