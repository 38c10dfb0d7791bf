package com.sc.scorecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import app.model.Duration;
import app.model.Mood;
import app.recording.RecordingArgs;
import app.ui3.AppSettings;
import app.ui3.ChordOption;
import app.ui3.MetronomeTask;
import app.ui4.NoteKeyListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import app.sound.SynthCalls;

import org.robolectric.annotation.Config;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import java.lang.reflect.Proxy;

/** Recording notes played on the on-screen keyboard against the metronome. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /** A device with the MIDI service and no MIDI device attached, as on a phone with nothing plugged in. */
    @Before
    @SuppressWarnings("unchecked")
    public void midiServiceWithoutDevices() throws Exception {
        Class<? extends android.os.IInterface> type =
                (Class<? extends android.os.IInterface>) Class.forName("android.media.midi.IMidiManager");
        android.os.Binder binder = new android.os.Binder();
        Object service = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, methodArgs) -> {
                    Class<?> r = method.getReturnType();
                    if (method.getName().equals("asBinder")) return binder;
                    if (r.isArray()) return Array.newInstance(r.getComponentType(), 0);
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    return null;
                });
        ShadowServiceManager.addBinderService("midi", type, (android.os.IInterface) service);
    }

    /** Opens the recording screen for a treble staff in the given beats of a quarter at 60 bpm. */
    private static RecordingActivity startRecordingScreen(int beatsPerMeasure) {
        RecordingArgs args = new RecordingArgs();
        args.timeSignature = new Duration((byte) beatsPerMeasure, (byte) 4);
        args.clef = Mood.G;
        args.tempo = 60;
        AppSettings.recordingArgs = args;
        return Robolectric.buildActivity(RecordingActivity.class).setup().get();
    }

    /** While recording, the metronome clicks on the drum channel on every beat of the count-in
     *  and of each bar, the first beat of a bar louder. */
    @Test
    @Config(shadows = SynthCalls.class, instrumentedPackages = "com.sc.scorecreator.render.helper")
    public void metronomeClicksEveryBeat() throws Exception {
        RecordingActivity activity = startRecordingScreen(3);
        for (int i = 0; i < 40 && !activity.soundOn; i++) Thread.sleep(50);

        activity.btnStartPressed(null);
        activity.recordTimer.cancel();
        SynthCalls.clear();
        MetronomeTask tick = new MetronomeTask(activity, 1);
        // A bar of count-in (3 beats of 1000 ms in 25 ms ticks), then one bar of recording.
        for (int i = 0; i < 120 + 120; i++) tick.run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.nCopies(6, "on 9 56"), SynthCalls.snapshot().stream()
                .filter(call -> call.startsWith("on")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(84, 84, 84, 127, 84, 84), SynthCalls.velocities);
        activity.btnStopPressed(null);
    }

    @Test
    public void keyboardNotesAreRecordedThenDiscarded() {
        RecordingActivity activity = startRecordingScreen(4);

        activity.btnStartPressed(null);
        // The metronome is driven by hand instead of by the recording timer.
        activity.recordTimer.cancel();
        MetronomeTask tick = new MetronomeTask(activity, 1);
        // One bar of count-in (4 beats of 1000 ms in 25 ms ticks), then half a second.
        for (int i = 0; i < 160 + 20; i++) tick.run();
        shadowOf(Looper.getMainLooper()).idle();
        NoteKeyListener keys = new NoteKeyListener(activity, 0);
        keys.onKeyPressed(4);
        for (int i = 0; i < 40; i++) tick.run();
        keys.onStepChanged(4);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.noteBuffer.recordedNotes.size());
        ChordOption note = activity.noteBuffer.recordedNotes.get(0);
        // The G clef keyboard starts at 48, so the fifth key is 52.
        assertEquals(52, note.noteEvent.pitch);
        assertEquals(0.5f, note.start, 0.001f);
        assertEquals(1.0f, note.noteEvent.duration, 0.001f);

        activity.btnStopPressed(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Done is held back until the recorded notes are dealt with.
        activity.btnDonePressed(null);
        assertTrue(!activity.isFinishing());
        shadowOf(dialog).clickOnItem(3);
        activity.btnDonePressed(null);
        assertTrue(activity.isFinishing());
    }
}
