/*
 * Carries out a dialog button press, choosing the action by kind and casting target to the type
 * that action needs. Kind 0 cancels a stem export, and kind 1 handles the choices offered after
 * recording notes. Kind 2 opens the system details page for this app, and kind 3 uninstalls a loop
 * pack. Any other kind reopens a track list's audio-clip dialog. A target of the wrong type for
 * its kind fails with ClassCastException.
 */
package app.ui4;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.sc.scorecreator.R;
import com.sc.scorecreator.RecordingActivity;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.AudioEngine;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.io.File;
import java.util.ArrayList;

import app.export.StemExporter;
import app.handlers.CallbackAdapter;
import app.loops.LoopLibrary;
import app.loops.PackInfo;
import app.model.Clip;
import app.model.LoopCatalog;
import app.model.NoteEvent;
import app.notes.Note;
import app.notes.NoteUtils;
import app.recording.RawNote;
import app.recording.RecordingArgs;
import app.score.AudioRecordingDialog;
import app.score.NoteEditorDialog;
import app.score.TrackListView;
import app.ui3.AppSettings;
import app.ui3.ChordOption;
import app.ui3.ScoreBuilder2;
import app.recording.NoteBuffer;

public final class DialogActionListener implements DialogInterface.OnClickListener {
	/**
	 * Selects the switch branch in onClick. Values 0 to 3 have their own branches, and any other
	 * value falls to the default.
	 */
	public final int kind;
	/**
	 * Cast in onClick to StemExporter, RecordingActivity, AudioRecordingDialog, PackInfo or
	 * TrackListView, depending on kind.
	 */
	public final Object target;

	public DialogActionListener(Object target_, int kind_) {
		kind=kind_;
		target=target_;
	}

	@Override public final void onClick(DialogInterface dialog, int which) {
		switch (kind) {
// This only sets flags, which the export loop and the player read on their own side. The player
// field is null between stems because ExportTask clears it after each render, so the null check is
// needed.
case 0: final StemExporter exporter=(StemExporter) target; exporter.cancelled=true; final SongPlayer64 exportPlayer=exporter.player; if (exportPlayer!=null) exportPlayer.stopRequested=true; break;
case 1: 
		// DIVISIONS indexed by unitSelection gives the note length that choices 0 and 1 use.
		RecordingActivity activity=(RecordingActivity) target; final float[] levels=RecordingActivity.DIVISIONS; final NoteBuffer noteBuffer=activity.noteBuffer;
        // The dialog is dismissed first, so choice 0 can reopen the options through
        // showRecordedNotesDialog when building fails.
        dialog.dismiss();
        
        // Choice 0 builds a score from the recorded notes. If building throws, the error is
        // printed, pendingScoreModel keeps its old value and the options are offered again.
        if (which==0) {
        	activity.recordingsHandled=true;
        	final RawNote rawNote=new RawNote();
        	rawNote.noteLength=levels[activity.unitSelection];
        	// The split key index is the seek bar's progress while a split is active, and -1
        	// otherwise.
        	rawNote.splitKeyIndex=activity.isSplitActive()?activity.splittingPointSeek.getProgress():-1;
        	final ScoreBuilder2 scoreBuilder=new ScoreBuilder2(rawNote);
        	try { SongEditingActivity.instance.pendingScoreModel =scoreBuilder.buildScore(noteBuffer.recordedNotes, AppSettings.recordingArgs); }
        	catch (Exception e) { e.printStackTrace(); activity.showRecordedNotesDialog(); }
        } 
		else if (which==1) {
        	// The note editor is built only once and reused on later visits.
        	if (activity.noteEditorDialog==null) {
        		final ViewGroup parentView= activity.findViewById(R.id.rootLayout);
        		final CallbackAdapter handler=new CallbackAdapter(activity, 20);
        		activity.noteEditorDialog=new NoteEditorDialog(parentView, handler);
        	}
        	final RecordingArgs args=AppSettings.recordingArgs;
        	short ticksPerQuarter=args.timeSignature.getNumerator();
        	// Despite its name, ticksPerQuarter holds the time signature's numerator.
        	// writingTicksPerQuarterNote is 1920 divided by the denominator, with the denominator
        	// clamped to at least 1: 4 gives 480 and 8 gives 240. A screen shorter than 500dp
        	// counts as small.
        	int writingTicksPerQuarterNote=1920/Math.max(1,args.timeSignature.denominator); final boolean isSmallHeight=activity.getResources().getConfiguration().screenHeightDp < 500; final NoteEditorDialog noteDialog=activity.noteEditorDialog;
        	// The snap grid is the note length times 480, never below 30. A length of 0.25 gives
        	// 120, and 0.03125 gives 15, which is raised to 30.
        	final int snap=Math.max(30, Math.round(480.0f* levels[activity.unitSelection]));
            final boolean escalar=activity.isSplitActive();
            // When splitting is on, the seek progress picks a pitch from scalePitches, and notes
            // below that pitch go to hand 2.
            final int splitMidiNote=escalar?ScoreBuilder2.scalePitches[activity.splittingPointSeek.getProgress()]:-1;
            final ArrayList<Note> scoreNotes;
            final int n=noteBuffer.recordedNotes.size();
        	scoreNotes=new ArrayList<Note>(n);
    		for (int i=0;i < n;++i) {
    			final ChordOption note=noteBuffer.recordedNotes.get(i);
    			// Only notes without an event are skipped here. Unlike choice 2, rests are kept.
    			if (note.noteEvent==null) continue;
    			// Start and end are scaled by 480 and rounded to the nearest snap multiple. With
    			// start 1.1 and snap 120: 528/120 = 4.4, rounded to 4, so 480. A negative
    			// start becomes 0.
    			final int startTick=Math.max(0,(int)Math.round(480.0*note.start/snap)*snap);
    			// seconds is the end tick, snapped to the same grid as the start. Start 1.1 with
    			// duration 0.1 and snap 120 gives 576/120 = 4.8, rounded to 5, so 600 and a
    			// duration of 120. With duration 0.01, start and end both snap to 480, and the
    			// duration is raised to one snap.
    			final int seconds=(int)Math.round(480.0*(note.start+note.noteEvent.duration)/snap)*snap;
    			final Note scoreNote=new Note();
    			scoreNote.pitch=note.noteEvent.pitch;
    			scoreNote.tick=startTick;
    			scoreNote.duration=Math.max(snap, seconds-startTick);
    			scoreNote.velocity=80;
    			scoreNote.amplitude=0.7f;
    			scoreNote.hand=escalar&&scoreNote.pitch < splitMidiNote?2:1;
    			scoreNotes.add(scoreNote);
    		}
        	// Notes are sorted by tick before the editor receives them.
        	noteDialog.show(NoteUtils.sortedByTick(scoreNotes), ticksPerQuarter, writingTicksPerQuarterNote, args.tempo, activity.isSplitActive(), true);
    		
    		final NoteEditorDialog noteEditorDialog=activity.noteEditorDialog;
    		// Short screens show the title bar and hide the bottom buttons, and taller screens do
    		// the reverse.
    		noteEditorDialog.titleBar.setVisibility(isSmallHeight?View.VISIBLE:View.GONE);
    		noteEditorDialog.buttonsBottom.setVisibility(isSmallHeight?View.GONE:View.VISIBLE);  
    		noteEditorDialog.view.setVisibility(View.VISIBLE);
    		// bringToFront keeps the editor above its siblings in the root layout.
    		noteEditorDialog.view.bringToFront();
        } 
		else if (which==2) {
        	activity.recordingsHandled=true;
        	final Clip audioClip=new Clip();
        	final ArrayList<ChordOption> notesList;
        	notesList=noteBuffer.recordedNotes;
    		for (final ChordOption note : notesList) {
    			// Only notes with an event that are not rests become events. Tick is start × 480,
    			// clamped at 0. Duration is at least 60 ticks, so 0.05 gives 24 and is raised to
    			// 60.
    			if (note.noteEvent!=null&&!note.rest) {
    				// Ticks use a fixed 480 per unit of start here, with no snapping, unlike
    				// choice 1.
    				final NoteEvent event=new NoteEvent(); event.tick=(int)Math.max(0L, Math.round(note.start*480.0));
    				event.duration = (int)Math.max(60L,Math.round(Math.max(0.0f,note.noteEvent.duration)*480.0));
    				event.pitch=note.noteEvent.pitch;
    				event.velocity=80;
    				audioClip.events.add(event);
    			}
    		}
    		// Events are sorted first, so the content length is measured on the final order before
    		// it is set as the clip length.
    		audioClip.sortEvents();
    		audioClip.setLength(audioClip.getContentLength());
    		// An empty take hands nothing back and leaves the recording activity open. Otherwise
    		// the take is stored when the editing activity exists, and recording finishes either
    		// way.
    		if (!audioClip.events.isEmpty()) {
    			if (SongEditingActivity.instance!=null)
        			SongEditingActivity.instance.audioTake =audioClip;
            	activity.finish();
    		}
        } 
		else {
        	// Any other choice only marks the recordings as handled.
        	activity.recordingsHandled=true;
        }
		break;
// Opens the app's system details screen for this package, built from a package: URI.
case 2: final AudioRecordingDialog audioRecordingDialog=(AudioRecordingDialog) target; dialog.cancel(); String packageName=audioRecordingDialog.activity.getPackageName();final Uri uri1 = Uri.fromParts("package", packageName, null); audioRecordingDialog.activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri1));break;
case 3: final PackInfo pack=(PackInfo) target;
        final LoopLibrary library = LoopLibrary.getInstance();
        library.removePack(pack);
        // A sound-bank pack only has its .sf2 file deleted, after asking the engine to unload the
        // bank. Any Throwable, including a missing native library, is ignored. Other packs lose
        // their whole folder.
        if (pack.isSoundBank()) {
            try { AudioEngine.unloadSoundBank(1); } catch (Throwable ignored) { }
            final File bankFile = new File(library.getPackDir(pack), "SCAcoustic.sf2"); bankFile.delete();
        } else LoopLibrary.deleteRecursively(library.getPackDir(pack));
        // Entries in installed are removed while holding the library's lock, and the list is then
        // saved.
        synchronized (library) { library.installed.remove(pack.id);}
        library.saveInstalled();
        // The catalog, when one exists, reloads its packs from disk while holding the class lock.
        // Listeners are notified only after disk, library and catalog agree.
        synchronized (LoopCatalog.class) {
            final LoopCatalog catalog = LoopCatalog.instance;
            if (catalog != null) catalog.loadInstalledPacks(LoopCatalog.loadPackFolders());
        }
        library.notifyListeners(); break;
default: ((TrackListView) target).showAudioClipDialog();break;
		}
			}
}
