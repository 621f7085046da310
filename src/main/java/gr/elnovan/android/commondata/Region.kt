/*
 * Gson model with a nullable id and name, read from JSON keys Id and Name.
 */
package gr.elnovan.android.commondata

import com.google.gson.annotations.SerializedName

data class Region (
        @SerializedName("Id") val id: String? = null,
        @SerializedName("Name") val name: String? = null
)
