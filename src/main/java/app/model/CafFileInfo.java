/*
 * Reads a Core Audio Format file's header chunks to find where the sample frames begin and how
 * many there are. read walks the chunks in order, takes the format from the desc chunk, and stops
 * at the data chunk. Any unsupported format, malformed layout or I/O error gives null rather than
 * an exception.
 */
package app.model;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class CafFileInfo {
    public double sampleRate;
    public int channels;
    public long dataOffset;
    public long frameCount;

    public static CafFileInfo read(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[8];
            raf.readFully(header);
            // Only the first four bytes are checked; the other four header bytes are read and
            // ignored.
            if (header[0] != 'c' || header[1] != 'a' || header[2] != 'f' || header[3] != 'f')
                return null;

            CafFileInfo info = new CafFileInfo();
            long fileSize = raf.length();
            boolean hasDesc = false;
            int bitsPerChannel = 0;
            boolean isLittleEndian = false;

            // Each chunk header takes 12 bytes: a four-byte type, then an eight-byte big-endian
            // size. The loop ends when fewer than 12 bytes remain.
            while (raf.getFilePointer() + 12 <= fileSize) {
                byte[] typeBytes = new byte[4];
                raf.readFully(typeBytes);
                long chunkSize = raf.readLong();
                String chunkType = new String(typeBytes, "US-ASCII");
                long chunkStart = raf.getFilePointer();

                if (chunkType.equals("desc")) {
                    // Format description chunk
                    info.sampleRate = raf.readDouble();
                    byte[] formatId = new byte[4];
                    raf.readFully(formatId);
                    int formatFlags = raf.readInt();
                    int packetBytes = raf.readInt();
                    int framesPerPacket = raf.readInt();
                    info.channels = raf.readInt();
                    bitsPerChannel = raf.readInt();

                    String format = new String(formatId, "US-ASCII");
                    if (!format.equals("lpcm")) return null;
                    if ((formatFlags & 1) != 0) return null; // float samples are not supported
                    isLittleEndian = (formatFlags & 2) != 0;
                    hasDesc = true;

                } else if (chunkType.equals("data")) {
                    // desc must come before data, and only 16-bit little-endian integer PCM with
                    // one or two channels is accepted.
                    if (!hasDesc || bitsPerChannel != 16) return null;
                    if (info.channels < 1 || info.channels > 2) return null;
                    if (!isLittleEndian) return null;

                    long dataOffset = chunkStart + 4; // skip edit count
                    info.dataOffset = dataOffset;
                    // A negative size means the data runs to the end of the file. Otherwise the
                    // four-byte edit count is subtracted and the result capped at the bytes
                    // present. For example, stereo with size 40004 gives 40000 bytes, which is
                    // 10000 four-byte frames.
                    long dataBytes = chunkSize < 0
                            ? fileSize - dataOffset
                            : Math.min(chunkSize - 4, fileSize - dataOffset);
                    info.frameCount = Math.max(0, dataBytes / (info.channels * 2L));
                    return info;
                }

                // Other chunks are skipped by seeking past their body. A negative size there can't
                // be skipped, so parsing gives up.
                if (chunkSize < 0) break;
                raf.seek(chunkStart + chunkSize);
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
