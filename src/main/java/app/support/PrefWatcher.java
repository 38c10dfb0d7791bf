/*
 * Watches selected preference keys. When a settings flag allows it, registerListeners parses a
 * string setting into a map from preference file name to keys. It then registers one
 * PrefChangeListener for each file not yet watched and appends the map as a PrefKeyFilter. This
 * object's monitor guards both collections, and PrefChangeListener locks it too.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.ads.AdsSettings;

import app.web.AppContainer;

import com.google.android.gms.internal.ads.zzbbn;
import com.google.android.gms.internal.ads.zzbbw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

public final class PrefWatcher {

    public final Context context;
    /**
     * Keeps each listener strongly reachable, since SharedPreferences does not keep strong
     * references to listeners, and stops a file from being registered twice.
     */
    public final HashMap<String, PrefChangeListener> listeners = new HashMap<>();
    public final ArrayList<PrefKeyFilter> filters = new ArrayList<>();

    public PrefWatcher(Context context) {
        this.context = context;
    }

    public final void registerListeners() {
        zzbbn flag = zzbbw.zzjz;
        AdsSettings settings = AdsSettings.instance;
        if (!((Boolean) settings.provider.zza(flag)).booleanValue()) return;

        Instrument instrument = AppContainer.instance.instrument;
        zzbbn keysFlag = zzbbw.zzjE;
        String keysJson = (String) settings.provider.zza(keysFlag);
        HashMap<String, Set<String>> filterMap = Instrument.parseKeys(keysJson);

        for (String fileName : filterMap.keySet()) {
            synchronized (this) {
                if (listeners.containsKey(fileName)) continue;

                SharedPreferences prefs;
                // The name __default__ selects the app's default preferences; any other name opens
                // a private named file (mode 0).
                if (Objects.equals(fileName, "__default__")) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                } else {
                    prefs = context.getSharedPreferences(fileName, 0);
                }

                PrefChangeListener listener = new PrefChangeListener(this, fileName);
                listeners.put(fileName, listener);
                prefs.registerOnSharedPreferenceChangeListener(listener);
            }
        }

        // Every call appends a new filter, even when all its files were already watched.
        PrefKeyFilter filter = new PrefKeyFilter(filterMap);
        synchronized (this) {
            filters.add(filter);
        }
    }
}
