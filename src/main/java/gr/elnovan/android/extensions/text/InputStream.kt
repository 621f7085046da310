/*
 * Reads a whole stream into text and closes it; a null stream gives null.
 */
package gr.elnovan.android.extensions.text

import java.io.InputStream

fun InputStream?.asString(): String? = this?.bufferedReader()?.use { it.readText() }
