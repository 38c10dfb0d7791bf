/*
 * Reads the device's current network type from the system TelephonyManager.
 */
package app.support;

import android.content.Context;
import android.telephony.TelephonyManager;

public abstract class NetworkTypeProvider {

    public NetworkTypeProvider() {
    }

    public int getNetworkType2(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns one of TelephonyManager's NETWORK_TYPE constants.
        return tm.getNetworkType();
    }
}
