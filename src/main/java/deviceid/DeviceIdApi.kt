/*
 * Requests a server-issued device identifier, or renews an existing one, by posting the integer
 * app id and a freshly collected DeviceInfo as JSON to the SDK host, with the app-id header, app
 * key and auth. Each method returns the parsed DeviceIdResponse only when the server reports
 * success, and null otherwise.
 */
package deviceid

import com.zalsabex.sdk.SdkConfig
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.networking.ApiResponse
import com.zalsabex.sdk.networking.HttpClient

internal interface DeviceIdApi {
    companion object {
        fun generateDeviceId(): DeviceIdResponse? {
            // DeviceInfo() collects device data as it is built, so each call sends current values.
            val requestData = mapOf(
                "app_id" to SdkFacade.getAppIdAsInt(),
                "data" to DeviceInfo()
            )

            val response = HttpClient.getInstance().post(
                SdkConfig.getMsdkHost() + "/device/api/v1/android/device-id:generate",
                data = requestData,
                sendAppIdHeader = true,
                appKey = SdkFacade.getAppKey(),
                requiresAuth = true,
                contentType = HttpClient.ContentType.JSON
            )

            // A null response, a failed parse, an unsuccessful result or a missing value all give
            // null.
            response?.let { ApiResponse.parseTyped(it, DeviceIdResponse::class.java)?.takeIf { result -> result.isSuccess() }?.getValue() }?.let {
                return it
            }
            return null
        }

        /**
         * Sends the same request as generateDeviceId, plus the current device_id, to the refresh
         * endpoint.
         */
        fun refreshDeviceId(deviceId: String): DeviceIdResponse? {
            val requestData = mapOf(
                "device_id" to deviceId,
                "app_id" to SdkFacade.getAppIdAsInt(),
                "data" to DeviceInfo()
            )

            val response = HttpClient.getInstance().post(
                SdkConfig.getMsdkHost() + "/device/api/v1/android/device-id:refresh",
                data = requestData,
                sendAppIdHeader = true,
                appKey = SdkFacade.getAppKey(),
                requiresAuth = true,
                contentType = HttpClient.ContentType.JSON
            )

            response?.let { ApiResponse.parseTyped(it, DeviceIdResponse::class.java)?.takeIf { result -> result.isSuccess() }?.getValue() }?.let {
                return it
            }
            return null
        }
    }
}
