/*
 * Null-tolerant TextView helpers for formatted, plural, HTML and price text, input restriction
 * through a single Sanitizer filter, links, start/end compound drawables, and a check that a field
 * is filled. With a null view, setters change nothing, and checks and getters fall back to true,
 * empty or null. The drawable helpers read the current drawables through
 * getCompoundDrawablesCompat and write them back through setCompoundDrawablesCompat, so one side
 * can be replaced while the others are kept. Failed validation calls setFieldError and returns
 * false.
 */
package gr.elnovan.android.extensions.view

import android.graphics.drawable.Drawable
import android.os.Build
import android.text.InputFilter
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat

import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.context.getColorCompat
import gr.elnovan.android.extensions.context.getDrawableCompat
import gr.elnovan.android.extensions.context.getQuantityString
import gr.elnovan.android.extensions.context.hasFeatureTelephony
import gr.elnovan.android.extensions.text.fromHtml
import gr.elnovan.android.extensions.text.toStringOrEmpty
import gr.elnovan.android.forms.Sanitizer
import gr.elnovan.android.forms.SanitizerASCII
import gr.elnovan.android.forms.SanitizerAllowedRegex
import gr.elnovan.android.forms.SanitizerLatin
import gr.elnovan.android.forms.SanitizerMoney
import gr.elnovan.android.money.Money

import java.util.regex.Pattern

/**
 * Matches an optional parenthesis and plus, at least two digits, an optional closing parenthesis,
 * then six or more digits, dashes, spaces, dots or parentheses, and ends on a digit. For example,
 * "(+12) 345-6789" splits as "(+12)", " 345-678" and "9".
 */
private val CS_PHONE_PATTERN = Pattern.compile("\\(?\\+?[0-9]{2,}\\)?[0-9\\-– .()]{6,}[0-9]")

fun TextView?.setTextFmt(@StringRes textResId: Int, vararg formatArgs: Any) {
    this?.text = this?.context?.getString(textResId, *formatArgs)
}

fun TextView?.setHintFmt(@StringRes textResId: Int, vararg formatArgs: Any) {
    this?.hint = this?.context?.getString(textResId, *formatArgs)
}

/**
 * Replaces every existing input filter, so only the last sanitizer set stays active and any
 * earlier filter, such as a length limit, is dropped.
 */
fun TextView?.setSanitizer(sanitizer: Sanitizer) {
    this?.filters = arrayOf<InputFilter>(sanitizer)
}

fun TextView?.onlyAllowASCII() {
    setSanitizer(SanitizerASCII(this))
}

fun TextView?.onlyAllowLatin(@StringRes errMsgId: Int) {
    setSanitizer(SanitizerLatin(this, errMsgId))
}

/**
 * The pattern is compiled lazily on the first use of allowedRegex, so an invalid regex throws at
 * that point, not when this is called.
 */
fun TextView?.onlyAllowRegex(regex: String, @StringRes errMsgId: Int = -1) {
    val sanitizer = object : SanitizerAllowedRegex(this, errMsgId) {
        override val allowedRegex: Pattern by lazy { Pattern.compile(regex) }
    }
    setSanitizer(sanitizer)
}

fun TextView?.onlyAllowMoney() {
    setSanitizer(SanitizerMoney())
}

/**
 * count both picks the plural form and fills the single format argument, so a "%d" in the string
 * shows the number.
 */
fun TextView?.setPluralText(@PluralsRes pluralId: Int, count: Int) {
    this?.text = this?.resources?.getQuantityString(pluralId, count, count)
}

fun TextView?.setPrice(price: Money?) {
    this?.text = price?.format()
}

/**
 * Click and focus are enabled so links can be tapped. The movement method is replaced only when it
 * is not already a LinkMovementMethod.
 */
fun TextView?.enableLinks() {
    this?.isClickable = true
    this?.isFocusable = true
    if (this?.movementMethod !is LinkMovementMethod) {
        this?.movementMethod = LinkMovementMethod.getInstance()
    }
}

val TextView?.trimString: String
    get() {
        // Trims every character with a code up to space, so control characters go too, not just
        // blanks.
        return this?.text.toStringOrEmpty().trim { it <= ' ' }
    }

/**
 * From API 17 the array is start, top, end, bottom. Before that it is left, top, right, bottom, so
 * index 0 and index 2 mean start and end only from API 17.
 */
fun TextView?.getCompoundDrawablesCompat(): Array<Drawable?>? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this?.compoundDrawablesRelative
    } else {
        this?.compoundDrawables
    }
}

/**
 * Email links are always added. Phone links use the "tel:" scheme and are added only on devices
 * that have telephony.
 */
fun TextView?.linkifyCSPhoneAndEmail() {
    this?.let {
        Linkify.addLinks(it, Linkify.EMAIL_ADDRESSES)
        if (it.context.hasFeatureTelephony) {
            Linkify.addLinks(it, CS_PHONE_PATTERN, "tel:")
        }
    }
}

fun TextView?.setTextColorRes(@ColorRes color: Int) {
    this?.setTextColor(this.context.getColorCompat(color))
}

/**
 * Returns the stored styled text; it is not converted back to HTML markup.
 */
val TextView?.htmlText: CharSequence?
    get() {
        return this?.text
    }

fun TextView?.setHtmlText(value: CharSequence?) {
    this?.text = value.fromHtml()
}

fun TextView?.setHtmlText(@StringRes textResId: Int, vararg formatArgs: Any) {
    setHtmlText(this?.context?.getString(textResId, *formatArgs))
}

fun TextView?.clearTextAndHint() {
    this?.text = ""
    this?.hint = ""
}

fun TextView?.setTextAndTag(tag: Any?, text: String?) {
    this?.text = text
    this?.tag = tag
}

fun TextView?.setCompoundDrawableRightEnd(@DrawableRes drawableId: Int) {
    this?.setCompoundDrawableRightEnd(this.context.getDrawableCompat(drawableId))
}

fun TextView?.setCompoundDrawableRightEnd(rightEnd: Drawable?) {
    // Indices 0, 1 and 3 keep the current start, top and bottom drawables, and only the end slot
    // is replaced. All four are reapplied with their intrinsic bounds.
    this?.getCompoundDrawablesCompat()?.let {
        setCompoundDrawablesCompat(
                // start
                it[0],
                // top
                it[1],
                // end
                rightEnd,
                // bottom
                it[3]
        )
    }
}

// 1 - left (or start)
// 2 - top
// 3 - right (or end)
// 4 - bottom
fun TextView?.setCompoundDrawablesCompat(leftStart: Drawable?,
                                         top: Drawable?,
                                         rightEnd: Drawable?,
                                         bottom: Drawable?) {
    if (this != null) {
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this, leftStart, top, rightEnd, bottom)
    }
}

/**
 * Null or hidden fields count as filled.
 */
fun TextView?.isFilled(@StringRes errMsgId: Int, minLength: Int = 1): Boolean {
    return if (this != null && visibility == View.VISIBLE) {
        var err: CharSequence? = null
        // Surrounding whitespace is ignored. With minLength 3, "  ab " trims to length 2 and gets
        // the too-short plural message for 3.
        val input = this.text.toString().trim { it <= ' ' }
        if (input.isEmpty()) {
            err = this.context.getText(errMsgId)
        } else if (input.length < minLength) {
            err = this.context.getQuantityString(R.plurals.input_tooshort, minLength, minLength)
        }
        // An empty error text from resources counts as no error, so the field passes.
        if (err != null && err.isNotEmpty()) {
            setFieldError(err)
            false
        } else {
            true
        }
    } else {
        true
    }
}

fun TextView?.setTextAppearanceCompat(@StyleRes styleResId: Int) {
    if (this != null) {
        TextViewCompat.setTextAppearance(this, styleResId)
    }
}
