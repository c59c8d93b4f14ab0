/*
 * Implements SharedPreferences over a second private preferences file in which both entry names
 * and values are stored encrypted and Base64-encoded. open builds an instance only when the
 * settings store yields a non-empty seed; otherwise it returns emptyPreferences(). Reads encrypt
 * the requested name, look it up in the backing file, then decrypt and parse a tagged text value;
 * CryptoEditor writes in the reverse order. Registered listeners are wrapped so that they receive
 * plain names and this instance. At construction, entries in the plain file of the same name are
 * handed over to this instance.
 */
package com.zalsabex.sdk.cache

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.zalsabex.sdk.helper.AesCbcCipher
import com.zalsabex.sdk.helper.AesGcmCipher
import com.zalsabex.sdk.helper.AppSignatureHelper
import com.zalsabex.sdk.helper.copyPreferences
import com.zalsabex.sdk.helper.emptyPreferences
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey
import org.json.JSONArray

/**
 * The backing file is fileName plus "_crypto_v2"; the file named fileName itself is touched only
 * by clearStaleData.
 */
class CryptoSharedPreferences private constructor(
    private val context: Context,
    private val fileName: String,
    seed: String,
    private val delegate: SharedPreferences = context.getSharedPreferences("${fileName}_crypto_v2", Context.MODE_PRIVATE)
) : SharedPreferences {
    companion object {
        /**
         * Mixed into the key seed, so changing it alters the input to both key derivations.
         */
        private const val KEY_CRYPTO_DOMAIN = "com.ixtefen.sdk.android.security.CryptoSharedPreferenceV2.v1"

        /**
         * Synchronized on the companion, so concurrent open calls build instances one at a time.
         */
        @Synchronized
        fun open(context: Context, fileName: String): SharedPreferences {
            // Any exception while reading the seed or constructing the instance yields
            // emptyPreferences() rather than reaching the caller.
            return try {
                val seed = AppSignatureHelper.SettingsStore.getSeed()
                if (seed.isEmpty()) {
                    emptyPreferences()
                } else CryptoSharedPreferences(context, fileName, seed)
            } catch (e: Exception) {
                emptyPreferences()
            }
        }
    }

    /**
     * For package a.b and file prefs, this gives "a.b:<seed>:prefs:<domain>"; a different seed,
     * file or package gives different keys.
     */
    private val keySeed: String =
        listOf(context.packageName, seed, fileName, KEY_CRYPTO_DOMAIN)
            .joinToString(":")

    private val valueKey: SecretKey = AesGcmCipher.deriveKey(keySeed)

    /**
     * The ":keys" suffix makes the name key's input differ from the value key's, so names and
     * values never share a key input.
     */
    private val keyKey: SecretKey = AesCbcCipher.deriveKey("$keySeed:keys")

    /**
     * keySeed, valueKey and keyKey are declared above this block, so they are set before this
     * instance is handed to copyPreferences.
     */
    init {
        clearStaleData(context.getSharedPreferences(fileName, Context.MODE_PRIVATE))
    }

    override fun contains(key: String?): Boolean {
        // Lookups compare encrypted names, so they match only if encryptKey gives the same text
        // for the same name on every call; a null name is reported as absent.
        val encryptedKey = encryptKey(key) ?: return false
        return delegate.contains(encryptedKey)
    }

    override fun getAll(): Map<String, Any?> {
        // Entries whose names don't decrypt are left out. An entry whose value is not a string or
        // fails to decrypt or parse is still listed, with a null value.
        return delegate.all.mapNotNull { (rawKey, rawValue) ->
            val originalKey = decryptKey(rawKey) ?: return@mapNotNull null
            val encryptedValue = rawValue as? String
            val originalValue = encryptedValue?.let { evalue ->
                try {
                    decryptValue(evalue)?.let(::deserializeValue)
                } catch (_: Exception) {
                    null
                }
            }

            originalKey to originalValue
        }.toMap()
    }

    override fun getString(key: String?, defValue: String?): String? {
        return get(key, defValue)
    }

    override fun getStringSet(key: String?, defValues: Set<String>?): Set<String>? {
        return get(key, defValues)
    }

    override fun getInt(key: String?, defValue: Int): Int {
        return get(key, defValue)
    }

    override fun getLong(key: String?, defValue: Long): Long {
        return get(key, defValue)
    }

    override fun getFloat(key: String?, defValue: Float): Float {
        return get(key, defValue)
    }

    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        return get(key, defValue)
    }

    // A stored value of another type than the requested one yields the default.
    private inline fun <reified T> get(key: String?, default: T): T {
        val encryptedKey = encryptKey(key) ?: return default
        // A value that is not a String in the backing file yields the default.
        val encryptedValue = delegate.all[encryptedKey] as? String ?: return default

        val value = try {
            decryptValue(encryptedValue)?.let { deserializeValue(it) as? T }
        } catch (_: Exception) {
            null
        }
        return value ?: default
    }

    override fun edit(): SharedPreferences.Editor {
        return CryptoEditor(delegate.edit())
    }

    /**
     * The listener each caller registered, wrapped so that it hears the plain key name and this
     * instance; held here because the backing store keeps its listeners only weakly.
     */
    private val listeners = ConcurrentHashMap<SharedPreferences.OnSharedPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener>()

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        // A null listener is ignored; registering the same listener twice reuses its first
        // wrapper.
        delegate.registerOnSharedPreferenceChangeListener(listeners.getOrPut(listener ?: return) {
            // A null key, or one that fails to decrypt, reaches the caller's listener as null.
            SharedPreferences.OnSharedPreferenceChangeListener { _, key -> listener.onSharedPreferenceChanged(this, decryptKey(key)) }
        })
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        // Unregistering a listener that was never registered does nothing.
        delegate.unregisterOnSharedPreferenceChangeListener(listeners.remove(listener ?: return) ?: return)
    }

    private inner class CryptoEditor(private val delegate: SharedPreferences.Editor) :
        SharedPreferences.Editor {
        private fun encodeValue(value: Any?): String? {
            return encryptValue(serializeValue(value))
        }

        /**
         * A null value removes the entry. If encryption returns null the put is silently skipped,
         * and a null name skips the whole call.
         */
        private fun putEntry(key: String?, value: Any?): SharedPreferences.Editor {
            encryptKey(key)?.let { encryptedKey ->
                if (value == null) {
                    delegate.remove(encryptedKey)
                } else {
                    encodeValue(value)?.let { encryptedValue ->
                        delegate.putString(encryptedKey, encryptedValue)
                    }
                }
            }
            return this
        }

        override fun apply() {
            delegate.apply()
        }

        override fun clear(): SharedPreferences.Editor {
            // Clears the whole backing file, not just entries this instance wrote.
            delegate.clear()
            return this
        }

        override fun remove(key: String?): SharedPreferences.Editor {
            encryptKey(key)?.let(delegate::remove)
            return this
        }

        override fun putString(key: String?, value: String?): SharedPreferences.Editor {
            return putEntry(key, value)
        }

        override fun putStringSet(
            key: String?,
            values: MutableSet<String>?
        ): SharedPreferences.Editor {
            return putEntry(key, values)
        }

        override fun putInt(key: String?, value: Int): SharedPreferences.Editor {
            return putEntry(key, value)
        }

        override fun putLong(key: String?, value: Long): SharedPreferences.Editor {
            return putEntry(key, value)
        }

        override fun putFloat(key: String?, value: Float): SharedPreferences.Editor {
            return putEntry(key, value)
        }

        override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor {
            return putEntry(key, value)
        }

        override fun commit(): Boolean {
            return delegate.commit()
        }
    }

    // Values are stored as a one-letter type tag, a colon and the payload.
    private fun deserializeValue(value: String): Any? {
        // "i:42" yields 42 and "s:" yields ""; a one-character string is rejected. Bad numbers
        // throw, and get and getAll turn that into their default or null.
        if (value.length < 2) return null
        val encoded = value.substring(2)
        return when (value[0]) {
            'N' -> null
            's' -> encoded
            'i' -> encoded.toInt()
            'l' -> encoded.toLong()
            'f' -> encoded.toFloat()
            'b' -> encoded.toBoolean()
            'S' -> {
                val arr = JSONArray(encoded)
                buildSet {
                    for (index in 0 until arr.length()) {
                        // optString turns a JSON null element into an empty string rather than
                        // dropping it.
                        add(arr.optString(index))
                    }
                }
            }
            else -> null
        }
    }

    private fun decryptValue(value: String): String? {
        // Malformed Base64 yields null instead of an exception, so callers treat it like a failed
        // decryption.
        val data = runCatching { Base64.decode(value, Base64.NO_WRAP) }.getOrNull() ?: return null
        return AesGcmCipher.decrypt(valueKey, data)?.toString(Charsets.UTF_8)
    }

    private fun decryptKey(value: String?): String? {
        if (value == null) return null
        val data = runCatching { Base64.decode(value, Base64.NO_WRAP) }.getOrNull() ?: return null
        return AesCbcCipher.decrypt(keyKey, data)?.toString(Charsets.UTF_8)
    }
    private fun serializeValue(value: Any?): String {
        return when (value) {
            null -> "N:"
            is String -> "s:$value"
            is Int -> "i:$value"
            is Long -> "l:$value"
            is Float -> "f:$value"
            is Boolean -> "b:$value"
            is Set<*> -> {
                val arr = JSONArray()
                value.forEach {
                    // Only String elements are written; anything else in the set is dropped.
                    if (it is String) arr.put(it)
                }
                "S:$arr"
            }
            else -> throw IllegalArgumentException("Unsupported type: ${value::class.java}")
        }
    }
    private fun encryptValue(value: String): String? {
        val data = value.toByteArray(Charsets.UTF_8)
        return AesGcmCipher.encrypt(valueKey, data)?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    }
    private fun encryptKey(value: String?): String? {
        if (value == null) return null
        val data = value.toByteArray(Charsets.UTF_8)
        return AesCbcCipher.encrypt(keyKey, data)?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    private fun clearStaleData(preferences: SharedPreferences) {
        // The plain file is cleared only when copyPreferences returns true; otherwise its entries
        // stay in place for a later attempt.
        if (preferences.copyPreferences(this)) {
            preferences.edit().clear().apply()
        }
    }
}
