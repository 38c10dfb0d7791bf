/*
 * Dispatches clicks on the track list toolbar by action code. Most actions reach the editing
 * activity through the list's listener cast to EditorCallbacks and do nothing when no listener is
 * set. The controls include a MIDI import picker, popup menus for adding tracks, count-in and
 * metronome mode, and toggles for the live keyboard, automation, pads and punch recording. Other
 * codes start or stop recording and move the cursor. Menu choices are handled by
 * TrackMenuClickListener, whose mode number matches the menu that was opened.
 */
package app.score;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.dialog.EditorCallbacks;
import app.dialog.HelpCardDialog;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.util.ListUtils;

/**
 * Click listener bound to a single control of the {@link TrackListView}; the {@code action}
 * code selects which control the click was wired to.
 */
public final class TrackToolbarClickListener implements View.OnClickListener {
    /**
     * Action code: selects which toolbar control this listener serves. Values above 11 move the
     * cursor to the score end.
     */
    public final int action;
    public final TrackListView target;

    public TrackToolbarClickListener(TrackListView trackListView, int action) {
        this.action = action;
        this.target = trackListView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TrackListView trackListView = this.target;
        switch (this.action) {
            case 0:
                if (trackListView.listener != null) {
                    // hoverIndex records the track for the imported file: the selected track if
                    // any, else track 0 when audio tracks exist, else -1.
                    int selectedTrackIndex = trackListView.getSelectedTrackIndex();
                    int targetTrack = -1;
                    if (selectedTrackIndex >= 0) {
                        targetTrack = selectedTrackIndex;
                    } else if (!trackListView.song.audioTracks.isEmpty()) {
                        targetTrack = 0;
                    }
                    SongEditingActivity songEditingActivity = ((EditorCallbacks) trackListView.listener).activity;
                    songEditingActivity.hoverIndex = targetTrack;
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                    intent.putExtra("android.intent.extra.MIME_TYPES", SongEditingActivity.midiMimeTypes);
                    try {
                        // The picked file is delivered to the activity's result callback under
                        // request code 7301. Both pickers use the same code so either path is
                        // handled alike.
                        songEditingActivity.startActivityForResult(intent, 7301);
                        return;
                    } catch (ActivityNotFoundException unused) {
                        // Fall back to the older content picker
                        Intent intent2 = new Intent("android.intent.action.GET_CONTENT");
                        intent2.addCategory("android.intent.category.OPENABLE");
                        intent2.setType("*/*");
                        intent2.putExtra("android.intent.extra.MIME_TYPES", SongEditingActivity.midiMimeTypes);
                        try {
                            songEditingActivity.startActivityForResult(intent2, 7301);
                            return;
                        } catch (ActivityNotFoundException unused2) {
                            AdSignalUtils.showAlertDialog(songEditingActivity, songEditingActivity.getString(R.string.no_file_chooser_app), null);
                            return;
                        }
                    }
                }
                return;
            case 1:
                if (trackListView.listener != null) {
                    Context context = trackListView.getContext();
                    CardPopupMenu cardPopupMenu = new CardPopupMenu(context, view);
                    android.view.Menu menuBuilder = cardPopupMenu.menu.getMenu();
                    // Item ids are 1, 2, 4 and 5 in group 0. Id 3, for audio input, sits in group
                    // 1 and is added only when not recording, and its order value puts it last.
                    menuBuilder.add(0, 1, 0, R.string.audio_add_track).setIcon(R.drawable.ic_menu_audio_tracks);
                    menuBuilder.add(0, 2, 1, R.string.midi_add_track).setIcon(R.drawable.ic_menu_piano_roll);
                    menuBuilder.add(0, 4, 2, R.string.loops_add_from_library).setIcon(R.drawable.ic_menu_loops);
                    menuBuilder.add(0, 5, 3, R.string.loops_add_template).setIcon(R.drawable.ic_menu_templates);
                    if (!trackListView.recording) {
                        menuBuilder.add(1, 3, 4, R.string.audio_input_menu).setIcon(R.drawable.tool_microphone);
                    }
                    cardPopupMenu.showAbove = true;
                    cardPopupMenu.itemClickListener = new TrackMenuClickListener(trackListView, 0);
                    cardPopupMenu.show();
                    return;
                }
                return;
            case 2:
                if (trackListView.listener != null) {
                    SongEditingActivity songEditingActivity2 = ((EditorCallbacks) trackListView.listener).activity;
                    // Here the pads are hidden through the activity rather than by toggling the
                    // list's own padsShown flag as code 5 does.
                    songEditingActivity2.setPadsVisible(false);
                    return;
                }
                return;
            case 3:
                trackListView.liveKeyboardAdded = !trackListView.liveKeyboardAdded;
                // Adding or removing the live keyboard changes the view's size, so a new measure
                // pass is requested.
                trackListView.requestLayout();
                return;
            case 4:
                trackListView.automationMode = !trackListView.automationMode;
                // Any lane or point drag in progress is dropped on each toggle, so a drag cannot
                // continue in the other mode. Entering automation mode also deselects the clip.
                trackListView.draggedLaneTrack = -1;
                trackListView.draggedLane = null;
                trackListView.draggedPoint = null;
                if (trackListView.automationMode) {
                    trackListView.selectedClip = -1;
                }
                trackListView.relayout();
                trackListView.timelineView.invalidate();
                return;
            case 5:
                trackListView.setPadsShown(!trackListView.padsShown);
                return;
            case 6:
                if (trackListView.listener != null) {
                    SongEditingActivity songEditingActivity3 = ((EditorCallbacks) trackListView.listener).activity;
                    String string = songEditingActivity3.getString(R.string.audio_tracks);
                    float[] fArr2 = SongEditingActivity.zoomFactors;
                    songEditingActivity3.loadTutorialHtml(0, "Audio_midi_tracks.html", string);
                    return;
                }
                return;
            case 7:
                CardPopupMenu cardPopupMenu2 = new CardPopupMenu(trackListView.getContext(), view);
                cardPopupMenu2.title = trackListView.getContext().getString(R.string.record_audio_count_in);
                int[] countInLabelIds = {R.string.record_audio_metronome_off, R.string.record_audio_count_in_one, R.string.record_audio_count_in_two};
                for (int i = 0; i < 3; i++) {
                    // Item ids are the setting value plus one, so count-in setting 0 checks item
                    // 1.
                    cardPopupMenu2.menu.getMenu().add(0, i + 1, i, countInLabelIds[i]);
                }
                cardPopupMenu2.addCheckedIds(AppSettings.countInSetting + 1);
                cardPopupMenu2.showAbove = true;
                cardPopupMenu2.alignRight = true;
                cardPopupMenu2.itemClickListener = new TrackMenuClickListener(trackListView, 2);
                cardPopupMenu2.show();
                return;
            case 8:
                CardPopupMenu cardPopupMenu3 = new CardPopupMenu(trackListView.getContext(), view);
                cardPopupMenu3.title = trackListView.getContext().getString(R.string.record_audio_metronome);
                int[] metronomeLabelIds = {R.string.record_audio_metronome_off, R.string.record_audio_metronome_count_in_only, R.string.record_audio_metronome_click, R.string.record_audio_metronome_flash};
                for (int i = 0; i < 4; i++) {
                    cardPopupMenu3.menu.getMenu().add(0, i + 1, i, metronomeLabelIds[i]);
                }
                // The same plus-one mapping applies here: click mode 0 to 3 becomes item id 1 to
                // 4.
                cardPopupMenu3.addCheckedIds(trackListView.takeClickMode() + 1);
                cardPopupMenu3.showAbove = true;
                cardPopupMenu3.alignRight = true;
                cardPopupMenu3.itemClickListener = new TrackMenuClickListener(trackListView, 1);
                cardPopupMenu3.show();
                return;
            case 9:
                // Punch can only be switched while not recording. Enabling it without a selected
                // range keeps it on but shows a warning.
                if (!trackListView.recording) {
                    trackListView.punchEnabled = !trackListView.punchEnabled;
                    trackListView.updateToggleButtons();
                    trackListView.timelineView.invalidate();
                    if (trackListView.punchEnabled && !trackListView.hasRange()) {
                        new AlertDialog.Builder(trackListView.getContext()).setMessage(R.string.audio_punch_no_range).setPositiveButton(R.string.question_ok, null).show();
                        return;
                    }
                    return;
                }
                return;
            case 10:
                if (trackListView.listener != null && trackListView.song != null) {
                    // While recording, this button stops recording. Otherwise recording starts
                    // only if the armed track is a valid index among audio and MIDI tracks
                    // combined.
                    if (trackListView.recording) {
                        ((EditorCallbacks) trackListView.listener).onLiveModeToggled(false);
                        return;
                    }
                    int armedTrack = trackListView.armedTrack;
                    if (armedTrack >= 0 && armedTrack < trackListView.audioTrackCount() + trackListView.midiTrackCount()) {
                        ((EditorCallbacks) trackListView.listener).onLiveModeToggled(true);
                        return;
                    }
                    Context context2 = trackListView.getContext();
                    // The message text is HTML-escaped before the arm icon markup is formatted in,
                    // so the icons stay as markup while the translated text cannot inject tags.
                    HelpCardDialog.showHelpCard(context2, ListUtils.wrapInParagraph("<p>", String.format(TextUtils.htmlEncode(context2.getString(R.string.audio_record_arm_first)), trackListView.armIconHtml(false), trackListView.armIconHtml(true)), "</p>"), null, context2.getString(R.string.audio_record), R.drawable.ic_record_tile);
                    return;
                }
                return;
            case 11:
                TrackListView.moveCursorToStart(trackListView);
                return;
            default:
                TrackListView.moveCursorToEnd(trackListView);
                return;
        }
    }
}
