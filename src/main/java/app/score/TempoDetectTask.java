/*
 * Estimates the tempo of a stretch of an audio file described by CafFileInfo and posts the result
 * to the TrackListView. It reads up to 90 seconds of 16-bit little-endian frames, mixes them to
 * mono and builds a spectral flux onset curve from 1024-point FFTs every 256 samples. It then
 * subtracts the curve's local average. FormViewUtils.estimateTempo runs on the whole curve and
 * then on overlapping 8-second windows, and the tempo is kept only if enough windows agree with it
 * up to an octave. Any failure or doubt yields 0.
 */
package app.score;

import app.model.CafFileInfo;
import app.view.FormViewUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TempoDetectTask implements Runnable {

    private static final double MAX_DETECTION_SECONDS = 90.0;
    private static final double MIN_DETECTION_SECONDS = 5.0;
    /**
     * Lowest out[1] from estimateTempo accepted, both for the whole passage and for each window.
     */
    private static final double STABLE_MIN_CONFIDENCE = 0.12;
    private static final double ANALYSIS_WINDOW_SECONDS = 8.0;
    /**
     * A window matches when |log2(ratio)| is below log2(1.04), so within about 4% either way.
     */
    private static final double TEMPO_RATIO_TOLERANCE = 1.04;
    private static final int MIN_WINDOWS_FOR_STABILITY = 3;
    private static final double TEMPO_STABILITY_THRESHOLD = 0.6;

    public final TrackListView handler;
    public final File file;
    public final long offsetFrames;
    public final long lengthFrames;
    public final int currentTempo;

    public TempoDetectTask(TrackListView handler, File file, long offsetFrames, long lengthFrames, int currentTempo) {
        this.handler = handler;
        this.file = file;
        this.offsetFrames = offsetFrames;
        this.lengthFrames = lengthFrames;
        this.currentTempo = currentTempo;
    }

    @Override public final void run() {
        double tempo = 0;
        CafFileInfo info = CafFileInfo.read(file);
        if (info != null) {
            double sampleRate = info.sampleRate > 0 ? info.sampleRate : 44100;
            // offsetFrames and lengthFrames are clamped to 0..frameCount. A start past the end
            // leaves no frames.
            long startFrame = Math.max(0, Math.min(offsetFrames, info.frameCount));
            long availableFrames = Math.min(lengthFrames, info.frameCount - startFrame);
            // Example: at 44100 Hz the cap is 3,969,000 frames and the 5-second minimum is 220,500
            // frames. A shorter or empty selection skips detection and posts 0.
            long frameCount = Math.min(availableFrames, (long) (MAX_DETECTION_SECONDS * sampleRate));
            if (frameCount >= sampleRate * MIN_DETECTION_SECONDS) {
                float[] mono = new float[(int) frameCount];
                int channels = info.channels;
                int written = 0;
                boolean readFailed = false;
                try(RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    // Frames are interleaved 16-bit samples, 2 bytes per channel, so frame n
                    // starts 2 * channels * n bytes into the data.
                    raf.seek(info.dataOffset + startFrame * 2 * channels);
                    byte[] bytes = new byte[8192 * channels * 2];
                    while (written < frameCount) {
                        int n = (int) Math.min(8192, frameCount - written);
                        int byteCount = n * 2 * channels;
                        // readFully throws EOFException, an IOException, when the file ends early.
                        // That marks the read as failed and leaves tempo 0.
                        raf.readFully(bytes, 0, byteCount);
                        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, byteCount).order(ByteOrder.LITTLE_ENDIAN);
                        for (int i = 0; i < n; i++) {
                            float sum = 0;
                            for (int c = 0; c < channels; c++)
                                sum += buffer.getShort() / 32768f;
                            // Each sample is scaled to -1..1 and the channels are averaged.
                            mono[written + i] = sum / channels;
                        }
                        written += n;
                    }
                } catch (IOException e) {
                    readFailed = true;
                }

                if (!readFailed) {
                    int frameSize = 1024;
                    int hop = 256;
                    // Example: 5 s at 44100 Hz gives (220500 - 1024) / 256 = 857 flux frames, at
                    // 44100 / 256, about 172.3 per second.
                    int frames = Math.max(0, (mono.length - frameSize) / hop);
                    float[] flux = new float[Math.max(1, frames)];
                    if (frames <= 0) {
                        flux = new float[0];
                    } else {
                        double[] window = new double[frameSize];
                        for (int k = 0; k < frameSize; k++)
                            window[k] = (1.0 - Math.cos(k * (2 * Math.PI) / frameSize)) * 0.8165;
                        double[] re = new double[frameSize];
                        double[] im = new double[frameSize];
                        float[] previous = new float[frameSize / 2];
                        for (int frame = 0; frame < frames; frame++) {
                            int offset = frame * hop;
                            for (int k = 0; k < frameSize; k++) {
                                re[k] = mono[offset + k] * window[k];
                                im[k] = 0.0;
                            }
                            // In-place radix-2 FFT, starting with the bit-reversal permutation
                            int j = 0;
                            for (int k = 1; k < frameSize; k++) {
                                int bit = frameSize / 2;
                                while ((j & bit) != 0) {
                                    j ^= bit;
                                    bit >>= 1;
                                }
                                j ^= bit;
                                if (k < j) {
                                    double swapRe = re[k];
                                    re[k] = re[j];
                                    re[j] = swapRe;
                                    double swapIm = im[k];
                                    im[k] = im[j];
                                    im[j] = swapIm;
                                }
                            }
                            for (int len = 2; len <= frameSize; len <<= 1) {
                                // The twiddle factor advances by one rotation per butterfly
                                // instead of calling cos and sin for each power.
                                double angle = -2 * Math.PI / len;
                                double cos = Math.cos(angle);
                                double sin = Math.sin(angle);
                                for (int start = 0; start < frameSize; start += len) {
                                    double wIm = 0.0;
                                    double wRe = 1.0;
                                    int half = len / 2;
                                    for (int k = 0; k < half; k++) {
                                        int top = start + k;
                                        int bottom = top + half;
                                        double bottomRe = re[bottom];
                                        double bottomIm = im[bottom];
                                        double tRe = bottomRe * wRe - bottomIm * wIm;
                                        double tIm = bottomIm * wRe + bottomRe * wIm;
                                        re[bottom] = re[top] - tRe;
                                        im[bottom] = im[top] - tIm;
                                        re[top] += tRe;
                                        im[top] += tIm;
                                        double nextRe = wRe * cos - wIm * sin;
                                        wIm = wIm * cos + wRe * sin;
                                        wRe = nextRe;
                                    }
                                }
                            }
                            // Sum of the rises in log magnitude against the previous frame
                            float rises = 0.0f;
                            // Only bins 1 to 511 are used, leaving out DC and Nyquist. previous
                            // carries magnitudes between frames, and only increases are added.
                            for (int bin = 1; bin < frameSize / 2; bin++) {
                                float magnitude = (float) Math.log1p((float) (Math.hypot(re[bin], im[bin]) * 2.0) * 100.0);
                                float rise = magnitude - previous[bin];
                                if (rise > 0.0f)
                                    rises += rise;
                                previous[bin] = magnitude;
                            }
                            // The first frame is compared against zeros, which would count its
                            // whole spectrum as a rise.
                            if (frame == 0)
                                rises = 0.0f;
                            flux[frame] = rises;
                        }
                        // Subtract the local average over about half a second on each side
                        int radius = Math.max(2, (int) (sampleRate * 0.5 / hop));
                        // Prefix sums turn each range mean into one subtraction.
                        double[] prefix = new double[frames + 1];
                        for (int k = 0; k < frames; k++)
                            prefix[k + 1] = prefix[k] + flux[k];
                        float[] mean = new float[frames];
                        for (int k = 0; k < frames; k++) {
                            int from = Math.max(0, k - radius);
                            int to = Math.min(frames, k + radius + 1);
                            mean[k] = (float) ((prefix[to] - prefix[from]) / (to - from));
                        }
                        for (int k = 0; k < frames; k++)
                            flux[k] = Math.max(0.0f, flux[k] - mean[k]);
                    }

                    double[] out = new double[2];
                    tempo = FormViewUtils.estimateTempo(flux, 0, flux.length, sampleRate / hop, out);
                    // Saved before out is overwritten by the window estimates.
                    double confidence = out[0];
                    // The negations make a NaN tempo or confidence fail too.
                    if (!(tempo <= 0) && !(out[1] < STABLE_MIN_CONFIDENCE)) {
                        // A passage is only reported when its windows are themselves in the same tempo.
                        double framesPerSecond = sampleRate / hop;
                        // At 44100 Hz a window is (int)(8 * 172.27) = 1378 frames, stepped by 689
                        // for half overlap. 90 s of flux, 15499 frames, gives 21 windows.
                        int windowLength = (int) (ANALYSIS_WINDOW_SECONDS * framesPerSecond);
                        int step = windowLength / 2;
                        int stableWindows = 0;
                        int totalWindows = 0;
                        for (int start = 0; start + windowLength <= flux.length; start += step) {
                            totalWindows++;
                            double windowTempo = FormViewUtils.estimateTempo(flux, start, windowLength, framesPerSecond, out);
                            if (windowTempo > 0 && out[1] >= STABLE_MIN_CONFIDENCE) {
                                // Factors 0.5, 1 and 2 let half or double tempo match. Example: a
                                // window at 60 against 120 matches with factor 2.
                                for (double factor = 0.5; factor <= 2.0; factor *= 2)
                                    if (Math.abs(FormViewUtils.log2(windowTempo * factor / tempo)) < FormViewUtils.log2(TEMPO_RATIO_TOLERANCE)) {
                                        stableWindows++;
                                        break;
                                    }
                            }
                        }
                        // Three windows need 2756 flux frames, about 16 s at 44100 Hz. Shorter
                        // passages keep the whole-passage out[0] only when it is at least 0.9.
                        if (totalWindows >= MIN_WINDOWS_FOR_STABILITY) confidence = (double) stableWindows / totalWindows;
                        else if (!(confidence >= 0.9)) confidence = 0;
                        // Example: 13 of 21 matching gives 0.62 and keeps the tempo, while 12
                        // gives 0.57 and clears it. A kept tempo is rounded to one decimal, so
                        // 119.87 becomes 119.9.
                        if (confidence < TEMPO_STABILITY_THRESHOLD) tempo = 0;
                        else tempo = Math.round(tempo * 10) / 10.0;
                    } else tempo = 0;
                }
            }
        }
        final double detected = tempo;
        // currentTempo travels with the result, including a result of 0.
        handler.post(new TempoResultRunnable(handler, detected, currentTempo));
    }
}
