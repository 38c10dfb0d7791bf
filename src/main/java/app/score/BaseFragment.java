package app.score;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the tab pages: createView inflates the page, and setupViews looks up and binds its
 * views once the view exists (rootView holds it).
 */
public abstract class BaseFragment extends Fragment {
    public View rootView;

    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    public void setupViews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(inflater, container);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }
}
