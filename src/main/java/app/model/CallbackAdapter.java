/*
 * Bundles the bodies of several callback interfaces into one object that holds an int selector and
 * two untyped references, which each method casts to the types it expects. populate adds copied
 * tracks to a caller's list, extract points a MediaExtractor at a content Uri or a bundled loop
 * asset, onTick posts a DelayedReset to the UI thread, and onSpan forwards section label updates
 * to Localization. A caller must pair kind with payload and extra of the matching types, or the
 * cast fails with ClassCastException when the callback fires.
 */
package app.model;

import music.Localization;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Trace;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import app.edit.undo.ListConsumer;
import app.edit.undo.ListPopulator;
import app.loops.ExtractorCallback;
import app.score.RowLabelSource;
import app.tasks.DelayedReset;
import app.ui3.TickListener;
import app.web.Timeline;

/**
 * One object serves several callback interfaces; kind and the interface method called decide how
 * payload and extra are cast. Kind 10 is the row label source of a drum clip's piano roll: payload
 * is its MidiRollDialog, extra the HashSet of pitches labelled by number.
 */
public final class CallbackAdapter implements SpanListener, ExtractorCallback, TickListener, RowLabelSource, ListPopulator, ListConsumer {

    // Selects which of the bundled callback bodies runs.
    public final int kind;
    /**
     * Its cast type depends on both kind and which interface method is called.
     */
    public final Object payload;
    public final Object extra;

    /**
     * No check is made here, so a wrong payload or extra type only shows up when a callback runs.
     */
    public CallbackAdapter(int kind, Object payload, Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public void populate(ArrayList list) {
        switch (kind) {
            // Payload is the new track's name and extra a list of AudioClips, each passed through
            // the AudioClip copy constructor before it is added to a new Track2.
            case 11: {
                String name = (String) payload;
                ArrayList clips = (ArrayList) extra;
                Track2 track = new Track2(name);
                for (Object o : clips) {
                    AudioClip clip = (AudioClip) o;
                    AudioClip newClip = new AudioClip(clip);
                    track.clips.add(newClip);
                }
                // Sorted once after every clip is added rather than on each insert.
                track.sortClips();
                list.add(track);
                return;
            }
            // Any kind other than 11 lands here; it copies the Track and then appends a copy of
            // the single Clip in extra.
            default: {
                Track track = (Track) payload;
                Clip clip = (Clip) extra;
                Track newTrack = new Track(track);
                Clip newClip = new Clip(clip);
                newTrack.clips.add(newClip);
                list.add(newTrack);
                return;
            }
        }
    }

    @Override
    public void extract(MediaExtractor self) throws IOException {
        switch (kind) {
            // The null argument means no request headers are sent with the Uri.
            case 1:
                self.setDataSource((Context) payload, (Uri) extra, null);
                return;
            default: {
                Context context = (Context) payload;
                LoopInfo info = (LoopInfo) extra;
                // Reads from the assets path LoopLibrary/ plus info.style; try-with-resources
                // closes the descriptor after setDataSource, and an IOException from a missing
                // asset propagates to the caller.
                try (AssetFileDescriptor desc = context.getAssets().openFd("LoopLibrary/" + info.style)) {
                    self.setDataSource(desc);
                }
                return;
            }
        }
    }

    @Override
    public void onTick(int bar) {
        SongEditingActivity activity = (SongEditingActivity) payload;
        SongPlayer64 player64 = (SongPlayer64) extra;
        float[] factors = SongEditingActivity.zoomFactors;
        // The reset runs through runOnUiThread, and kind is not consulted in this method.
        activity.runOnUiThread(new DelayedReset(activity, player64, bar, 6));
    }

    @Override
    public void onSpan(String para, String line, long start, long end) {
        Track2 audioTrack = (Track2) payload;
        Timeline timeline = (Timeline) extra;
        ArrayList clips = audioTrack.clips;
        // A new ClipTimeMapper and TrackSearchCallback are built on every call, both sharing the
        // same timeline.
        Localization.updateSectionLabels(para, line, clips, start, end, new ha.ClipTimeMapper(timeline, 4), new TrackSearchCallback(audioTrack, timeline, clips, 0));
    }
}
