
/*
 * Holds a Gson converter that parses JSON into a reified type, giving null for null input, plus
 * two expiry constants and a log tag.
 */
package gr.elnovan.android.netrequests

import com.google.gson.reflect.TypeToken
import gr.elnovan.android.json.gson

private inline fun <reified R> defaultConverter(source: String?): R? = source?.let {
    return gson.fromJson<R>(it, object : TypeToken<R>() {}.type)
}

const val ALWAYS_EXPIRED = -1L
const val ALWAYS_RETURNED = 0L

private val TAG = NetRequest::class.java.name
