package app.loops;

import java.util.ArrayList;

/**
 * One entry of the loop-pack index (packs.json): a pack of loops or a sound bank, its download
 * file, size, checksum and revision.
 */
public final class PackInfo {
    public String id;
    /** "loops" or "soundbank". */
    public String kind;
    public int revision;
    /** The download file's plain name. */
    public String title;
    public long downloadSize;
    public long unpackedSize;
    /** Lowercase hex SHA-256 of the download. */
    public String checksum;
    /** Text key of the pack's display name. */
    public String path;
    /** Number of entries in the pack. */
    public int priority;
    /** The style groups the pack holds. */
    public ArrayList sounds;

    public boolean isSoundBank() {
        return "soundbank".equals(kind);
    }
}
