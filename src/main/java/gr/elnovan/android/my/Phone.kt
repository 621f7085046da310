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
        && ((this.id != null && this.id == other.id) || this.phone == other.phone)
        && this._destroy == other._destroy
  }

  /**
   * Only the destroy flag is hashed, so phones that match by id or by number hash alike.
   */
  override fun hashCode(): Int {
    return _destroy?.hashCode() ?: 0
  }
}
