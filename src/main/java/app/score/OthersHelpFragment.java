package app.score;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sc.scorecreator.R;

/**
 * Help page that shows the fragment_others_help layout.
 */
public class OthersHelpFragment extends m4.m_2 {

    @Override
	public final void D() {
		M = true;
	}
	
	
    @Override
    public final void z(Bundle savedInstanceState) {
        super.z(savedInstanceState);
        BaseBundle arguments = p;
        if (arguments != null) {
            arguments.getString("param1");
            p.getString("param2");
        }
    }

    @Override
    public final View A(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the container only supplies layout params and the view is not
        // added to it here.
        return inflater.inflate(R.layout.fragment_others_help, container, false);
    }
}
