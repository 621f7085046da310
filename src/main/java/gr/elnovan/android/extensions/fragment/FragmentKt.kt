/*
 * Extension helpers let a Fragment reach its host activity, context, view, resources and child
 * fragment manager, mostly yielding null or doing nothing once the fragment is detached. The
 * arguments Bundle is the shared state for two groups: the JSON helpers store a value under a key
 * and its reflected Type under "<key>_TYPE", and the property delegates read and write one typed
 * entry per key. Persisted values live in files named from the context class, the fragment class
 * and the key. restorePersisted reads such a file at call time, storePersisted defers its write
 * through onAtLeastState, and persistent() passes both to PersistentValue.
 */
package gr.elnovan.android.extensions.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.view.View
import android.view.WindowManager

import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.ViewPager

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.PersistentValue
import gr.elnovan.android.common.R
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601Date
import gr.elnovan.android.datetime.Iso8601DateTime
import gr.elnovan.android.datetime.Iso8601DateTimeZone
import gr.elnovan.android.extensions.context.getColorCompat
import gr.elnovan.android.extensions.context.getDrawableCompat
import gr.elnovan.android.extensions.context.getStoreFile
import gr.elnovan.android.extensions.context.getStringBoldArgs
import gr.elnovan.android.extensions.context.hideKeyboard
import gr.elnovan.android.extensions.context.removeJsonFile
import gr.elnovan.android.extensions.context.saveAsJsonToFile
import gr.elnovan.android.extensions.fragment.lifecycle.onAtLeastState
import gr.elnovan.android.extensions.text.intentActionView
import gr.elnovan.android.extensions.view.isLayoutDirectionRTL
import gr.elnovan.android.extensions.view.postOnPreDraw
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.json.gson
import gr.elnovan.android.json.toJson
import gr.elnovan.android.json.toObject
import gr.elnovan.android.logger.Log

import java.io.File
import java.io.FileNotFoundException
import java.io.Serializable
import java.lang.reflect.Type

import kotlin.io.readText
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Returns the SupportActionBar, if present, null otherwise
 */
val Fragment.supportActionBar: ActionBar?
    get() = (activity as? AppCompatActivity)?.supportActionBar

fun Fragment.isViewCreated() = view != null

/**
 * Returns null and drops the action when there is no view; otherwise returns View.post's Boolean.
 */
fun Fragment.post(action: () -> Unit) = view?.post(action)

/**
 * Null means no view existed, so nothing was queued; otherwise the result says whether the
 * runnable entered the view's message queue.
 */
fun Fragment.postDelayed(delayMillis: Long, action: () -> Unit): Boolean? {
    return view?.postDelayed({ action() }, delayMillis)
}

/**
 * Convenience method to use on a Fragment. See [View.postOnPreDraw] for more details.
 */
fun Fragment.postOnPreDraw(action: () -> Unit) = view.postOnPreDraw(action)

/**
 * The plural form is picked by quantity under the locale's plural rules, e.g. 1 selects "one" and
 * 5 selects "other" in English, then formatArgs are applied.
 */
fun Fragment.getQuantityString(@PluralsRes id: Int, quantity: Int, vararg formatArgs: Any): CharSequence? =
    resources?.getQuantityString(id, quantity, *formatArgs)

fun Fragment.getStringBoldArgs(
    @StringRes textResId: Int,
    vararg formatArgs: Any?
): Spannable = activity.getStringBoldArgs(textResId, *formatArgs)

/**
 * Returns null without acting when the fragment has no context.
 */
fun Fragment.hideKeyboard() = context?.hideKeyboard()

/**
 * Single entry point that picks one of the two helpers below, so callers can pass a flag instead
 * of branching.
 */
fun Fragment.setKeepScreenOn(keepScreenOn: Boolean) = if (keepScreenOn) keepScreenOn() else clearKeepScreenOn()
/**
 * FLAG_KEEP_SCREEN_ON belongs to the activity's window, so it affects every fragment there. It
 * does nothing while detached, and any thrown exception is swallowed.
 */
fun Fragment.keepScreenOn() = try {
    activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
} catch (sse: Exception) {
}

/**
 * Clears the same window-wide flag, which also ends keep-screen-on requested by other fragments of
 * this activity.
 */
fun Fragment.clearKeepScreenOn() = try {
    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
} catch (sse: Exception) {
}

fun Fragment.goToPlayStore() {
    // Only proceeds while added, because startActivity needs an attached host.
    if (isAdded) {
        val intent = "market://details?id=${appName}".intentActionView
        // If no installed app handles the market URI, nothing happens instead of an activity
        // launch failing.
        if (existsActivityFor(intent)) startActivity(intent)
    }
}

/**
 * This is the host's package name, not a display label, and is null while detached.
 */
val Fragment.appName: String?
    get() = activity?.packageName

/**
 * Returns false for a null intent and treats any exception thrown during resolution as "no
 * handler".
 */
fun Fragment.existsActivityFor(i: Intent?) = try {
    i?.resolveActivity(activity?.packageManager) != null
} catch (e: Exception) {
    false
}

/**
 * No-op while detached.
 */
fun Fragment.finishActivity() {
    activity?.finish()
}

fun Fragment.sendEmail(emailAddress: String, @StringRes subjectResId: Int, vararg formatArgs: Any?) {
    // ACTION_SENDTO with a mailto: URI limits resolution to apps that handle email addresses.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${emailAddress}"))
    getString(subjectResId, *formatArgs)?.let {
        intent.putExtra(Intent.EXTRA_SUBJECT, it)
    }
    // The handler check runs on the bare intent, but the chooser wrapping it is what is started.
    if (existsActivityFor(intent)) startActivity(Intent.createChooser(intent, null))
}

/**
 * The cast is unchecked, so a fragment of another type under this tag throws ClassCastException.
 * findChildFragmentById uses as? and returns null in that case.
 */
fun <T : Fragment> Fragment.findChildFragmentByTag(tag: String) =
    childFragmentManager.findFragmentByTag(tag) as T?

fun <T : Fragment> Fragment.findChildFragmentById(id: Int) =
    childFragmentManager.findFragmentById(id) as? T

/**
 * Resolves a theme attribute through a one-element attribute array, so the drawable sits at index
 * 0.
 */
fun Fragment.getThemeDrawable(@AttrRes attrId: Int): Drawable? = intArrayOf(attrId).let {
    val a: TypedArray? = activity?.obtainStyledAttributes(it)
    val drawable = a?.getDrawable(0)
    // Recycling returns the TypedArray to the system pool, so the drawable must be read before
    // this line.
    a?.recycle()
    drawable
}

/**
 * Null when the fragment has no context.
 */
fun Fragment.getDrawable(@DrawableRes drawableId: Int): Drawable? = context?.getDrawableCompat(drawableId)

/**
 * @param colorResId The desired resource identifier of a color resource.
 * @return The color's data, stored as an sRGB color value in the non-linear color space.
 */
fun Fragment.getColor(@ColorRes colorResId: Int) = context.getColorCompat(
    colorResId
)

/**
 * Makes the activity rebuild its options menu, so menu callbacks run again.
 */
fun Fragment.invalidateOptionsMenu() {
    activity?.invalidateOptionsMenu()
}

////////////////////////////////////////////////////////////////////////////////////////////////////
/////  ARGUMENTS  //////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

fun Fragment.inArgsAsJson(key: String, obj: Any?, type: Type?) =
    if (obj != null) inArgsAsJson(key, obj.toJson(), type) else inArgsAsJson(key, null, type)

/**
 * When passing thru args a generic class that wraps the real object e.g. list Map etc.
 * use the other function.
 */
fun Fragment.inArgsAsJson(key: String, value: Any?) =
    inArgsAsJson(key, value?.toJson(), value?.javaClass)

/**
 * A value is written only when both JSON and Type are present; otherwise both entries are removed
 * so a stale type never pairs with a missing value. For key "user" the JSON goes to "user" and the
 * type to "user_TYPE". A Type that is not Serializable is stored as null, and it then reads back
 * as absent. Nothing happens when the fragment has no arguments Bundle.
 */
private fun Fragment.inArgsAsJson(key: String, json: String?, type: Type?) {
    if (json != null && type != null) {
        arguments?.putString(key, json)
        arguments?.putSerializable(getTypeKey(key), type as? Serializable)
    } else {
        arguments?.remove(key)
        arguments?.remove(getTypeKey(key))
    }
}

/**
 * The type entry is read first: if it is absent or not a Type, null is returned without parsing. T
 * is not checked, so the caller must request the stored type.
 */
fun <T> Fragment.fromJsonInArgs(key: String): T? {
    return (arguments?.getSerializable(getTypeKey(key)) as? Type)?.let {
        arguments?.getString(key).toObject(it)
    }
}

/**
 * Never actually returns null: "user" gives "user_TYPE" and a null key gives "null_TYPE".
 */
fun Fragment.getTypeKey(key: String?): String? = "${key}_TYPE"
////////////////////////////////////////////////////////////////////////////////////////////////////
/////  PERMISSIONS  ////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

val Fragment.isLayoutDirectionRTL: Boolean
    get() = view.isLayoutDirectionRTL

/**
 * Only fine location is checked, so a coarse-only grant reads as false.
 */
val Fragment.hasLocationPermission: Boolean
    get() = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * Reports false while detached, since there is no context to check against.
 */
fun Fragment.hasPermission(permission: String) =
    context?.let {
        ContextCompat.checkSelfPermission(
            it,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    } ?: false

/**
 * The result comes back to the fragment's permission-result callback, tagged with
 * requestLocationCode.
 */
fun Fragment.requestLocationPermission(requestLocationCode: Int) {
    requestPermissions(
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
        requestLocationCode
    )
}

/**
 * Only the first entry is inspected, which fits a one-permission request like the one above. A
 * null or empty array, as delivered when a request is interrupted, counts as denied.
 */
fun IntArray?.isPermissionGranted() =
    (this != null && isNotEmpty() &&
            this[0] == PackageManager.PERMISSION_GRANTED)


////////////////////////////////////////////////////////////////////////////////////////////////////
/////  NETWORK  ////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

val networkSettingsIntent: Intent
    get() = Intent(android.provider.Settings.ACTION_SETTINGS)


////////////////////////////////////////////////////////////////////////////////////////////////////
/////  CLICK HANDLERS  /////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

fun Fragment.setOnClickGoToUrlOrGone(
    view: View?,
    url: String?
) {
    // Only null or "" hides the view; a whitespace-only URL counts as present.
    val enabledAndVisible = url.isNullOrEmpty().not()
    // Visibility is set before the handler check, so a URL no app can open still shows the view,
    // just without a click listener.
    view.setVisibleIf(enabledAndVisible)
    val intent = url.intentActionView
    // A listener set earlier on this view is left untouched when this condition fails.
    if (view != null && enabledAndVisible && existsActivityFor(intent))
        view.setOnClickListener { startActivity(intent) }
}


////////////////////////////////////////////////////////////////////////////////////////////////////
/////  TEXT / STRINGS  /////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

fun Fragment.getLabelAndValue(@StringRes labelId: Int, value: String) =
    getString(R.string.label_colon_value, this.getString(labelId), value)


////////////////////////////////////////////////////////////////////////////////////////////////////
/////  PERSISTs  ///////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

fun Fragment.storePersisted(key: String, value: Any?) {
    // The file work runs inside onAtLeastState with CREATED, so its timing follows that helper
    // rather than this call.
    onAtLeastState(Lifecycle.State.CREATED) {
        val filename = getPersistFilename(key)
        // A null value removes the file instead of writing JSON null, so a later restore falls
        // into the missing-file branch and yields null.
        if (value != null) {
            context.saveAsJsonToFile(value, filename)
        } else {
            context.removeJsonFile(filename)
        }
    }
}

/**
 * Reified T lets the TypeToken keep full generic types such as List<String>, which is why this
 * function must be inline.
 */
internal inline fun <reified T : Any?> Fragment.restorePersisted(key: String): T? {
    return context?.let {
        val filename = getPersistFilename(key)
        try {
            gson.fromJson<T?>(it.getStoreFile(filename).readText(), object : TypeToken<T>() {}.type)
        } catch (e: Exception) {
            // A missing file is the normal "never stored" case and stays silent; other failures,
            // such as malformed JSON, are logged, and every failure yields null.
            if (e !is FileNotFoundException)
                Log.w("restoreFromJsonInFile", "Cannot restore data from ${filename}", e)
            null
        }
    }
}

/**
 * The path is "<context class>/<fragment class>/<key>", e.g. MainActivity/SettingsFragment/filter.
 * Simple names are used, so same-named fragment classes in different packages share files. A null
 * context turns the prefix into "null".
 */
fun Fragment.getPersistFilename(key: String) =
    this::class.java.simpleName
        .let { context?.javaClass?.simpleName + File.separator + it + File.separator + key }


/**
 * The default provider always gives null here, so T is exposed as nullable.
 */
internal inline fun <reified T : Any?> Fragment.persistent(key: String) =
    PersistentValue<T?>(key, { null as T? }, this::restorePersisted, this::storePersisted)

/**
 * Same wiring, but the caller's provider supplies the default, so T stays as declared.
 */
internal inline fun <reified T : Any?> Fragment.persistent(
    key: String,
    noinline defaultValueProvider: () -> T
) =
    PersistentValue<T>(key, defaultValueProvider, this::restorePersisted, this::storePersisted)


////////////////////////////////////////////////////////////////////////////////////////////////////
/////  DELEGATES  //////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

fun Fragment.intInArgs(key: String) = object : ReadWriteProperty<Any, Int?> {
    override fun getValue(thisRef: Any, property: KProperty<*>): Int? {
        // containsKey separates "absent" from a stored 0, since getInt returns 0 for missing keys.
        return if (arguments?.containsKey(key) == true) arguments?.getInt(key)
        else null
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Int?) {
        // Assigning null removes the key, so the next read returns null again.
        if (value != null) arguments?.putInt(key, value)
        else arguments?.remove(key)
    }
}

fun Fragment.intInArgs(key: String, defaultValue: Int) =
    object : ReadWriteProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Int {
            // getInt with a default covers a missing key; a missing Bundle falls back to the same
            // default.
            return if (arguments != null)
                arguments?.getInt(key, defaultValue) ?: defaultValue
            else defaultValue
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
            // Without an arguments Bundle the assignment is silently lost.
            arguments?.putInt(key, value)
        }
    }

fun Fragment.stringInArgs(key: String) = object : ReadWriteProperty<Any, String?> {
    override fun getValue(thisRef: Any, property: KProperty<*>) =
        if (arguments != null)
            // No containsKey check is needed, because getString already returns null for a missing
            // key.
            arguments?.getString(key)
        else null

    override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
        if (value != null) arguments?.putString(key, value)
        else arguments?.remove(key)
    }
}

fun Fragment.stringInArgs(key: String, defaultValue: String) =
    object : ReadWriteProperty<Any, String> {
        override fun getValue(thisRef: Any, property: KProperty<*>) =
            if (arguments != null) arguments?.getString(key) ?: defaultValue
            else defaultValue

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
            // Lost without an arguments Bundle; the default still governs reads.
            arguments?.putString(key, value)
        }
    }

fun Fragment.booleanInArgs(key: String, defaultValue: Boolean) =
    object : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>) =
            if (arguments != null) arguments?.getBoolean(key, defaultValue) ?: defaultValue
            else defaultValue

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            // Lost without an arguments Bundle.
            arguments?.putBoolean(key, value)
        }
    }

fun Fragment.charSequenceInArgs(key: String) =
    object : ReadWriteProperty<Any, CharSequence?> {
        override fun getValue(thisRef: Any, property: KProperty<*>) =
            if (arguments != null) arguments?.getCharSequence(key)
            else null

        override fun setValue(thisRef: Any, property: KProperty<*>, value: CharSequence?) {
            // Null removes the key rather than storing a null entry.
            if (value != null) arguments?.putCharSequence(key, value)
            else arguments?.remove(key)
        }
    }

/**
 * Use type parameter to work around type erasure of generics
 */
internal inline fun <reified T : DateTime> Fragment.dateInArgs(key: String) =
    object : ReadWriteProperty<Any, T?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): T? {
            // Dates are stored as epoch millis, and reified T picks the class to rebuild. For T =
            // Iso8601Date, a stored 0L becomes Iso8601Date(0). Any T other than the first two gets
            // an Iso8601DateTimeZone.
            return (if (arguments != null && arguments!!.containsKey(key)) {
                when (T::class.java) {
                    Iso8601Date::class.java -> Iso8601Date(arguments!!.getLong(key))
                    Iso8601DateTime::class.java -> Iso8601DateTime(arguments!!.getLong(key))
                    else -> Iso8601DateTimeZone(arguments!!.getLong(key))
                }
            } else null) as T?
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
            // Only timeInMillis is written, so nothing else the DateTime object holds is kept.
            if (value != null) arguments?.putLong(key, value.timeInMillis)
            else arguments?.remove(key)
        }
    }

internal inline fun <reified T : DateTime> Fragment.dateInArgs(key: String, defaultValue: T) =
    object : ReadWriteProperty<Any, T> {
        override fun getValue(thisRef: Any, property: KProperty<*>): T {
            // Falls back to defaultValue when the Bundle or key is missing, then rebuilds by T as
            // in the nullable variant.
            return (if (arguments != null && arguments!!.containsKey(key)) {
                when (T::class.java) {
                    Iso8601Date::class.java -> Iso8601Date(arguments!!.getLong(key))
                    Iso8601DateTime::class.java -> Iso8601DateTime(arguments!!.getLong(key))
                    else -> Iso8601DateTimeZone(arguments!!.getLong(key))
                }
            } else defaultValue) as T
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            // Lost without an arguments Bundle.
            arguments?.putLong(key, value.timeInMillis)
        }
    }

val Fragment.descendantFragments: List<Fragment>
    get() {
        val list = mutableListOf<Fragment>()
        // All direct children are added before any grandchildren. If A has children B and C, and B
        // has child D, the result is [B, C, D].
        list += childFragmentManager.fragments
        val fragments = childFragmentManager.fragments
        // Recursion goes through each child's own childFragmentManager, so nested levels of any
        // depth are collected.
        fragments.forEach { list += it.descendantFragments }
        return list
    }


/**
 * Returns a fragment hosted in a [ViewPager] by its view pager position.
 *
 * `Null` is returned if the provided position was never tagged.
 *
 * Example of use:
 * ```
 *    findFragmentByPos(viewPager, 0) as? CoverPhotoGalleryFragment
 * ```
 */
fun <T : Fragment> Fragment.findFragmentByPos(viewPager: ViewPager, position: Int): T? {
    // Builds the tag format FragmentPagerAdapter gives its pages, "android:switcher:<pager
    // id>:<position>". The cast is unchecked, so a fragment of another type at that position
    // throws instead of returning null.
    return childFragmentManager.findFragmentByTag("android:switcher:${viewPager.id}:${position}") as T?
}
