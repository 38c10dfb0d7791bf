/*
 * Handles a click for one of two hosts, chosen by kind: a NewSongActivity, where the click deletes
 * a Marker from its sections and redraws the section rows, or a CardPopupMenu, where the clicked
 * MenuItem goes to the menu's listener and the popup then closes.
 */
package app.ui4;

import android.view.MenuItem;
import android.view.View;

import com.sc.scorecreator.NewSongActivity;

import app.model.Marker;
import app.score.CardPopupMenu;


/**
 * Kind 0 removes a section, and other kinds forward a popup menu
 * click.
 */
public final class ActionClickListener implements View.OnClickListener {
	public final int kind;
	public final Object host;
	public final Object item;

	public ActionClickListener(int kind, Object host, Object item) {
		this.kind = kind;
		this.host = host;
		this.item = item;
	}

	@Override
	public final void onClick(View view) {
		switch (kind) {
			case 0:
				{
					NewSongActivity activity = (NewSongActivity) host;
					// With no section list there is nothing to remove, so the keyboard, the rows
					// and the spinner are all left as they are.
					if (activity.sections == null) {
						return;
					}
					activity.hideKeyboard();
					activity.sections.remove((Marker) item);
					activity.refreshSectionRows();
					// The pending flag is set before setSelection, and only when the selection
					// really moves to position 9.
					if (activity.songStructureSpinner.getSelectedItemPosition() != 9) {
						activity.structureChangePending = true;
						activity.songStructureSpinner.setSelection(9);
					}
				}
				break;
			default:
				{
					CardPopupMenu m = (CardPopupMenu) host;
					MenuItem.OnMenuItemClickListener listener = m.itemClickListener;
					if (listener != null) {
						listener.onMenuItemClick((MenuItem) item);
					}
					// The popup closes after the listener has run, and it also closes when no
					// listener is set.
					if (m.popupWindow != null) {
						m.popupWindow.dismiss();
					}
				}
				break;
		}
	}
}
