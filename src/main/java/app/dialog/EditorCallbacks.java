package app.dialog;

import app.compat.TypedWrapper;
import app.midi.MidiDeviceManager;
import app.model.DispatchAdapter;
import app.model.Instrument;
import app.model.Track;
import ha.ClipTimeMapper;
import app.score.TrackPanelListener;
import app.score.OctaveKeyboardView;
import app.score.TrackListView;
import app.ui3.NoteRecorder;
import app.ui3.PlayerRef;
import app.ui3.SynthState;
import app.ui4.SongEditingRefresher;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.AudioEngine;
import com.sc.scorecreator.render.helper.SongPlayer64;

/** Implements the editor's interfaces as a single object. */
public final class EditorCallbacks implements TrackPanelListener {

    public final SongEditingActivity activity;

    public EditorCallbacks(SongEditingActivity activity) {
        this.activity = activity;
    }

    // --- ChordEvent ---

    @Override
    public void showDrumTutorial() {
        final TutorialDialog dialog = new TutorialDialog(this.activity, "Audio_midi_tracks.html",
                this.activity.getString(R.string.audio_tracks), "drum-tracks");
        dialog.show();
    }

    // --- drum-pad play / stop ---

    /** Pad down plays the track's drum sound while the song is not playing; release
     *  stops the playback timers and silences the synth if it is sounding. */
    @Override
    public void onTrackToggled(int paneIndex, boolean pressed) {
        final SongEditingActivity activity = this.activity;
        if (!pressed) {
            activity.stopPlaybackTimers();
            SynthState synth = activity.synthState;
            if (synth != null) {
                // Ready is checked and cleared under the synth's lock, so two releases send
                // all-sound-off only once.
                synchronized (synth) {
                    if (synth.ready) {
                        int[] channels = SynthState.CHANNEL_IDS;
                        // Only the first three entries of SynthState.CHANNEL_IDS are silenced, so the
                        // array must hold at least three.
                        for (int index = 0; index < 3; index++) {
                            // controller 120: all sound off
                            AudioEngine.synthControlChange(channels[index], 120, 0);
                        }
                        synth.ready = false;
                    }
                }
            }
            return;
        }
        // A press while playing, or for an index with no track, is ignored.
        if (!activity.isPlaying && paneIndex >= 0 && paneIndex < activity.currentSong.midiTracks.size()) {
            activity.playDrumPad((Track) activity.currentSong.midiTracks.get(paneIndex));
        }
    }

    /** The track panel showed (drumTrack, shown true) or hid its drum pads; the pads take room
     *  from the staff, so the editor lays the staff out again. */
    public void onPadsChanged(int drumTrack, boolean shown) {
        activity.updateStaffLayout();
    }

    // --- live mode ---

    /** The live keyboard's "Live" switch. Off stops recording while playing. On starts
     *  recording unless a MIDI track is armed; for an armed MIDI track it updates the
     *  punch range, plays the song and records into the track through a note
     *  recorder and shows the drum pads or a live keyboard. */
    @Override
    public void onLiveModeToggled(boolean enabled) {
        final SongEditingActivity activity = this.activity;
        if (!enabled) {
            if (activity.isPlaying)
                activity.stopRecording();
            return;
        }
        final TrackListView strip = activity.keyboardView2;
        if (strip == null || !strip.isMidiTrack(strip.armedTrack)) {
            activity.startRecording();
            return;
        }
        // A second toggle while playing or while a recorder is attached does nothing, so no second
        // recorder is created.
        if (activity.isPlaying || activity.activeTrackPlayer != null)
            return;

        final TrackListView current = activity.keyboardView2;
        int selected = -1;
        if (current != null && current.isMidiTrack(current.armedTrack))
            selected = current.armedTrack - current.audioTrackCount();

        if (selected >= 0 && selected < activity.currentSong.midiTracks.size()) {
            activity.armedTrack = selected;
            // activeTrack holds the click mode only while updatePunchRange runs. It is back at -1
            // afterwards.
            activity.activeTrack = activity.keyboardView2.takeClickMode();
            activity.updatePunchRange();
            activity.activeTrack = -1;
            // Not playing (returned above while playing): recording plays the song, and the recorder
            // below follows it.
            activity.startPlayback();
            SongPlayer64 playing = activity.currentSong.player;
            if (activity.isPlaying && playing != null) {
                long position = activity.playPosition = playing.startPosition;
                NoteRecorder recorder = new NoteRecorder(
                        position, new TypedWrapper(playing, 23));
                recorder.playback = new PlayerRef(playing, selected);
                recorder.output = new ClipTimeMapper(playing, 21);
                long clipStart = activity.loopStart;
                long clipEnd = activity.endTime;
                recorder.rangeStart = clipStart;
                recorder.rangeEnd = clipEnd;
                activity.activeTrackPlayer = recorder;
                // incoming MIDI notes go to the recorder
                MidiDeviceManager manager = MidiDeviceManager.getInstance();
                manager.start();
                // The listener field is replaced, so any previous MIDI listener stops getting
                // notes.
                manager.listener = new DispatchAdapter(recorder, 16);
                // Drum tracks get the pads and return before a live keyboard is built.
                if (((Track) activity.currentSong.midiTracks.get(selected)).instrument == Instrument.DRUM) {
                    activity.keyboardView2.setPadsShown(true);
                    activity.keyboardView2.setRecording(activity.playPosition, true);
                    return;
                }
                OctaveKeyboardView keyboard =
                        new OctaveKeyboardView(activity, new SongEditingRefresher(activity));
                activity.keyboardView2.setLiveKeyboardView(keyboard);
                activity.keyboardView2.setRecording(activity.playPosition, true);
            }
        }
    }

    // --- seeking ---

    /** Jumps to the given measure, clamped to the song's measures. */
    @Override public void seekToTrack(int measure) {
        // With 8 measures, 12 gives 7 and -3 gives 0. A song with no measures clamps to 0.
        activity.goToMeasure(Math.max(0, Math.min(activity.currentSong.measureCount() - 1, measure)));
    }

    // --- playback position ---

    /** The song tick the player sounds while playing, -1 when the song is not playing. The
     *  player's ticks count its count-in first, so while it counts in, the tick lies before
     *  the start tick: the track list counts in while recording until it reaches it. */
    @Override
    public long getPlaybackPosition() {
        final SongEditingActivity activity = this.activity;
        // Player is null whenever the song is not playing, so the result is -1.
        SongPlayer64 player = activity.isPlaying ? activity.currentSong.player : null;
        long tick = player != null ? player.getPositionTick() : -1;
        if (tick >= 0)
            return tick - player.countInTicks;
        return -1;
    }


}
