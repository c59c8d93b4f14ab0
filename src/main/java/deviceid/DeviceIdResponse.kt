/*
 * Gson target for device-id replies; fields absent from the JSON stay 0 or empty.
 */
package deviceid

import com.google.gson.annotations.SerializedName

internal class DeviceIdResponse {
    @SerializedName("next_refresh_time") var nextRefreshTimeInSeconds: Long = 0
        private set

    @SerializedName("device_id") var deviceId: String = ""
        private set
}
