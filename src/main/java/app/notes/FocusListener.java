/*
 * Turns a permanent or transient loss of audio focus into a type-1 stop task on the recorder's
 * main-thread handler; other focus changes are ignored.
 */
package app.notes;

import android.media.AudioManager;

public final class FocusListener implements android.media.AudioManager.OnAudioFocusChangeListener {
	public FocusListener(final AudioRecorder rec) {
		this.rec = rec;
	}

	public void onAudioFocusChange(final int focused) {
		switch (focused) {
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			rec.handler.post(new AudioTask(rec, 1));
		} // switch
	}

	public final AudioRecorder rec;
}
