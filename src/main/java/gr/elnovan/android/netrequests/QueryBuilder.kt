/*
 * Builds a URL query string from parameters that are added one at a time or read by reflection
 * from an object's fields. Values are kept by name, so a repeated name overwrites the earlier
 * value. create joins the pairs with & in insertion order.
 */
package gr.elnovan.android.netrequests

import gr.elnovan.android.logger.Log

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class QueryBuilder {

    @Suppress("MemberVisibilityCanBePrivate")
    private val mParamMap = mutableMapOf<String, String>()

    fun addParameter(name: String?, value: Any?): QueryBuilder {
        if (name == null || value == null) {
            return this
        }
        try {
            // Only the value is encoded, so "a b" becomes "a+b"; names go in unchanged, and null
            // names or values are skipped.
            mParamMap[name] = URLEncoder.encode(value.toString(), "UTF-8")
        } catch (exc: UnsupportedEncodingException) {
            Log.e(this.javaClass.name, "Cannot encode $value")
        }
        return this
    }

    fun addParameters(parameters: Any?): QueryBuilder {
        if (parameters == null) {
            return this
        }
        try {
            // Reads only fields declared on the object's own class, not inherited ones; an
            // exception part-way ends the loop silently, keeping the fields already added.
            parameters::class.java.declaredFields
                    .filterNot { it.name == "serialVersionUID" }
                    .forEach {
                        it.isAccessible = true
                        addParameter(it.name, it.get(parameters))
                    }
        } catch (exc: Exception) {
            // Do nothing
        }
        return this
    }

    fun create(): String {
        return mParamMap.map {
            "${it.key}=${it.value}"
        }.joinToString("&")
    }
}
