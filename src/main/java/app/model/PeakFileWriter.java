/*
 * Writes audio frames to a file, resampling them through a SincResampler unless that is in
 * pass-through mode. It also builds one peak byte per 256 written frames. addSamples takes
 * interleaved input, and writeSamples writes interleaved stereo blocks and tracks the peak. Call
 * finish once at the end: it flushes the resampler, deletes the file on error or empty output, and
 * otherwise writes the peaks to path + ".peaks".
 */
package app.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class PeakFileWriter {
  private static final int PEAK_BLOCK_SIZE = 256;

  public float peak;
  public int peakCount;
  public IOException error;
  public final ByteArrayOutputStream peakBytes = new ByteArrayOutputStream();
  public final File file;
  public final RandomAccessWriter output;
  public final SincResampler encoder;

  public PeakFileWriter(double srcRate, int channelCount, File file) throws IOException {
    this.file = file;
    this.output = new RandomAccessWriter(file);
    this.encoder = new SincResampler(srcRate, channelCount, this);
  }

  /**
   * 0.5 maps to 128 after rounding; values above 1 clamp to 255.
   */
  public static int toPeakByte(float peak) {
    return Math.min(255, Math.round(peak * 255f));
  }

  public final void addSamples(float[] samples, int frames) {
    SincResampler encoder = this.encoder;
    int channels = encoder.channels;
    if (encoder.passThrough) {
      // Interleave straight into stereo and hand it on unchanged
      if (encoder.outputBuffer.length < frames * 2) {
        encoder.outputBuffer = new float[frames * 2];
      }
      for (int i = 0; i < frames; i++) {
        int src = i * channels;
        encoder.outputBuffer[i * 2] = samples[src];
        encoder.outputBuffer[i * 2 + 1] = samples[src + (channels > 1 ? 1 : 0)];
      }
      encoder.sink.writeSamples(encoder.outputBuffer, frames);
      return;
    }
    encoder.ensureCapacity(encoder.bufferLength + frames);
    for (int i = 0; i < frames; i++) {
      int pos = encoder.bufferLength + i;
      int src = i * channels;
      encoder.bufferLeft[pos] = samples[src];
      encoder.bufferRight[pos] = samples[src + (channels > 1 ? 1 : 0)];
    }
    int buffered = encoder.bufferLength += frames;
    // The render target leaves the newest 17 buffered frames out: with bufferStart 0, 100 frames
    // buffered and ratio 2, it is floor(83 / 2) + 1 = 42.
    encoder.render((long) Math.floor((encoder.bufferStart + buffered - 17L) / encoder.ratio) + 1L);
  }

  public final long finish() throws IOException {
    SincResampler encoder = this.encoder;
    if (!encoder.passThrough) {
      // end is taken before the 17 silent frames are appended, so the final target ceil(end /
      // ratio) is based on real input only.
      long end = encoder.bufferStart + encoder.bufferLength;
      // Append 17 frames of silence before processing the remainder
      encoder.ensureCapacity(encoder.bufferLength + 17);
      for (int i = 0; i < 17; i++) {
        int pos = encoder.bufferLength + i;
        encoder.bufferLeft[pos] = 0f;
        encoder.bufferRight[pos] = 0f;
      }
      encoder.bufferLength += 17;
      encoder.render((long) Math.ceil(end / encoder.ratio));
    }
    // A stored write error closes and deletes the file, writes no peak file and rethrows.
    if (error != null) {
      try {
        ((RandomAccessFile) output.handle).close();
      } catch (IOException e) {
        // ignored, the file is deleted anyway
      }
      file.delete();
      throw error;
    }
    output.flush();
    if (output.length == 0) {
      file.delete();
      return 0;
    }

    // Writes the peak of a final partial block.
    if (peakCount > 0)
      peakBytes.write(toPeakByte(peak));

    try (FileOutputStream stream = new FileOutputStream(new File(file.getPath() + ".peaks"))) {
      peakBytes.writeTo(stream);
    }
    return output.length;
  }

  public final void writeSamples(float[] samples, int frames) {
    // After the first failure, later blocks are dropped; finish reports the stored error.
    if (error != null)
      return;
    try {
      output.write(samples, frames);
    } catch (IOException e) {
      error = e;
      return;
    }
    for (int i = 0; i < frames; i++) {
      // Each frame's peak is the larger absolute value of its two channels.
      float v = Math.max(Math.abs(samples[2 * i]), Math.abs(samples[2 * i + 1]));
      if (v > peak)
        peak = v;
      peakCount++;
      if (peakCount == PEAK_BLOCK_SIZE) {
        peakBytes.write(toPeakByte(peak));
        peak = 0;
        peakCount = 0;
      }
    }
  }
}
