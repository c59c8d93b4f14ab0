/*
 * Keeps one server-issued device id cached as JSON in SharedPreferences and hands it out without
 * blocking where it can. Every read goes through readCache, which turns a missing or unparsable
 * entry into an empty record. fetchAndStore, the background block in getDeviceIdTask and doRefresh
 * all lock on the same object, re-read the cache inside the lock and write through saveRecord. The
 * enabled flag gates each public entry point, and a record that is already cached stays stored
 * while the flag is off.
 */
package com.zalsabex.sdk.deviceId

import android.content.SharedPreferences
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.exts.getPrefs
import com.zalsabex.sdk.exts.toJsonOrEmpty
import com.zalsabex.sdk.helper.SdkLogger
import com.zalsabex.sdk.networking.ApiClient
import deviceid.DeviceIdApi
import deviceid.DeviceIdResponse
import bolts.Task
import java.util.concurrent.atomic.AtomicBoolean

object DeviceIdManager {
    private val enabled: AtomicBoolean = AtomicBoolean(true)

    private fun getCachedDeviceId(): String {
        return readCache().deviceId
    }

    private fun readCache(): DeviceIdResponse {
        val prefs = getPrefs()
        // A missing key yields "", which skips parsing and leaves the default record.
        val json = prefs.getString(getPrefsKey(), "") ?: ""
        val gson = ApiClient.GSON
        var record = DeviceIdResponse()
        if (json.isNotEmpty()) {
            try {
                record = gson.fromJson(json, DeviceIdResponse::class.java)
            } catch (e: Exception) {
                // invalid cached json: fall back to an empty record
            }
        }
        return record
    }

    @JvmStatic
    fun getDeviceId(): String {
        // Returns the cached id at once, which may be empty, and starts a background fetch on
        // every call. That fetch stops early when an id is already cached, so on a first run this
        // returns "" and a later call sees the stored id.
        if (!enabled.get()) return ""
        val id = getCachedDeviceId()
        Task.callInBackground { fetchAndStore() }
        return id
    }

    private fun fetchAndStore() {
        synchronized(this) {
            // Re-checked under the lock so overlapping calls ask the API only once. saveRecord's
            // apply updates the in-memory prefs immediately, so the next thread to take the lock
            // sees the new id.
            if (getCachedDeviceId().isNotEmpty()) {
                return
            }
            val task = runCatching {
                DeviceIdApi.generateDeviceId()
            }
            // A thrown error or a null result is dropped silently and the cache stays empty, so
            // the next getDeviceId call tries again.
            if (task.isSuccess.not()) {
                return
            }
            val result = task.getOrNull() ?: return
            saveRecord(result)
        }
    }

    @JvmStatic
    fun getDeviceIdTask(): Task<String> {
        if (!enabled.get()) return Task.forResult("")
        val id = getCachedDeviceId()
        if (id.isNotEmpty()) {
            return Task.forResult(id)
        }
        // Unlike fetchAndStore, this block does not catch an exception from generateDeviceId, so
        // the returned Task faults; a null result completes it with "".
        return Task.callInBackground {
            synchronized(this) {
                val cached = getCachedDeviceId()
                if (cached.isNotEmpty()) {
                    cached
                } else {
                    val result = DeviceIdApi.generateDeviceId()
                    result?.let { saveRecord(it) }
                    result?.deviceId ?: ""
                }
            }
        }
    }

    private fun getPrefsKey(): String {
        // Picks one of two keys based on the environment, so each environment keeps its own cached
        // record.
        return if (SdkFacade.getEnvironment().isSandbox()) "deviceId" else "deviceId.sandbox"
    }

    private fun getPrefs(): SharedPreferences {
        val context = SdkFacade.getAppContext()
        return context.getPrefs("com.ixtefen.msdk.SERVICE_PREF")
    }

    @JvmStatic
    fun refreshDeviceId() {
        if (!enabled.get()) return
        Task.callInBackground {
            doRefresh()
        }
    }

    private fun doRefresh() {
        synchronized (this) {
            val record = readCache()
            val nextRefreshTime = record.nextRefreshTimeInSeconds
            val current = System.currentTimeMillis() / 1000L
            // Times are in seconds. With nextRefreshTimeInSeconds at 1000, a clock of 999 skips
            // the refresh and 1000 proceeds, because only a strictly later time blocks it.
            if (nextRefreshTime > current) {
                SdkLogger.info("too early to refresh device id, skip")
                return
            }
            val deviceId = record.deviceId
            if (deviceId.isEmpty()) {
                SdkLogger.info("device id is empty, skip to refresh device id")
                return
            }
            val refreshResult = DeviceIdApi.refreshDeviceId(deviceId)
            // A failed refresh leaves the old record in place, so the current id stays in use.
            if (refreshResult == null) {
                SdkLogger.error("refresh device id failed")
                return
            }
            saveRecord(refreshResult)
        }
    }

    private fun saveRecord(record: DeviceIdResponse) {
        val editor = getPrefs().edit()
        val key = getPrefsKey()
        // If serialisation fails, an empty string is written, which readCache then treats as no
        // record.
        editor.putString(key, ApiClient.GSON.toJsonOrEmpty(record))
        editor.apply()
    }

    @JvmStatic
    fun setEnabled(isEnabled: Boolean) {
        enabled.set(isEnabled)
    }
}
