package app.ui3;

import com.sc.scorecreator.render.helper.AudioEngine;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.concurrent.locks.LockSupport;

/**
 * High-priority thread that advances {@link SongPlayer64} step by step.
 *
 * <p>Time is taken from the audio engine's sample position (44100 per second)
 * or, while that position does not move, from {@link System#nanoTime()}.
 */
public final class SongTickThread extends Thread {
    public final SongPlayer64 player;
    /**
     * lastAudioTick starts at -1 so the first audio position read always counts as a change.
     */
    public long baseTicks, lastAudioTick = -1, startNano, lastNanoTime;
    public boolean audioClockRunning;
    public long startOffset;
    public volatile boolean stopRequested;

    public SongTickThread(SongPlayer64 player) {
        super("SongPlayer ticks");
        this.player = player;
        setPriority(10);
    }

    /**
     * Converts milliseconds to samples and offsets them by the tick at thread start. For example,
     * 100 ms gives 4410 + startOffset.
     */
    public final long millisToTicks(double millis) {
        return Math.round(millis * 44100.0 / 1000.0) + startOffset;
    }

    public final long currentTick() {
        long now = System.nanoTime();
        if (audioClockRunning) {
            long play = SongPlayer64.getAudioTicks();
            if (play != lastAudioTick) {
                lastAudioTick = play;
                lastNanoTime = now;
                return play;
            }
            // A position stalled for less than 300 ms is returned as is.
            if (now - lastNanoTime < 300_000_000L) return play;
            // Audio position has not moved for 300 ms: continue on the wall clock
            audioClockRunning = false;
            startNano = now;
            baseTicks = play;
        }
        // One second is 44100 ticks, counted from baseTicks where the audio clock stopped. Nothing
        // in this thread switches back to the audio clock.
        return (now - startNano) * 44100L / 1_000_000_000L + baseTicks;
    }

    @Override
    public final void run() {
        // Without a running audio engine the nanoTime-based clock is used
        audioClockRunning = AudioEngine.isRunning();
        startNano = System.nanoTime();
        lastNanoTime = startNano;
        // startOffset is still 0 here, so this stores the raw current tick.
        startOffset = currentTick();

        boolean monoOutput = SongPlayer64.monoOutput;
        // Step 1 maps to 0 ms. Playback starts 100 ms after the thread starts.
        double startStepMillis = (player.getStartStep() - 1) * player.secondsPerStep * 1000.0;
        double startMillis = 100.0;

        player.scheduledTick = millisToTicks(startStepMillis + 100.0);
        if (player.playbackSink != null)
            player.notifyTick(player.playbackTarget, player.scheduledTick);
        while (!stopRequested) {
            long delta = millisToTicks(startMillis) - currentTick();
            if (delta > 0 && !player.skipWaiting) {
                long nanos = delta * 1_000_000_000L / 44100L;
                // Parks until 2 ms before the target when more than 3 ms remain, otherwise for 0.5
                // ms, then checks again. skipWaiting runs steps without waiting.
                LockSupport.parkNanos(nanos > 3_000_000L ? nanos - 2_000_000L : 500_000L);
                continue;
            }
            player.advancePlayback();
            if (stopRequested) break;
            // The target advances by exactly one step length in ms, as a double, so rounding does
            // not build up across steps: the ticks of the group just played, at its tempo.
            double stepMillis = player.groupTicks * player.secondsPerTick * 1000.0;
            startMillis += stepMillis;
            if (player.markerRequested) {
                player.markerRequested = false;
                synchronized (player.markerTicks) {
                    player.markerTicks.add(millisToTicks(startMillis));
                }
            }
            if (player.seekRequested) {
                player.seekRequested = false;
                player.seekTo(millisToTicks(startMillis), startMillis, stepMillis);
            }
        }
    }
}
