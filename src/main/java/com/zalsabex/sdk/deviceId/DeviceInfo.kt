/*
 * Reads device properties for callers. Build constants are returned directly, a few named
 * Settings.Secure values go through readSecureSetting, the IMEI is read only when phone-state
 * permission is held, and a per-install UUID is kept in the app's preferences. The settings and
 * IMEI readers return an empty string instead of throwing, so callers can treat "" as unavailable.
 */
package com.zalsabex.sdk.deviceId

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.exts.getPrefs
import com.zalsabex.sdk.helper.PhonePermissions
import telephony.TelephonyIds
import java.util.UUID

object DeviceInfo {
    private fun readSecureSetting(context: Context, name: String): String {
        return try {
            // A null setting and any exception from the resolver both collapse to "", so an absent
            // value and an unreadable one look the same.
            Settings.Secure.getString(context.contentResolver, name) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getAdvertisingId(context: Context): String = readSecureSetting(context, "ad_aaid")
    fun getAndroidId(context: Context): String = readSecureSetting(context, Settings.Secure.ANDROID_ID)

    fun getOsVersion(): String = Build.VERSION.RELEASE
    fun getSdkInt(): Int = Build.VERSION.SDK_INT
    fun getManufacturer(): String = Build.MANUFACTURER
    fun getBuildTime(): Long = Build.TIME
    fun getBuildDisplay(): String = Build.DISPLAY
    fun getBuildId(): String = Build.ID
    /**
     * ABIs are joined in the device's preference order, for example "arm64-v8a,armeabi-v7a".
     */
    fun getSupportedAbis(): String = Build.SUPPORTED_ABIS.joinToString(",")
    fun getModel(): String = Build.MODEL
    fun getFingerprint(): String = Build.FINGERPRINT
    fun getGcboosterUuid(context: Context): String = readSecureSetting(context, "gcbooster_uuid")
    fun getHardware(): String = Build.HARDWARE

    fun getImei(context: Context): String {
        // Checked first so that no telephony call is made without permission; the catch still
        // covers a SecurityException raised anyway.
        if (!PhonePermissions.hasPhoneStatePermission(context)) return ""
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // A missing TelephonyManager or a null id gives "".
            tm?.let { TelephonyIds.getImei(it) } ?: ""
        } catch (e: SecurityException) {
            ""
        }
    }
    fun getMqsUuid(context: Context): String = readSecureSetting(context, "key_mqs_uuid")
    fun getProduct(): String = Build.PRODUCT

    // 从 SharedPreferences 获取 UUID，如果没有则生成一个新的 UUID 并保存
    fun getOrCreateUuid(): String {
        val context = SdkFacade.getAppContext()
        val prefs: SharedPreferences = context.getPrefs("com.ixtefen.msdk")

        val existingUuid = prefs.getString("uuid", "")
        // The first call stores a fresh random UUID, and later calls return that same value for as
        // long as the preference is kept.
        if (!existingUuid.isNullOrEmpty()) {
            return existingUuid
        }

        val newUuid = UUID.randomUUID().toString()
        val editor = prefs.edit()
        editor.putString("uuid", newUuid)
        editor.apply()

        return newUuid
    }

    fun getSocManufacturer(): String {
        // The SOC fields exist only from API 31 (S) onward, so older devices get "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return Build.SOC_MANUFACTURER!!
        } else {
            return ""
        }
    }
    fun getSocModel(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return Build.SOC_MODEL!!
        } else {
            return ""
        }
    }
}
