/*
 * Immutable pairing of a SongPlayer64 with the index of a song.
 */
package app.ui3;

import com.sc.scorecreator.render.helper.SongPlayer64;

public final class PlayerRef {
    public final SongPlayer64 player;
    public final int songIndex;

    public PlayerRef(SongPlayer64 player, int songIndex) {
        this.player = player;
        this.songIndex = songIndex;
    }
}
