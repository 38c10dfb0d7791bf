/*
 * A ListConsumer that copies track settings, captured at construction, onto the track at index in
 * the list passed to populate. An index past the end of the list does nothing. Most values go
 * through Track's setters. Transpose, velocity scale and length are bounded first and then written
 * straight to their fields, so out-of-range input is cut back rather than refused.
 */
package app.ui4;

import app.edit.undo.ListConsumer;
import app.model.Instrument;
import app.model.Track;

import java.util.ArrayList;

public final class SongSectionUpdater implements ListConsumer {
    public final String name;
    public final Instrument instrument;
    public final int sound;
    public final String soundBank;
    public final int bankSound;
    public final int drumToms;
    public final int volume;
    public final int pan;
    public final int transpose;
    public final int velocityScale;
    public final int length;
    public final int index;
    public final boolean swing;
    public SongSectionUpdater(int index, String name, Instrument instrument, int sound, String soundBank,
            int bankSound, int drumToms, int volume, int pan, int transpose, int velocityScale,
            int length, boolean swing) {
        this.index = index; this.name = name; this.instrument = instrument;
        this.sound = sound; this.soundBank = soundBank; this.bankSound = bankSound;
        this.drumToms = drumToms; this.volume = volume; this.pan = pan;
        this.transpose = transpose; this.velocityScale = velocityScale;
        this.length = length; this.swing = swing;
    }
    @Override public final void populate(ArrayList list) {
        if (index >= list.size()) return;
        Track track = (Track)list.get(index);
        track.setName(name);
        track.setInstrument(instrument);
        track.setSound(sound);
        // setSoundBank takes the bank sound before the bank name, the reverse of the constructor's
        // order.
        track.setSoundBank(bankSound, soundBank);
        track.setDrumToms(drumToms);
        track.setVolume(volume);
        track.setPan(pan);
        // Transpose is kept within -48 to 48, so 60 becomes 48 and -50 becomes -48.
        track.transpose = Track.clamp(transpose, -48, 48);
        // Velocity scale and length share the 10 to 200 bounds, so 5 becomes 10 and 250 becomes
        // 200.
        track.velocityScale = Track.clamp(velocityScale, 10, 200);
        track.length = Track.clamp(length, 10, 200);
        // Swing is a plain flag and is copied without any check.
        track.swing = swing;
    }
}
