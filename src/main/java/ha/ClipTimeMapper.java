package ha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.sc.scorecreator.R;

import java.util.Locale;

import app.model.AudioClip;
import app.model.MetadataAccessor;
import app.notes.Note;
import app.score.EditSectionsDialog;
import app.score.NoteEditorDialog;
import app.score.ResultCallback;
import app.score.SectionMenuListener;
import app.ui3.CancelListener;
import app.web.Timeline;
import layout.SectionSliderView;
import music.Localization;

/**
 * Reads and writes the take group (name, written by setLabel), take (label: the source key),
 * times and mute state ("enabled" is muted) of the audio clips of a track, for the take and section labelling in music.Localization. Times are ticks: a clip ends at its start
 * plus its length converted through the timeline.
 * Kind 27: a tapped section of the sections dialog (owner) offers renaming or deleting it.
 * Kind 20: owner is the photo recognizer screen a scan page belongs to, so the page can close it.
 * Kinds 18 and 23: the OK of an alert closes the screen in owner (an export, a song import).
 * Kind 29: the note roll of a NoteEditorDialog commits its notes when closed and enables delete
 * while a note is selected.
 */
public final class ClipTimeMapper implements MetadataAccessor, SectionSliderView.SectionListener, CancelListener, ResultCallback {
    public final Object owner;
    public final int kind;

    public ClipTimeMapper(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public boolean isEnabled(Object item) {
        return ((AudioClip) item).muted;
    }

    @Override
    public String getLabel(Object item) {
        return Localization.sourceKey((AudioClip) item);
    }

    @Override
    public void setLabel(Object item, String label) {
        ((AudioClip) item).takeGroup = label;
    }

    @Override
    public long getStartTime(Object item) {
        return ((AudioClip) item).start;
    }

    @Override
    public long getEndTime(Object item) {
        return ((AudioClip) item).endSample((Timeline) owner);
    }

    @Override
    public String getName(Object item) {
        return ((AudioClip) item).takeGroup;
    }

    @Override
    public void setEnabled(Object item, boolean enabled) {
        ((AudioClip) item).muted = enabled;
    }

    @Override
    public void onSectionTapped(int index) {
        EditSectionsDialog dialog = (EditSectionsDialog) owner;
        Context context = dialog.context;
        String[] items = {context.getString(R.string.section_rename_title),
                String.format(Locale.US, context.getString(R.string.section_delete_title), dialog.sectionLabels.get(index))};
        new AlertDialog.Builder(context).setItems(items, new SectionMenuListener(dialog, index)).show();
    }

    @Override
    public void onCancel2() {
        ((Activity) owner).finish();
    }

    @Override
    public void onClosed() {
        ((NoteEditorDialog) owner).commitNotes();
    }

    @Override
    public void onSelected(Note note) {
        ((NoteEditorDialog) owner).setDeleteEnabled(note != null);
    }
}
