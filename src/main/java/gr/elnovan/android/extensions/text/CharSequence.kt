/*
 * Builds styled Spannable text and matches strings loosely. The span helpers pass the receiver
 * through toSpannable, which reuses an existing Spannable, so the spans land on the caller's own
 * object. Each helper then sets one span over a range that defaults to the whole text. The HTML
 * helpers either decode a fixed entity table or parse markup. The matching helpers share one
 * lazily built US Collator at primary strength, which ignores case and accents.
 */
package gr.elnovan.android.extensions.text

import android.graphics.Typeface
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.BulletSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View
import androidx.annotation.ColorInt
import java.text.Collator
import java.util.Locale
import java.util.regex.Pattern

/**
 * Returns a copy in which each ASCII digit is replaced by its locale form; null or empty input
 * comes back unchanged.
 */
val CharSequence?.localeDigits: CharSequence?
    get() {
        if (this.isNullOrEmpty()) {
            return this
        }
        val sb = StringBuilder(this)
        val length : Int = sb.length
        for (i in 0 until length) {
            val curChar = sb[i]
            if (curChar.isAsciiDigit()) {
                sb.setCharAt(i, curChar.localeDigit)
            }
        }
        return sb
    }

/**
 * Every span helper here uses SPAN_INCLUSIVE_EXCLUSIVE, which extends the style over text inserted
 * at start but not over text inserted at end.
 */
inline fun CharSequence.bold(
        start: Int = 0,
        end: Int = length
): Spannable = toSpannable().apply { setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) }

inline fun bold(crossinline text: () -> CharSequence): Spannable = text().bold()

inline fun CharSequence.color(
        @ColorInt color: Int,
        start: Int = 0,
        end: Int = length
): Spannable = toSpannable().apply { setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) }

inline fun CharSequence.bgColor(
        @ColorInt color: Int,
        start: Int = 0,
        end: Int = length
): Spannable = toSpannable().apply { setSpan(BackgroundColorSpan(color), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) }

inline fun CharSequence.relativeSize(
        size: Float,
        start: Int = 0,
        end: Int = length
): Spannable = toSpannable().apply { setSpan(RelativeSizeSpan(size), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) }

inline fun CharSequence.link(
        url: String?,
        start: Int = 0,
        end: Int = length
): Spannable = toSpannable().apply { setSpan(URLSpan(url), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) }

/**
 * Links only the first occurrence: in "see a or a" with subString "a", indexOf gives 4, so the
 * span covers 4 until 5. A null or absent subString leaves the text unlinked.
 */
inline fun CharSequence.link(
        subString: String?,
        url: String?
): Spannable = if (subString != null) indexOf(subString).let { if (it < 0) toSpannable() else link(url, it, it + subString.length)
        } else this.toSpannable()

/**
 * crossinline lets action be captured by the anonymous ClickableSpan, which runs it on each click.
 */
inline fun CharSequence.onClick(
        start: Int = 0,
        end: Int = length,
        crossinline action: () -> Unit
): Spannable = toSpannable().apply {
    setSpan(object : ClickableSpan() {
        override fun onClick(widget: View?) {
            action()
        }
    }, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
}

inline fun CharSequence.onClick(
        subString: String?,
        crossinline action: () -> Unit
): Spannable = if (subString != null) indexOf(subString).let { if (it < 0) toSpannable() else onClick(it, it + subString.length, action)
        } else this.toSpannable()

/**
 * end defaults to the length before toParagraph appends a newline, so the bullet span stops short
 * of that newline.
 */
inline fun CharSequence.li(
        gapWidth: Int = BULLET_SPAN_DEFAULT_GAP_WIDTH,
        start: Int = 0,
        end: Int = length
): Spannable = toParagraph().toSpannable().apply { setSpan(BulletSpan(gapWidth), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) }

/**
 * Requires non-empty text, since it reads the character at lastIndex; an Editable receiver gets
 * the newline added in place.
 */
inline fun CharSequence.toParagraph(): CharSequence = if (this[lastIndex] != '\n') this.toEditable().append('\n') else this

inline fun CharSequence.toEditable(): Editable = this as? Editable ?: SpannableStringBuilder(this)

inline fun CharSequence.toSpannable(): Spannable = this as? Spannable ?: SpannableString(this)

inline fun li(gapWidth: Int = BULLET_SPAN_DEFAULT_GAP_WIDTH, crossinline text: () -> CharSequence): Spannable = text().li(gapWidth)

private const val BULLET_GAP = 8

/**
 * The default gap width between the bullet point and the text, in pixels.
 */
const val BULLET_SPAN_DEFAULT_GAP_WIDTH = BULLET_GAP

/**
 * HTML entity decoding
 */
private val htmlDecodeMap =
        arrayOf(arrayOf("&lt;", "<"), arrayOf("&gt;", ">"), arrayOf("&amp;", "&"),
                arrayOf("&quot;", "\""), arrayOf("&nbsp;", "\u00A0"), arrayOf("&apos;", "'"))

/**
 * Null stays null; only the six entities in htmlDecodeMap are replaced, and any other entity stays
 * as written.
 */
fun CharSequence?.htmlDecode(): String? {
    if (this == null) return null
    var encoded = this.toString()

    // Entities are replaced in table order, so "&amp;lt;" becomes "&lt;" and then "<" is not
    // produced, because "&lt;" was handled before "&amp;".
    for (ent in htmlDecodeMap) {
        encoded = encoded.replace(ent[0], ent[1])
    }

    return encoded
}

/**
 * Null stays null; ExtraTagHandler is passed as the tag handler for tags that Html does not handle
 * itself.
 */
fun CharSequence?.fromHtml(): Spanned? {
    // Html.fromHtml decodes the entities itself, so escaped markup such as "&lt;b&gt;" shows as
    // text.
    return if (this == null) null else Html.fromHtml(toString(), null, ExtraTagHandler())
}

/**
 * Splits on each single non-word character, so "a, b" gives "a", "", "b"; such empty words never
 * match a non-empty prefix.
 */
private var wordSplitter = Pattern.compile("\\W")

/**
 * Returns an array of the words in this sequence, or an empty array if it is null.
 */
fun CharSequence?.splitWords(): Array<String> = this?.let { wordSplitter.split(it) } ?: emptyArray()

/**
 * Search matching fields liberally.
 */
private val liberal: Collator by lazy { Collator.getInstance(Locale.US).apply { strength = Collator.PRIMARY } }

/**
 * Tests whether this may be matched with [field] by prefix, either of the whole
 * field or of one of its words.
 */
fun CharSequence?.matchesField(field: CharSequence?): Boolean {
    // The start of the whole field is tried first, then each of its words, so "smi" matches "John
    // Smith" through "Smith".
    if (this == null || field == null) return false

    return field.startsWithLiberal(this) || matchesWordLiberal(field, this)
}

/**
 * A receiver shorter than p makes substring throw, which is caught and reported as false, and an
 * empty p always matches. For example, "Ábc" startsWithLiberal "ab" compares "Áb" with "ab", which
 * are equal at primary strength.
 */
infix fun CharSequence?.startsWithLiberal(p: CharSequence?): Boolean {
    if (this == null || p == null) return false

    return try {
        val str = this.substring(0, p.length).toString()
        liberal.equals(str, p.toString())
    } catch (ignore: Exception) {
        false
    }
}

infix fun CharSequence.compareLiberal(other: CharSequence): Int = liberal.compare(this, other)

/**
 * Reports whether any word of t starts with p under the collator.
 */
private fun matchesWordLiberal(t: CharSequence?, p: CharSequence) =
        if (t == null) false else matchesWordsLiberal(p, *t.splitWords())

private fun matchesWordsLiberal(prefix: CharSequence, vararg words: String): Boolean {
    return words.any { it startsWithLiberal prefix }
}


/**
 * Slides a window of p's length across the text and stops at the first slice the collator finds
 * equal: for "Hello" and "LL" it tries "He" and "el", then matches "ll".
 */
fun CharSequence?.matchesSubstringLiberal(p: CharSequence?): Boolean {
    if (this == null || p == null) return false

    val plen = p.length
    val tlen = this.length

    // An empty p matches any non-null text, since the loop then compares empty slices.
    if (tlen < plen) return false
    if (tlen == plen) return liberal.equals(this.toString(), p.toString())

    var found = false

    val text = this.toString()
    val match = p.toString()

    for (i in 0..tlen - plen) {
        val subStr = text.substring(i, i + plen)
        if (liberal.equals(subStr, match)) {
            found = true
            break
        }
    }

    return found
}
