/*
 * Opens one MediaDrm object for the Widevine scheme per instance and reads its vendor and
 * device-unique id. Each getter returns "" when the DRM object is missing or a read throws.
 * Instances hold a native resource, so callers should close them, for example through use.
 */
package com.zalsabex.sdk.deviceId

import android.media.MediaDrm
import android.os.Build
import com.zalsabex.sdk.helper.DefaultCountryProvider
import java.util.UUID

class DrmDeviceId : AutoCloseable {

    private val widevineUuid = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    /**
     * Stays null when the device cannot create this DRM, and the getters turn that into "".
     */
    private val drm: MediaDrm? = try {
        MediaDrm(widevineUuid)
    } catch (e: Exception) {
        null
    }

    private fun toHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(DefaultCountryProvider.getLocale(), it.toInt() and 0xFF) }

    private fun getDrm(): MediaDrm? = drm

    fun getVendor(): String = try {
        getDrm()?.getPropertyString(MediaDrm.PROPERTY_VENDOR).orEmpty()
    } catch (e: Exception) {
        ""
    }

    fun getUniqueId(): String = try {
        val idBytes = getDrm()?.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID) ?: byteArrayOf()
        if (idBytes.isEmpty()) "" else toHex(idBytes)
    } catch (e: Exception) {
        ""
    }

    override fun close() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            drm?.release()
        } else {
            drm?.release()
        }
    }
}
