/*
 * Extensions on a nullable Context that return null, false, zero or an empty Money instead of
 * throwing when the receiver or a lookup is missing. They cover resource and theme lookups, JSON
 * persistence, network checks, version gating against container values, and a wrapper that retries
 * failing string formats. Saving and restoring share getStoreFile, so data written under a
 * filename is read back under the same name. The container-based helpers all go through
 * containerHolder.
 */
package gr.elnovan.android.extensions.context

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.PluralsRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.LifecycleBroadcastManager
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.text.bold
import gr.elnovan.android.extensions.text.asString
import gr.elnovan.android.extensions.text.toStringResourceId
import gr.elnovan.android.extensions.text.writeToFile
import gr.elnovan.android.extensions.view.isLayoutDirectionRTL
import gr.elnovan.android.json.gson
import gr.elnovan.android.json.toJson
import gr.elnovan.android.json.toObject
import gr.elnovan.android.logger.Log
import gr.elnovan.android.money.Money
import gr.elnovan.android.money.NO_RATE

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.reflect.Type
import java.util.IllegalFormatConversionException

/**
 * Only an Activity contributes its window decor view; any other context passes null on to the View
 * extension.
 */
val Context?.isLayoutDirectionRTL get() = (this as? Activity)?.window?.decorView.isLayoutDirectionRTL

/**
 * Any failure from the package manager, such as an unknown package name, gives null; flags 0 ask
 * for no extra data.
 */
val Context?.packageInfo: PackageInfo? get() = this?.let {
    try {
        it.packageManager?.getPackageInfo(it.packageName, 0)
    } catch (e: Exception) {
        null
    }
}

fun Context?.getDrawableCompat(@DrawableRes drawableId: Int) = this?.let { ContextCompat.getDrawable(it, drawableId) }

/**
 * A null context gives 0 rather than throwing, so callers always get an Int.
 */
fun Context?.getColorCompat(@ColorRes colorResId: Int) = this?.let { ContextCompat.getColor(it, colorResId) } ?: 0

val Context?.container get() = containerHolder?.container

val Context?.extraBaggageMaxSavings get() = Money( container?.extraBaggageMaxSavingsAmount)

/**
 * A null airline code skips the lookup and yields Money(null, null, NO_RATE). Otherwise the amount
 * and currency for that code are read from the same container and paired before building the
 * Money.
 */
fun Context?.getCheckinExtraCost(airlineCode: String?) = airlineCode?.let {
    val tagContainer = this.container
    tagContainer.getCheckinExtraCostAmount(airlineCode) to tagContainer.getCheckinExtraCostCurrency(airlineCode)
}?.let { (amount, currency) ->
    Money(amount, currency, NO_RATE)
} ?: Money(null, null, NO_RATE)

/**
 * Returns false only when the package info is readable and its versionCode is below the container
 * minimum, e.g. versionCode 40 with a minimum of 42. A null context or missing info counts as
 * supported.
 */
fun Context?.isSupportedVersion(): Boolean {
    if (this != null) {
        try {
            val info = packageInfo
            if (info != null && info.versionCode < container.minSupportedVersion) {
                return false
            }
        } catch (e: Exception) {
            // an unreadable version is treated as supported
        }
    }
    return true
}

/**
 * Null when the context, its resources, configuration or locale is null.
 */
val Context?.language: String? get() = this?.resources?.configuration?.locale?.language

/**
 * For example "cart" maps to filesDir/persist/cart.json; the ".json" suffix is always appended.
 */
fun Context?.getStoreFile(filename: String) = File(getStoreDirectory(), "$filename.json")

fun Context?.removeJsonFile(filename: String) {
    getStoreFile(filename).delete()
}

/**
 * This only builds the path; nothing here creates the directory.
 */
fun Context?.getStoreDirectory(subdirectory: String = "persist") = this?.let { File(it.filesDir, subdirectory) }

/**
 * Does nothing when the context or data is null. Only IOException is caught and logged; the data
 * is serialized with toJson before writing.
 */
fun Context?.saveAsJsonToFile(data: Any?, filename: String) {
    this?.let { context ->
        data?.let { obj ->
            try {
                val file = context.getStoreFile(filename)
                obj.toJson().writeToFile(file)
                Log.i("saveAsJsonToFile", "Saved data to $file")
            } catch (e: IOException) {
                Log.e("saveAsJsonToFile", "Cannot save data to $filename", e)
            }
        }
    }
}

/**
 * The caller passes a Type so generic element types survive erasure. Any exception yields null; a
 * missing file is expected and silent, while other failures are logged as warnings.
 */
fun <T : Any?> Context?.restoreFromJsonInFile(filename: String, type: Type): T? {
    return this?.let { context ->
        try {
            context.getStoreFile(filename).readText().toObject<T>(type)
        } catch (e: Exception) {
            if (e !is FileNotFoundException) {
                Log.w("restoreFromJsonInFile", "Cannot restore data from $filename", e)
            }
            null
        }
    }
}

/**
 * The reified variant builds the Type from an anonymous TypeToken subclass, which captures T's
 * full generic signature, and uses the same null-on-failure handling.
 */
private inline fun <reified T : Any?>Context?.restoreFromJsonInFile(filename: String): T? {
    return this?.let { context ->
        try {
            context.getStoreFile(filename).readText()?.let {
                gson.fromJson<T>(it, object : TypeToken<T>() {}.type)
            }
        } catch (e: Exception) {
            if (e !is FileNotFoundException) {
                Log.w("restoreFromJsonInFile", "Cannot restore data from $filename", e)
            }
            null
        }
    }
}

/**
 * Waits for the first connectivity broadcast that does not report EXTRA_NO_CONNECTIVITY as true,
 * then runs action once. A null intent compares as null rather than false, so it is ignored.
 */
fun Context?.runOnConnected(action: () -> Unit) {
    this?.let {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) == false) {
                    // The receiver is unregistered before action runs, so later broadcasts cannot
                    // trigger it again.
                    LifecycleBroadcastManager.unregisterReceiver(context, this)
                    action()
                }
            }
        }
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        LifecycleBroadcastManager.registerReceiver(it, receiver, filter)
    }
}

/**
 * False when the context is null, the service is missing or no network is active.
 */
fun Context?.isOnline(): Boolean {
    val connectivityManager = this?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    val networkInfo = connectivityManager?.activeNetworkInfo
    return networkInfo != null && networkInfo.isConnected
}

/**
 * The stream is null when the context or its resources are missing; asString then handles that
 * null.
 */
fun Context?.rawResourceToString(@RawRes rawResId: Int): String? {
    val inputStream = this?.run {
        takeIf { resources != null }?.
            resources?.openRawResource(rawResId)
    }
    return inputStream.asString()
}

val Context?.hasFeatureTelephony get() = this?.packageManager?.
    hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ?: false

/**
 * Wraps the context so that getString recovers from a format conversion mismatch instead of
 * throwing.
 */
fun Context.getContextForBuggySamsungDevices(): Context = object : ContextWrapper(this) {

    // Created on the first getResources call and reused afterwards.
    var mWrappedResources: Resources? = null

    override fun getResources(): Resources {
        if (mWrappedResources == null) {
            mWrappedResources = createWrappedResources()
        }
        return mWrappedResources!!
    }

    private fun createWrappedResources(): Resources {

        // pass the super resources, so that we don't end
        // up back here when we call resources at deeper points
        // in the super class
        val superResources = super.getResources()

        val assets = superResources.assets
        val metrics = superResources.displayMetrics
        val config = superResources.configuration

        return object : Resources(assets, metrics, config) {
            override fun getString(id: Int, vararg formatArgs: Any?): String {
                return try {
                    super.getString(id, *formatArgs)
                } catch (e: IllegalFormatConversionException) {
                    // conversion is the failing format character, for example 'd' when a String
                    // was passed to %d.
                    val type = e.conversion
                    val classType = e.argumentClass.name

                    Log.e("IllegalFormatConversionException", "$type can't format $classType arguments. Using %s instead!")

                    // Rewrites each %d or %1$d into %s or %1$s, keeping any positional index via
                    // group 1. For example "Seats: %1$d" with the argument "3" becomes "Seats:
                    // %1$s" and formats as "Seats: 3".
                    String.format(configuration.locale, super.getString(id).replace(Regex("(%(?:\\d+\\\$)?)$type"), "\$1s"), *formatArgs)
                }
            }
        }
    }
}

/**
 * Inflated with no parent and not attached. The cast is unchecked, so a mismatched T surfaces as a
 * ClassCastException where the caller uses the result.
 */
fun <T : View> Context?.inflateOnly(@LayoutRes resource: Int): T? = this?.let {
    LayoutInflater.from(it).inflate(resource, null, false) as T
}

/**
 * Works only in an Activity whose layout contains R.id.page_container; otherwise returns false
 * without touching the keyboard.
 */
fun Context?.hideKeyboard(): Boolean {
    val activity = this as? Activity ?: return false
    val view = activity.findViewById<View>(R.id.page_container) ?: return false
    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    return inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * A name that resolves to id 0 means no such string, so the result is null.
 */
fun Context?.getString(resourceName: String?, vararg formatArgs: Any?) = resourceName.toStringResourceId().takeIf { it != 0 }?.let {
    this?.getString(it, *formatArgs)
}

/**
 * For example "Gate %s" with "A12" formats as "Gate A12", and characters 5 to 8 are bolded.
 */
fun Context?.getStringBoldArgs(@StringRes textResId: Int, vararg formatArgs: Any?): Spannable {
    val text = this?.getString(textResId, *formatArgs)
    val spannable = SpannableStringBuilder(text)
    formatArgs.forEach {
        if (it != null) {
            val stringValue = it.toString()
            // Bolds the first occurrence of each argument's text in the formatted string. If the
            // text is missing, indexOf returns -1 and that argument is left unbolded.
            val startIndex = text?.indexOf(stringValue) ?: 0
            val endIndex = startIndex + stringValue.length
            if (startIndex >= 0) spannable.bold(startIndex, endIndex)
        }
    }
    return spannable
}

/**
 * Null when the context or its resources are null.
 */
fun Context?.getQuantityString(@PluralsRes pluralsResId: Int, quantity: Int, vararg formatArgs: Any?): String? {
    return this?.resources?.getQuantityString(pluralsResId, quantity, *formatArgs)
}

/**
 * Formats R.string.airline_logo_url with the airline code; null when the context is null.
 */
fun Context?.getAirlineLogoUrl(airlineCode: String?) = this?.getString(R.string.airline_logo_url, airlineCode)

/**
 * Adding 0.5 before truncation rounds positive values, e.g. 10dp at density 2.625 gives 26.75,
 * which becomes 26. Without resources, dp is simply truncated.
 */
fun Context?.dpToPx(dp: Float) : Int = (this?.resources?.run {
        dp * displayMetrics.density + 0.5f
} ?: dp).toInt()

fun Context.getTextColorSecondary(): Int = getThemeColor(android.R.attr.textColorSecondary)

/**
 * Resolves the attribute through the theme, then passes typedValue.data as the style id to
 * obtainStyledAttributes, requesting just that attribute at index 0.
 */
private fun Context.getThemeAttribute(@AttrRes attribute: Int): TypedArray {
    val typedValue = TypedValue()
    theme.resolveAttribute(attribute, typedValue, true)
    val attrs = intArrayOf(attribute)
    return obtainStyledAttributes(typedValue.data, attrs)
}

/**
 * Reads index 0 with -1 as the default. The TypedArray is recycled after reading, so it must not
 * be used afterwards.
 */
private fun Context.getThemeColor(@AttrRes attribute: Int): Int {
    return getThemeAttribute(attribute).let { typedAttrs ->
        typedAttrs.getColor(0, -1).also {
            typedAttrs.recycle()
        }
    }
}
