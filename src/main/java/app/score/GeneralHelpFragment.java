/*
 * Inflates the help layout, renders the support text resource as HTML into its label, and wires
 * the review button to a FragmentClickListener with action 5. The view is inflated with
 * attachToRoot false, because the fragment returns the view and its container attaches it.
 */
package app.score;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.FragmentClickListener;
import com.sc.scorecreator.R;

/** Shows the support content and a review button. */
public class GeneralHelpFragment extends Fragment {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View inflate = layoutInflater.inflate(R.layout.fragment_general_help, viewGroup, false);
        ((TextView) inflate.findViewById(R.id.lblSupportContent)).setText(Html.fromHtml(getString(R.string.support_content)));
        ((Button) inflate.findViewById(R.id.btnReview)).setOnClickListener(new FragmentClickListener(this, 5));
        return inflate;
    }

    @Override
    public final void onResume() {
        // Nothing is reloaded here.
        super.onResume();
    }
}
