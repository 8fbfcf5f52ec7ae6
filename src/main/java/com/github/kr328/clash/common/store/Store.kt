package com.github.kr328.clash.common.store

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class StoreProvider(val preferences: SharedPreferences)

fun SharedPreferences.asStoreProvider(): StoreProvider = StoreProvider(this)

/** Property delegates over one preference file; writes are applied at once in memory. */
class Store(val provider: StoreProvider) {
    fun long(key: String, defaultValue: Long) =
        Property({ getLong(key, defaultValue) }) { putLong(key, it) }

    fun boolean(key: String, defaultValue: Boolean) =
        Property({ getBoolean(key, defaultValue) }) { putBoolean(key, it) }

    fun string(key: String, defaultValue: String?) =
        Property({ getString(key, defaultValue) }) { putString(key, it) }

    inner class Property<T>(
        private val read: SharedPreferences.() -> T,
        private val write: SharedPreferences.Editor.(T) -> Unit,
    ) : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = provider.preferences.read()

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            provider.preferences.edit().apply { write(value) }.apply()
        }
    }
}
