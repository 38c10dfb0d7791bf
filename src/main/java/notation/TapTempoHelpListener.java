package notation;

import android.app.Activity;
import android.view.View;

import app.ui3.AdSignalUtils;

import com.sc.scorecreator.R;

/** The tap tempo help button: tells how the tempo is tapped in. */
public final class TapTempoHelpListener implements View.OnClickListener {
    public final Activity activity;

    public TapTempoHelpListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.tap_tempo_help), null);
    }
}
