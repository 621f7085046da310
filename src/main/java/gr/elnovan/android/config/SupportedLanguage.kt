package gr.elnovan.android.config

/**
 * A language together with its support notice.
 */
data class SupportedLanguage(val Language: String? = null, val SupportNotice: String? = null)
