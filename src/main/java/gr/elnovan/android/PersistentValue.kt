/*
 * Property delegate that returns the in-memory value, else the persisted value under key, else the
 * default; setting updates both memory and storage.
 */
package gr.elnovan.android

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PersistentValue<T>(val key: String, private val defaultValueProvider: () -> T, private val persistGet: (key: String) -> T?, private val persistSet: (key: String, value: T) -> Unit) : ReadWriteProperty<Any, T> {

    private var mValue: T? = null

    /**
     * The default is neither cached nor stored, so it is computed on each read until set.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>): T = mValue ?: persistGet(key) ?: defaultValueProvider()

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        mValue = value
        persistSet(key, value)
    }

}
