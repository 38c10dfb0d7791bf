/*
 * Shows the lyrics and chords tab by inflating its layout resource into the fragment's view.
 * Arguments named "param1" and "param2" are read when present, but neither value is stored.
 */
package app.score;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.sc.scorecreator.R;

/**
 * Lyrics and chords tab content.
 */
public class LyricsChordFragment extends Fragment {

    public LyricsChordFragment() {}
    @Override public final void onStart() { super.onStart(); }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseBundle p = getArguments();
        if (p != null) {
            p.getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves the inflated view detached, because the fragment
        // manager adds the returned view to the container itself.
        return inflater.inflate(R.layout.fragment_lyrics_chord, container, false);
    }

}
