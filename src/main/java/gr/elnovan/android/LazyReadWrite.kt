package gr.elnovan.android

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A [ReadWriteProperty] implementation, that supports lazy initialization for default receiver values ([Any]),
 * and allows to be set too.
 *
 * You should use it like so:
 *
 * ```
 * val thumbnail by lazyReadWrite { referenceToDefaultValue() }
 * ```
 *
 * @param initializer a function that returns the default value. Will be only evaluated once
 *
 * @return A [ReadWriteProperty] that has a default initializer, but can also be set
 */
internal inline fun <T> lazyReadWrite(crossinline initializer: () -> T?): ReadWriteProperty<Any, T> =
    object : ReadWriteProperty<Any, T> {
        var isInitialized = false
        var value: T? = null

        // The lock only covers first initialization, so the initializer runs at most once even
        // when several threads read at the same time.
        override fun getValue(thisRef: Any, property: KProperty<*>): T {
            synchronized(this) {
                if (!isInitialized) {
                    value = initializer()
                    isInitialized = true
                }
            }
            return value!!
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            // Marking it initialized here means a value set before the first read keeps the
            // initializer from ever running.
            this.value = value
            isInitialized = true
        }
    }
