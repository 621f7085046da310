/*
 * Gson model with an id and a data string, read from JSON keys Id and Data; both default to null.
 */
package gr.elnovan.android.commondata

import com.google.gson.annotations.SerializedName

data class SupportPackagesTerms (
        @SerializedName("Id") val id: String? = null,
        @SerializedName("Data") val data: String? = null
)
