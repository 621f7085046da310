package gr.elnovan.android.commondata

/**
 * Fields use the JSON key names; all are optional.
 */
data class City(private val Id: String? = null, private val Name: String? = null,
                private val CountryCode: String? = null) {
    /** The city's name, falling back to its id */
    val name: String?
        get() = Name ?: Id
}
