package app.course;

import android.content.Context;

/**
 * State of the mixing course shared with the songs list: after the course has saved its practice
 * song (folder and file name below), openSongPending asks the songs tab to open it when it
 * resumes.
 */
public final class CourseState {
    public static boolean openSongPending;

    /** Folder and file name of the practice song the course saved last. */
    public static String folderName;
    public static String songName;

    /** The practice song to open, as prepareSong hands it to the songs list. */
    public static final class PreparedSong {
        public final Object songName;

        public PreparedSong(Object songName) {
            this.songName = songName;
        }
    }

    public static String currentFolderName() {
        return folderName;
    }

    public static PreparedSong prepareSong(Context context) {
        return new PreparedSong(songName);
    }
}
