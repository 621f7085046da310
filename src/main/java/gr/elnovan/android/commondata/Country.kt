/*
 * Holds a country code and name read by Gson, and the name falls back to the code.
 */
package gr.elnovan.android.commondata

import com.google.gson.annotations.SerializedName

data class Country(@SerializedName("Id") val id: String? = null, private val Name: String? = null) {

    val name
        get() = Name ?: id

    override fun toString(): String {
        return name ?: ""
    }

}
