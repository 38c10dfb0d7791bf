package app.score;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sc.scorecreator.R;

import app.base.BaseActivity;

public class NotesHelpFragment extends BaseActivity {
    @Override // app.base.BaseActivity
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // attachToRoot is false, so the caller attaches the returned view.
        return layoutInflater.inflate(R.layout.fragment_notes_help, viewGroup, false);
    }

    @Override // app.base.BaseActivity
    public final void onStart() {
        // This only records that onStart ran.
        this.onStartCalled = true;
    }

    @Override // app.base.BaseActivity
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Arguments can be null when none were supplied, so both reads are guarded.
        BaseBundle baseBundle = this.arguments;
        if (baseBundle != null) {
            baseBundle.getString("param1");
            this.arguments.getString("param2");
        }
    }
}
