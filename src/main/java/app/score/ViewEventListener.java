/*
 * Callback that receives the source view of an action and an int code.
 */
package app.score;

import android.view.View;

public interface ViewEventListener { void onViewAction(View src, int dir); }
