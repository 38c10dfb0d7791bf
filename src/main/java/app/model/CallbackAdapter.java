package app.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Trace;

import com.google.firebase.FirebaseCommonRegistrar;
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
import app.tasks.UiTask;
import app.ui3.TickListener;
import app.web.Timeline;

/**
 * One object serves several callback interfaces; kind and the interface method called decide how
 * payload and extra are cast.
 */
public final class CallbackAdapter implements SpanListener, ExtractorCallback, u9.d_2, q6.b_2, p6.f_2, TickListener, RowLabelSource, ListPopulator, ListConsumer {

    // Selects which of the bundled callback bodies runs.
    public final int kind;
    /**
     * Each branch casts payload and extra to its own types, so a mismatch with kind throws
     * ClassCastException.
     */
    public final Object payload;
    public final Object extra;

    public CallbackAdapter(int kind, Object payload, Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Appends exactly one element. Kind 11 builds a Track2 from a name and clip list; any other
     * kind copies a Track and adds one Clip to the copy.
     */
    @Override
    public void populate(ArrayList list) {
        switch (kind) {
            case 11: {
                String name = (String) payload;
                ArrayList clips = (ArrayList) extra;
                Track2 track = new Track2(name);
                for (Object o : clips) {
                    AudioClip clip = (AudioClip) o;
                    AudioClip newClip = new AudioClip(clip);
                    track.clips.add(newClip);
                }
                // Sorting runs after every clip is added, so the result does not depend on the
                // order of the given list.
                track.sortClips();
                list.add(track);
                return;
            }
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

    /**
     * Kind 3 reports a single attribute for the given name; any other kind creates a component
     * inside a trace section.
     */
    @Override
    public Object b(g2.p_2 container) {
        switch (kind) {
            case 3: {
                String name = (String) payload;
                com.google.firebase.storage.l_2 extractor = (com.google.firebase.storage.l_2) extra;
                Context context = (Context) container.a(Context.class);
                // Stays empty when ApplicationInfo or the installer package is null.
                String os = "";
                String osName;
                switch (extractor.a) {
                    case 14:
                        ApplicationInfo info = context.getApplicationInfo();
                        if (info != null) {
                            os = String.valueOf(info.targetSdkVersion);
                        }
                        return new ha.a_2(name, os);
                    case 15:
                        ApplicationInfo info2 = context.getApplicationInfo();
                        if (info2 != null) {
                            os = String.valueOf(info2.minSdkVersion);
                        }
                        return new ha.a_2(name, os);
                    case 16:
                        // The first matching feature wins, so a device reporting several is
                        // labelled by the earliest check. With no match the label is empty.
                        if (context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                            osName = "tv";
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                            osName = "watch";
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                            osName = "auto";
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                            osName = "embedded";
                        } else {
                            osName = "";
                        }
                        return new ha.a_2(name, osName);
                    default: {
                        String pkgName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                        if (pkgName != null) {
                            os = FirebaseCommonRegistrar.a(pkgName);
                        }
                        return new ha.a_2(name, os);
                    }
                }
            }
            default: {
                String name = (String) payload;
                u9.a_2 component = (u9.a_2) extra;
                // The finally block keeps beginSection and endSection paired even when creation
                // throws.
                try {
                    Trace.beginSection(name);
                    return component.f.b(container);
                } finally {
                    Trace.endSection();
                }
            }
        }
    }

    @Override
    public Object g() {
        switch (kind) {
            case 5: {
                o6.i_2 uploader = (o6.i_2) payload;
                Iterable iterable = (Iterable) extra;
                p6.h_2 store = (p6.h_2) uploader.c;
                // An empty iterable skips the delete, so no statement is compiled.
                if (iterable.iterator().hasNext()) {
                    String sql = "DELETE FROM events WHERE _id in " + p6.h_2.i(iterable);
                    store.a().compileStatement(sql).execute();
                }
                return null;
            }
            default: {
                o6.i_2 uploader = (o6.i_2) payload;
                Map map = (Map) extra;
                // The map must be a HashMap; any other Map implementation fails the cast.
                for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) map).entrySet()) {
                    Integer status = (Integer) entry.getValue();
                    String msg = (String) entry.getKey();
                    ((p6.h_2) ((p6.c_2) uploader.i)).g(status.intValue(), l6.c_2.INVALID_PAYLOD, msg);
                }
                return null;
            }
        }
    }

    /**
     * Loads events for the context up to the limit config.b, tops up from the other priorities,
     * then attaches each event's metadata.
     */
    @Override
    public Object apply(Object object) {
        p6.h_2 store = (p6.h_2) payload;
        i6.i_2 transportContext = (i6.i_2) extra;
        SQLiteDatabase db = (SQLiteDatabase) object;
        p6.a_2 config = store.d;
        ArrayList events = store.e(db, transportContext, config.b);
        for (f6.c_2 priority : f6.c_2.values()) {
            // The context's own priority was already loaded by the first query.
            if (priority != transportContext.c) {
                // For example, with a limit of 200 and 150 events already found, the next priority
                // is asked for at most 50.
                int remaining = config.b - events.size();
                // Stops once the limit is reached. The value can also be negative if a query
                // returned more than it was asked for.
                if (remaining <= 0) {
                    break;
                }
                androidx.lifecycle.v0_2 builder = i6.i_2.a();
                builder.G(transportContext.a);
                if (priority == null) {
                    throw new NullPointerException("Null priority");
                }
                builder.d = priority;
                builder.c = transportContext.b;
                events.addAll(store.e(db, builder.b(), remaining));
            }
        }
        Map foundEvents = new HashMap();
        StringBuilder append = new StringBuilder("event_id IN (");
        for (int i = 0; i < events.size(); i++) {
            append.append(((p6.b_2) events.get(i)).a);
            if (i < events.size() - 1) {
                append.append(',');
            }
        }
        append.append(')');
        String selection = append.toString();
        Cursor cursor = db.query("event_metadata", new String[]{"event_id", "name", "value"}, selection, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Keys are boxed Long values, matching the autoboxed lookups further down.
                Set set = (Set) foundEvents.get(id);
                if (set == null) {
                    set = new HashSet();
                    foundEvents.put(id, set);
                }
                set.add(new p6.g_2(cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        // Events with no metadata rows stay unchanged. The rest are replaced in place, which keeps
        // order and size.
        ListIterator iterator = events.listIterator();
        while (iterator.hasNext()) {
            p6.b_2 event = (p6.b_2) iterator.next();
            long eventId = event.a;
            if (foundEvents.containsKey(eventId)) {
                n.e2_2 builder = event.c.c();
                for (p6.g_2 metadata : (Set<p6.g_2>) foundEvents.get(eventId)) {
                    builder.a(metadata.a, metadata.b);
                }
                iterator.set(new p6.b_2(eventId, event.b, builder.b()));
            }
        }
        return events;
    }

    @Override
    public void extract(MediaExtractor self) throws IOException {
        switch (kind) {
            case 1:
                self.setDataSource((Context) payload, (Uri) extra, null);
                return;
            default: {
                Context context = (Context) payload;
                LoopInfo info = (LoopInfo) extra;
                // The descriptor is closed when the block exits, including when setDataSource
                // throws.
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
        // runOnUiThread runs the task immediately on the UI thread, otherwise it posts it there.
        activity.runOnUiThread(new UiTask(activity, player64, bar, 6));
    }

    @Override
    public void onSpan(String para, String line, long start, long end) {
        Track2 track2 = (Track2) payload;
        Timeline timeline = (Timeline) extra;
        ArrayList clips = track2.clips;
        ScoreUtils.updateSectionLabels(para, line, clips, start, end, new ha.c_2(timeline, 4), new TrackSearchCallback(track2, timeline, clips, 0));
    }
}
