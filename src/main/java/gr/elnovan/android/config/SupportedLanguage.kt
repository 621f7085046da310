package gr.elnovan.android.config

import com.google.gson.annotations.SerializedName

/**
 * A language together with its support notice.
 */
data class SupportedLanguage(@SerializedName("Language") val language: String? = null, @SerializedName("SupportNotice") val supportNotice: String? = null)
