/*
 * Builds a MeasurementImpl around a new y4.b_2 only when the SDK and version checks pass, and
 * returns null otherwise; subclasses implement registerSource.
 */
package measurement

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.InputEvent

abstract class MeasurementManager {
    companion object {
        @JvmStatic
        fun obtain(context: Context): MeasurementImpl? {
            Log.d("MeasurementManager", "AdServicesInfo.version=" + if (Build.VERSION.SDK_INT >= 30) u4.a_2.a.a() else 0)
            // The delegate is only created from version 5 on.
            val service =
                if ((if (Build.VERSION.SDK_INT >= 30) u4.a_2.a.a() else 0) >= 5) {
                    y4.b_2(context)
                } else null
            return if (service != null) MeasurementImpl(service) else null
        }
    }
    abstract fun registerSource(attributionSource: Uri, event: InputEvent?): l9.a_2
}
