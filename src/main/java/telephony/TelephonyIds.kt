/*
 * From Android O the IMEI getter is used, before that the deprecated getDeviceId; a null from
 * either becomes an empty string.
 */
package telephony

import android.os.Build
import android.telephony.TelephonyManager

/** The device's IMEI; "" where the system gives none. */
object TelephonyIds {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getImei(manager: TelephonyManager): String =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.imei else manager.deviceId).orEmpty()
}
