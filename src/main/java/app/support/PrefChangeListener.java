/*
 * Reacts to a change in one preference file. It checks every filter of the owning PrefWatcher and,
 * when any filter lists this file and the changed key, disables the app-wide pad state.
 */
package app.support;

import android.content.SharedPreferences;

import app.web.AppContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final String fileName;
    public final PrefWatcher owner;

    public PrefChangeListener(PrefWatcher owner, String fileName) {
        this.owner = owner;
        this.fileName = fileName;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Locks the same monitor PrefWatcher holds while adding filters, so the list cannot change
        // during the scan.
        synchronized (owner) {
            PrefWatcher watcher = owner;
            ArrayList filters = watcher.filters;
            int size = filters.size();
            int index = 0;
            while (index < size) {
                Object elem = filters.get(index);
                index++;
                // A watched key of this preference file changed.
                if (((HashMap) ((PrefKeyFilter) elem).keysByFile).keySet().contains(fileName) && ((Set) ((HashMap) ((PrefKeyFilter) elem).keysByFile).get(fileName)).contains(key)) {
                    ((PadState) AppContainer.instance.padProvider.zzi()).setEnabled(false);
                }
            }
        }
    }
}
