package app.model;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes interleaved stereo float frames as a CAF file of 16-bit little-endian integer PCM at
 * 44100 Hz, the layout CafFileInfo reads. The data chunk size is filled in by flush().
 */
public final class RandomAccessWriter {
  private static final long DATA_SIZE_OFFSET = 8 + 12 + 32 + 4;

  public final Object handle;
  /** Frames written so far. */
  public long length;
  private byte[] bytes = new byte[0];

  public RandomAccessWriter(File file) throws IOException {
    RandomAccessFile raf = new RandomAccessFile(file, "rw");
    raf.setLength(0);
    this.handle = raf;
    // file header: type, version 1, flags 0
    raf.writeBytes("caff");
    raf.writeShort(1);
    raf.writeShort(0);
    // format description: 44100 Hz linear PCM, little-endian integers, 2 channels of 16 bits
    raf.writeBytes("desc");
    raf.writeLong(32);
    raf.writeDouble(44100.0);
    raf.writeBytes("lpcm");
    raf.writeInt(2);
    raf.writeInt(4);
    raf.writeInt(1);
    raf.writeInt(2);
    raf.writeInt(16);
    // audio data: size (edit count plus samples) is unknown until flush
    raf.writeBytes("data");
    raf.writeLong(-1);
    raf.writeInt(0);
  }

  /** Appends frames interleaved stereo frames, clipped to -1..1. */
  public void write(float[] samples, int frames) throws IOException {
    int count = frames * 2;
    if (bytes.length < count * 2) {
      bytes = new byte[count * 2];
    }
    for (int i = 0; i < count; i++) {
      float v = Math.max(-1f, Math.min(1f, samples[i]));
      int s = Math.round(v * 32767f);
      bytes[2 * i] = (byte) s;
      bytes[2 * i + 1] = (byte) (s >> 8);
    }
    ((RandomAccessFile) handle).write(bytes, 0, count * 2);
    length += frames;
  }

  /** Stores the data chunk size and closes the file. */
  public void flush() throws IOException {
    RandomAccessFile raf = (RandomAccessFile) handle;
    raf.seek(DATA_SIZE_OFFSET);
    raf.writeLong(4 + length * 4);
    raf.close();
  }
}
