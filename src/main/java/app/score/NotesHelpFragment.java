/*
 * Shows the notes help layout in a fragment and reads its optional string arguments.
 */
package app.score;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sc.scorecreator.R;

import androidx.fragment.app.Fragment;

public class NotesHelpFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // false is passed so the view is not attached here; the fragment system adds it to the
        // container.
        return layoutInflater.inflate(R.layout.fragment_notes_help, viewGroup, false);
    }

    @Override
    public final void onStart() {
        // Nothing else happens on start.
        super.onStart();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        BaseBundle baseBundle = getArguments();
        // getArguments returns null when the fragment was created without arguments, so the reads
        // are guarded.
        if (baseBundle != null) {
            baseBundle.getString("param1");
            getArguments().getString("param2");
        }
    }
}
