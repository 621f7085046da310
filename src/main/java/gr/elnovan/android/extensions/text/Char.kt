package gr.elnovan.android.extensions.text

/**
 * Formats the digit's numeric value with localeFormat and keeps its first character, so '7'
 * becomes the locale's glyph for seven.
 */
val Char.localeDigit: Char
    get() = "%d".localeFormat(Character.getNumericValue(this))[0]

inline fun Char.isAsciiDigit(): Boolean = this in '0'..'9'

/**
 * Matches characters that are not allowed in a resource name.
 */
val invalidCharactersForResourceName: Regex = "[- \u2013',.%~()*]".toRegex()

inline fun Char?.isInvalidForResourceName(): Boolean {
    // A null char becomes the string "null", which has no invalid character as a whole-string
    // match and so yields false.
    return invalidCharactersForResourceName.matches(this.toString())
}
