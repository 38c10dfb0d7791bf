package app.score;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sc.scorecreator.R;

/**
 * Lyrics and chords tab content.
 */
public class LyricsChordFragment extends m4.m_2 {

    public LyricsChordFragment() {}
    @Override public final void D() { M = true; }


    @Override
    public final void z(Bundle savedInstanceState) {
        super.z(savedInstanceState);
        BaseBundle p = this.p;
        if (p != null) {
            p.getString("param1");
            this.p.getString("param2");
        }
    }

    @Override
    public final View A(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the container only supplies layout params and the fragment
        // framework attaches the view.
        return inflater.inflate(R.layout.fragment_lyrics_chord, container, false);
    }

}
