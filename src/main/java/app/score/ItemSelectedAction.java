/*
 * Turns a chosen position in a list of names into a filter on the loop library dialog.
 */
package app.score;

import java.util.ArrayList;

public final class ItemSelectedAction implements IndexCallback2 {
	public final LoopLibraryDialog owner;
	public final ArrayList names;
	public final boolean useAlternateKey;

	public ItemSelectedAction(LoopLibraryDialog loopLibraryDialog, boolean useAlternateKey, ArrayList candidateKeys) {
		this.owner = loopLibraryDialog;
		this.useAlternateKey = useAlternateKey;
		this.names = candidateKeys;
	}

	@Override
	public final void accept(int n) {
		// The filter key is 10 when useAlternateKey is set, else 11; n must be a valid index into
		// names or get throws.
		final int key = useAlternateKey ? 10 : 11;
		final String value = (String) names.get(n);
		owner.setFilter(key, value);
	}
}
