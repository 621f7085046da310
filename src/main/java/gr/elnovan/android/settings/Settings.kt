package gr.elnovan.android.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * Null marks an unset string value.
 */
val DEFAULT_STRING_VALUE: String? = null
const val DEFAULT_INT_VALUE = -1
const val DEFAULT_LONG_VALUE = -1L
const val DEFAULT_BOOLEAN_VALUE = false

/**
 * True only for -1, the value used for unset ints.
 */
fun Int.isDefault(): Boolean = this == DEFAULT_INT_VALUE

/**
 * Typed access to a SharedPreferences file. Subclasses choose the file with getPreferences and may
 * listen for changes to it by overriding onSharedPreferenceChanged.
 */
abstract class Settings(context: Context?) : SharedPreferences.OnSharedPreferenceChangeListener {

    private val mContext = context?.applicationContext ?: context

    private val mPreferences by lazy { getPreferences(mContext) }

    protected abstract fun getPreferences(c: Context?): SharedPreferences?

    open fun getString(key: String?): String? = mPreferences?.getString(key, DEFAULT_STRING_VALUE)

    open fun getInt(key: String?): Int = mPreferences?.getInt(key, DEFAULT_INT_VALUE) ?: DEFAULT_INT_VALUE

    open fun getLong(key: String?): Long = mPreferences?.getLong(key, DEFAULT_LONG_VALUE) ?: DEFAULT_LONG_VALUE

    open fun getBoolean(key: String?): Boolean = getBoolean(key, DEFAULT_BOOLEAN_VALUE)

    fun getBoolean(key: String?, defaultValue: Boolean): Boolean = mPreferences?.getBoolean(key, defaultValue) ?: defaultValue

    /**
     * A null value removes the key.
     */
    open fun setString(key: String?, value: String?) = edit(key, value) { putString(key, it) }

    open fun setInt(key: String?, value: Int?) = edit(key, value) { putInt(key, it) }

    open fun setLong(key: String?, value: Long?) = edit(key, value) { putLong(key, it) }

    open fun setBoolean(key: String?, value: Boolean?) = edit(key, value) { putBoolean(key, it) }

    open fun remove(key: String?) {
        mPreferences?.edit()?.remove(key)?.apply()
    }

    fun has(key: String?): Boolean = mPreferences?.contains(key) == true

    /**
     * True only for a stored string that is not empty.
     */
    fun hasNonEmpty(key: String?): Boolean = has(key) && !getString(key).isNullOrEmpty()

    private fun <T> edit(key: String?, value: T?, put: SharedPreferences.Editor.(T) -> SharedPreferences.Editor) {
        if (value == null)
            remove(key)
        else
            mPreferences?.edit()?.put(value)?.apply()
    }

    /**
     * SharedPreferences keeps its listeners weakly, so this settings object must stay referenced
     * while it listens.
     */
    protected fun listenForChanges(listen: Boolean) {
        if (listen)
            mPreferences?.registerOnSharedPreferenceChangeListener(this)
        else
            mPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {}
}
