package gr.elnovan.android.commondata

data class Country(val Id: String? = null, private val Name: String? = null) {

    /**
     * Falls back to the Id when no Name was given.
     */
    val name
        get() = Name ?: Id

    override fun toString(): String {
        return name ?: ""
    }

}
