/*
 * Shows a cancellable alert holding the given text with one OK button, optionally calling a
 * notifier after that button is pressed.
 */
package com.sc.scorecreator.render.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sc.scorecreator.R;

public class ShowMessageDialog {

	public static void showMessage(Activity activity, String text,
			final MessageDialogNotifier notifier) {

		// On a finishing activity nothing is shown and the notifier is never called.
		if (activity.isFinishing())
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(text);
		builder.setCancelable(true);
		builder.setPositiveButton(ApplicationData.appContext.getString(R.string.question_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.cancel();
						// The notifier runs only from the OK button; closing the dialog with the
						// back key skips it.
						if (notifier != null)
							notifier.callback();
					}
				});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	public static void showMessage(Activity activity, String text) {
		ShowMessageDialog.showMessage(activity, text, null);
	}

	public interface MessageDialogNotifier {
		void callback();
	}

}
