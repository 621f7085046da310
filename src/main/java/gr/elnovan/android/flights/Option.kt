package gr.elnovan.android.flights

import gr.elnovan.android.common.BaggageOption
import gr.elnovan.android.money.Money

private const val DEFAULT_OPTION_ID = "defaultOptionId"

data class Option(
        private val Id: String? = DEFAULT_OPTION_ID,
        private val Count: Int = 0,
        private val Price: Money.Cents? = null,
        private val Status: String? = null
) : BaggageOption() {
    override val id: String?
        get() = Id
    override val count: Int
        get() = Count
    override val status: String?
        get() = Status
    override val price: Money?
        get() = Price
    /**
     * True only while the id is still the constructor default; an explicit null id is not default.
     */
    val isDefault: Boolean
        get() = id == DEFAULT_OPTION_ID

    /**
     * Fields set on this option win; each null field, a default id, or a zero count, is filled from the other
     * option. A non-Option argument leaves this unchanged.
     */
    override fun union(other: BaggageOption): BaggageOption =
            if (other is Option)
                Option(
                        Id = if (isDefault) other.Id else Id ?: other.Id,
                        Count = if (Count != 0) Count else other.Count,
                        Price = Price ?: other.Price,
                        Status = Status ?: other.Status
                )
            else this
}
