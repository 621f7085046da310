package gr.elnovan.android.my

data class Address(private val id: String? = null,
                   private var _destroy: String? = null,
                   val street: String,
                   val city: String,
                   val zip_code: String,
                   val address_type_code: String?,
                   val country_code: String? = null
): DeletableContactInformation() {
    override val idField: String? get() = id
    override var destroyFlag: String?
        get() = _destroy
        set(value) { _destroy = value }

    /**
     * Equal when non-null ids match or the street, city, zip and country all match, and in both cases only
     * if the destroy flags agree. The address type is ignored.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Address) (id != null && id == other.id || street == other.street && city == other.city && zip_code == other.zip_code &&
                country_code == other.country_code) && _destroy == other._destroy else false
    }
    /**
     * Only the destroy flag is hashed, so addresses that match by id or by fields hash alike.
     */
    override fun hashCode() = _destroy?.hashCode() ?: 0
    override fun toString() = "Address(id=$id, _destroy=$_destroy, street=$street, city=$city, zip_code=$zip_code, address_type_code=$address_type_code, country_code=$country_code)"
}
