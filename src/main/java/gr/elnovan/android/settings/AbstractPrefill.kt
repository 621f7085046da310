/*
 * Reads each setting by trying an ordered list of keys from getReadKeys and writes only to the
 * first of them. Typed reads treat the type's default or empty value as absent and fall through to
 * the next key. Helper setters copy values from form widgets only while the widget is visible.
 * Dates are stored as epoch millis through the long accessors.
 */
package gr.elnovan.android.settings

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.RadioGroup
import android.widget.TextView

import gr.elnovan.android.commondata.CountrySpinner
import gr.elnovan.android.commondata.CountryStateSpinner
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601DateTimeZone
import gr.elnovan.android.extensions.view.isVisible
import gr.elnovan.android.widget.INumberPicker

/**
 * Settings whose values are read from a list of keys, using the first key
 * that holds a value, and written to the first of those keys.
 */
abstract class AbstractPrefill(context: Context?) : LegacyAppSettings(context) {

    /**
     * Returns the ordered keys for a setting. It must return at least one key, because writes and
     * removals use index 0.
     */
    protected abstract fun getReadKeys(baseKey: String?): List<String>

    /**
     * All keys are read eagerly before the search, so a ClassCastException on any key gives ""
     * even if an earlier key held a value. Null and empty strings are skipped, and if no key
     * matches the result is null.
     */
    override fun getString(baseKey: String?): String? {
        return try {
            getReadKeys(baseKey)
                .map { super.getString(it) }
                .firstOrNull { it?.isNotEmpty() ?: false }
        } catch (ex: ClassCastException) {
            ""
        }
    }

    /**
     * With keys [a, b], a holding DEFAULT_INT_VALUE and b holding 5, the result is 5; a stored
     * value equal to the default cannot be told apart from an unset one.
     */
    override fun getInt(baseKey: String?): Int {
        return try {
            getReadKeys(baseKey)
                .map { super.getInt(it) }
                .firstOrNull { it != DEFAULT_INT_VALUE } ?: DEFAULT_INT_VALUE
        } catch (ex: ClassCastException) {
            DEFAULT_INT_VALUE
        }
    }

    override fun getLong(baseKey: String?): Long {
        return try {
            getReadKeys(baseKey)
                .map { super.getLong(it) }
                .firstOrNull { it != DEFAULT_LONG_VALUE } ?: DEFAULT_LONG_VALUE
        } catch (ex: ClassCastException) {
            DEFAULT_LONG_VALUE
        }
    }

    /**
     * A stored default long counts as no date, and any failure while converting gives null.
     */
    protected fun getDate(baseKey: String): DateTime? {
        try {
            val millis = getLong(baseKey)
            if (millis != DEFAULT_LONG_VALUE) {
                return Iso8601DateTimeZone(millis)
            }
        } catch (ignore: Exception) {
        }

        return null
    }

    /**
     * Picks the first key that exists rather than the first true value, so a stored false in an
     * earlier key wins over a true in a later one.
     */
    override fun getBoolean(baseKey: String?): Boolean {
        return try {
            getReadKeys(baseKey)
                .firstOrNull { has(it) }
                ?.let { super.getBoolean(it) } ?: false
        } catch (ex: ClassCastException) {
            false
        }
    }

    /**
     * Writes go to the first key only, so reads can still fall back to older values in later keys
     * if this one is emptied.
     */
    override fun setString(baseKey: String?, value: String?) = super.setString(getWriteKey(baseKey), value)

    override fun setInt(baseKey: String?, value: Int?) = super.setInt(getWriteKey(baseKey), value)

    override fun setLong(baseKey: String?, value: Long?) = super.setLong(getWriteKey(baseKey), value)

    override fun setBoolean(baseKey: String?, value: Boolean?) = super.setBoolean(getWriteKey(baseKey), value)

    /**
     * Hidden widgets are skipped, so the previously stored value stays unchanged.
     */
    protected fun setString(baseKey: String, textView: TextView?) {
        if (textView.isVisible()) {
            setString(baseKey, textView?.text.toString())
        }
    }

    protected fun setString(baseKey: String, countrySpinner: CountrySpinner?) {
        if (countrySpinner.isVisible()) {
            setString(baseKey, countrySpinner?.selectedCountryCode)
        }
    }

    protected fun setString(baseKey: String, stateSpinner: CountryStateSpinner?) {
        if (stateSpinner.isVisible()) {
            setString(baseKey, stateSpinner?.selectedStateCode)
        }
    }

    protected fun setInt(baseKey: String, radioGroup: RadioGroup?) {
        if (radioGroup.isVisible()) {
            setInt(baseKey, radioGroup?.checkedRadioButtonId)
        }
    }

    protected fun setInt(baseKey: String, adapterView: AdapterView<*>?) {
        if (adapterView.isVisible()) {
            setInt(baseKey, adapterView?.selectedItemPosition)
        }
    }

    protected fun setInt(baseKey: String, numberPicker: INumberPicker?) {
        // Only pickers that are also Views can be checked for visibility; other implementations
        // are never written.
        if (numberPicker is View && numberPicker.isVisible()) {
            setInt(baseKey, numberPicker.getCurrent())
        }
    }

    /**
     * A null date leaves the stored value untouched rather than clearing it.
     */
    protected fun setDate(baseKey: String, dateTime: DateTime?) {
        dateTime?.let { setLong(baseKey, it.timeInMillis) }
    }

    /**
     * Only the first key is removed, so a later read may still return a value from another key.
     */
    override fun remove(baseKey: String?) = super.remove(getWriteKey(baseKey))

    /**
     * An empty key list throws IndexOutOfBoundsException here.
     */
    private fun getWriteKey(key: String?): String {

        val readKeys = getReadKeys(key)

        // We write the value to the first key
        return readKeys[0]
    }
}
