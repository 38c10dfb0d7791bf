package app.sound;

import com.sc.scorecreator.render.helper.AudioEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Test shadow of the native synthesizer: records the calls the app makes, with their time. */
@Implements(AudioEngine.class)
public class SynthCalls {
    public static final List<String> calls = new ArrayList<>();
    public static final List<Long> nanos = new ArrayList<>();
    /** The velocity of each note-on, in order. */
    public static final List<Integer> velocities = new ArrayList<>();
    /** Each channel volume (controller 7) sent, as "channel value". */
    public static final List<String> volumes = new ArrayList<>();
    /** Each other controller sent (not 7 or 123), as "channel controller value". */
    public static final List<String> controls = new ArrayList<>();
    /** The audio handed to the mixer (interleaved stereo frames), in order. */
    public static final List<float[]> audio = new ArrayList<>();

    static synchronized void add(String call) {
        calls.add(call);
        nanos.add(System.nanoTime());
    }

    public static synchronized List<String> snapshot() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
        nanos.clear();
        velocities.clear();
        volumes.clear();
        controls.clear();
        audio.clear();
    }

    /** The library counts as loaded (another test's sandbox may hold the real one). */
    @Implementation
    protected static boolean ensureLoaded() {
        return true;
    }

    @Implementation
    protected static boolean synthStart(String soundFontPath) {
        return true;
    }

    @Implementation
    protected static boolean isRunning() {
        return false;
    }

    @Implementation
    protected static void synthNoteOn(int channel, int note, int velocity) {
        synchronized (SynthCalls.class) {
            velocities.add(velocity);
        }
        add("on " + channel + " " + note);
    }

    @Implementation
    protected static void synthNoteOff(int channel, int note) {
        add("off " + channel + " " + note);
    }

    @Implementation
    protected static void synthProgramChange(int channel, int program) {
        add("program " + channel + " " + program);
    }

    @Implementation
    protected static void mixAudio(float[] frames) {
        synchronized (SynthCalls.class) {
            audio.add(frames);
        }
        add("audio");
    }

    @Implementation
    protected static void synthControlChange(int channel, int controller, int value) {
        if (controller == 123) add("all off " + channel);
        if (controller == 7) synchronized (SynthCalls.class) { volumes.add(channel + " " + value); }
        else if (controller != 123) synchronized (SynthCalls.class) { controls.add(channel + " " + controller + " " + value); }
    }
}
