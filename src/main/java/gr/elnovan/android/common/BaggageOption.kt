package gr.elnovan.android.common

import android.content.res.Resources

import gr.elnovan.android.money.Money

/**
 * Abstract class representing a baggage option.
 */
abstract class BaggageOption {

    /** Unique identifier of this baggage option. */
    abstract val id: String?

    /** Price of this baggage option. */
    abstract val price: Money?

    /** Number of baggage pieces included with this option. */
    abstract val count: Int

    /** Process status of this baggage option. */
    abstract val status: String?

    /** Whether this baggage option is booked. */
    val isBooked get() = status == STATUS_BOOKED

    /** Whether this baggage option is reserved. */
    val isReserved get() = status == STATUS_RESERVED

    /**
     * Whether processing this baggage option failed; a failed option counts as neither booked nor
     * reserved.
     */
    val isFailed get() = status == STATUS_FAILED

    /** Whether this baggage option is added, i.e. booked or reserved. */
    val isAdded get() = isReserved || isBooked

    /**
     * Returns the union of this baggage option with the [other].
     */
    abstract fun union(other: BaggageOption) : BaggageOption

    /**
     * False when other is null; two options whose ids are both null count as the same.
     */
    fun hasSameIdAs(other: BaggageOption?) = other != null && id == other.id

    /**
     * Formats with a label of "Purchased baggage", e.g. 1 (piece included)
     */
    fun formatWithLabel(r: Resources?) : String? {
        if (r == null)
            return null
        // Null when format returns null, so a zero count yields no label at all.
        return format(r)?.let { r.getString(R.string.purchased_baggage_colon, it) }
    }

    /**
     * Formats with the number of pieces included with this baggage option, e.g. 1 piece included.
     */
    fun format(r: Resources?) : String? {
        if (r == null)
            return null
        val count = count
        // Zero or negative counts give null rather than a "0 pieces" string.
        return if (count > 0)
            r.getQuantityString(R.plurals.count_pieces, count, count)
        else
            null
    }
}
