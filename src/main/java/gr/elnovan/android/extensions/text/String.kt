package gr.elnovan.android.extensions.text

import android.content.Intent
import android.net.Uri
import android.util.LruCache
import androidx.annotation.StringRes
import gr.elnovan.android.common.R
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Remove all blank characters like space, tab, etc from the string
 */
fun String.removeBlanks(): String = this.replace("\\s*".toRegex(), "")

val String?.intentActionView: Intent?
    get() {
        return try {
            // Uri.parse throws on null, so a null string gives null here instead.
            Intent(Intent.ACTION_VIEW, Uri.parse(this))
        } catch (e: Exception) {
            null
        }
    }

/**
 * Create a string using the default (user's) locale
 */
fun String.localeFormat(vararg args: Any): String =
    String.format(Locale.getDefault(), this, *args)

/**
 * Writes this string into a file
 * If the file doesn't exist, it creates it
 */
@Throws(IOException::class)
fun String.writeToFile(file: File) {
    if (!file.exists()) {
        val parent = file.parentFile
        if (parent != null && !parent.exists()) {
            // The results of mkdirs and createNewFile are ignored; writeText still throws
            // IOException if the file cannot be written.
            parent.mkdirs()
        }
        file.createNewFile()
    }
    file.writeText(this)
}

/**
 * Convert string to its accusative form
 */
val String?.accusative: String
    get() {
        return this?.filter {
            // Drops every final sigma, not only one at the end; for example "Αθηνας" becomes
            // "Αθηνα".
            it != 'ς'
        } ?: ""
    }

/**
 * Converts this string into a string with its first letter and
 * every letter after a character that isn't valid in resource names to be uppercase,
 * and all other letters to be lowercase
 */
fun String.capitalizeFully(): CharSequence {
    val result = StringBuilder(this)
    val length = this.length

    for (i in 0 until length) {
        val c = this[i]
        // A letter is capitalised when it follows a separator such as '_' or a space, so
        // "NEW_york" becomes "New_York".
        if (i == 0 || this[i - 1].isInvalidForResourceName()) {
            result.setCharAt(i, Character.toUpperCase(c))
        } else {
            result.setCharAt(i, Character.toLowerCase(c))
        }
    }
    return result.toString()
}

/**
 * Replaces all characters that aren't allowed as Android resource names with '_' character
 */
fun String?.toValidResourceName(): String {
    return this?.replace(invalidCharactersForResourceName, "_") ?: ""
}

/**
 * Finds and returns the first appearance of the specified HTML tag in a string
 */
fun String?.getFirstTag(tagName: String): String {
    return this?.let {
        val tag = "<$tagName>"
        val closingTag = "</$tagName>"
        // Only the first opening tag and the first closing tag after it are used.
        val startPosition = this.indexOf(tag)
        val endPosition = this.indexOf(closingTag, startPosition)

        if (startPosition != -1 && endPosition != -1) {
            this.substring(startPosition, endPosition + closingTag.length)
        } else ""
    } ?: ""
}

private val sStringResourceIdCache = LruCache<String, Int>(256)

/**
 * Finds and returns the resource id of a string from a string name
 */
@StringRes
fun String?.toStringResourceId(): Int {
    if (this == null) {
        return 0
    }
    // The key includes the device language so that entries saved under another language are not
    // reused.
    val cacheKey = getDeviceLanguage() + this
    var cacheResult = sStringResourceIdCache.get(cacheKey)
    if (cacheResult == null) {
        // A failed lookup caches 0, so unknown names are not looked up by reflection again.
        cacheResult = toStringResourceIdByReflection()
    }
    sStringResourceIdCache.put(cacheKey, cacheResult)
    return cacheResult
}

private fun String?.toStringResourceIdByReflection(): Int {
    return try {
        // Reads the static field on the generated R.string class, which holds the resource id.
        return R.string::class.java.getField(this.toValidResourceName()).getInt(null)
    } catch (e: OutOfMemoryError) {
        0
    } catch (e: Exception) {
        0
    }
}

/**
 * Finds and returns the resource id of a drawable from a drawable name
 */
fun String?.toDrawableResourceId(): Int {
    return this?.let {
        try {
            return R.drawable::class.java.getField(this.toValidResourceName()).getInt(null)
        } catch (e: OutOfMemoryError) {
            0
        } catch (e: Exception) {
            0
        }
    } ?: 0
}
