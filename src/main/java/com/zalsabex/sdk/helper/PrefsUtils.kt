/*
 * Copies every entry from one SharedPreferences into another in a single commit. It also supplies
 * a shared preferences object whose reads return the caller's defaults and whose editor discards
 * all changes. Because the empty editor's commit reports false, copying into the empty preferences
 * reports failure.
 */
package com.zalsabex.sdk.helper

import android.content.SharedPreferences

fun SharedPreferences.copyPreferences(target: SharedPreferences): Boolean {
    val values = all
    // An empty source returns false without opening the target's editor, so false means either
    // there was nothing to copy or the commit failed.
    if (values.isEmpty()) {
        return false
    }
    val editor = target.edit()
    // Entries of other types are skipped. Existing target keys that are absent from the source
    // stay untouched, since clear is never called.
    values.forEach { (key, value) ->
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            is Set<*> -> editor.putStringSet(key, (value as Set<String>).toSet())
            // A null string value acts as removal of that key in the target.
            null -> editor.putString(key, null)
        }
    }
    // commit writes synchronously and returns whether the write succeeded.
    return editor.commit()
}

/** Returns preferences that hold nothing and ignore every write. */
fun emptyPreferences(): SharedPreferences {
    return EmptyPreferences
}

private object EmptyEditor : SharedPreferences.Editor {
    override fun putString(key: String?, value: String?): SharedPreferences.Editor {
        return this
    }

    override fun putStringSet(key: String?, values: MutableSet<String>?): SharedPreferences.Editor {
        return this
    }

    override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor {
        return this
    }

    override fun putInt(key: String?, value: Int): SharedPreferences.Editor {
        return this
    }

    override fun putLong(key: String?, value: Long): SharedPreferences.Editor {
        return this
    }

    override fun putFloat(key: String?, value: Float): SharedPreferences.Editor {
        return this
    }

    override fun clear(): SharedPreferences.Editor {
        return this
    }

    override fun remove(key: String?): SharedPreferences.Editor {
        return this
    }

    /**
     * Reports false because nothing is ever stored.
     */
    override fun commit(): Boolean {
        return false
    }

    override fun apply() {
    }
}

private object EmptyPreferences : SharedPreferences {
    override fun getAll(): Map<String, *> {
        return emptyMap<String, Any?>()
    }

    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        return defValue
    }

    override fun getInt(key: String?, defValue: Int): Int {
        return defValue
    }

    override fun getLong(key: String?, defValue: Long): Long {
        return defValue
    }

    override fun getFloat(key: String?, defValue: Float): Float {
        return defValue
    }

    override fun getString(key: String?, defValue: String?): String? {
        return defValue
    }

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? {
        return defValues
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
    }

    override fun contains(key: String?): Boolean {
        return false
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
    }

    override fun edit(): SharedPreferences.Editor {
        return EmptyEditor
    }

}
