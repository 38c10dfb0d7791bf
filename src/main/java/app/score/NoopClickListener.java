/*
 * Click listener with an empty handler, so clicks on its view do nothing.
 */
package app.score;

import android.view.View;

public final class NoopClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
    }
}
