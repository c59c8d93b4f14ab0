/*
 * A property delegate that guards reads and writes of one value with a lock. Callers may pass in
 * their own lock to share it among several properties.
 */
package com.zalsabex.sdk.helper

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SynchronizedProperty<T>(private val lock: Any = Any(), private var value: T) :
    ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        synchronized(lock) {
            return value
        }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        synchronized(lock) {
            this.value = value
        }
    }
}
