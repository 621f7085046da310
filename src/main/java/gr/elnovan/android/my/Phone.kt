package gr.elnovan.android.my

data class Phone(
  private val id: String? = null,
  private var _destroy: String? = null,
  val phone: String,
  val phone_type_code: String?
) : DeletableContactInformation() {

  override val idField: String?
    get() = id

  override var destroyFlag: String?
    get() = _destroy
    set(value) {
      _destroy = value
    }

  /**
   * Two phones match when either the id or the number agrees, as long as both carry the same
   * destroy flag.
   */
  override fun equals(other: Any?): Boolean {
    return other is Phone
        && (this.id == other.id || this.phone == other.phone)
        && this._destroy == other._destroy
  }

  /**
   * Only the number is hashed, so two phones that match only by id can hash differently.
   */
  override fun hashCode(): Int {
    return phone.hashCode()
  }
}
