/*
 * Models a baggage allowance counted in pieces, in weight, or both, and turns it into localized
 * text. The inPieces and inWeight checks select which formatter format uses. formatWithLabel wraps
 * the result in the free-baggage label. formatTooltip falls back to a not-included message only
 * when isZero holds.
 */
package gr.elnovan.android.common

import android.content.res.Resources
import gr.elnovan.android.extensions.text.localeFormat

/**
 * A quantity measured in pieces, OR a quantity measured in weight, OR
 * a quantity measured in pieces AND weight.
 */
abstract class Quantity {
    protected abstract val pieces: Int?
    protected abstract val weight: Double?
    protected abstract val weightUnit: String?

    fun inPieces() = pieces?.let { it > 0 } ?: false
    /**
     * The elvis binds tighter than &&, so a positive weight also needs a non-empty unit to count.
     */
    fun inWeight() = weight?.let { it > 0 } ?: false && (weightUnit?.isNotEmpty() ?: false)
    /**
     * A positive weight with a missing or empty unit counts as ambiguous and is never formatted.
     */
    internal fun isAmbiguous() = weight?.let { it > 0 } ?: false && !(weightUnit?.isNotEmpty() ?: false)
    /**
     * This is true for 0 pieces with null weight, 0.0 weight with null pieces, or both zero. Null
     * pieces with null weight gives false.
     */
    internal fun isZero() =
        isZeroPieces() && isNullWeight() || isZeroWeight() && isNullPieces() || isZeroPieces() && isZeroWeight()

    private fun isZeroPieces() = !isNullPieces() && pieces == 0
    private fun isNullPieces() = pieces == null
    private fun isZeroWeight() = !isNullWeight() && weight == 0.0
    private fun isNullWeight() = weight == null

    /**
     * A null Resources gives null, and so does a quantity with neither positive pieces nor a
     * weight with a unit.
     */
    fun format(r: Resources?) = when {
        r == null -> null
        inPieces() && inWeight() -> formatPiecesWeight(r)
        inPieces() -> formatPieces(r)
        inWeight() -> formatWeight(r)
        else -> null
    }

    fun formatWithLabel(r: Resources?) = format(r)?.let {
        r?.getString(R.string.free_baggage_colon, it)
    }

    fun formatTooltip(r: Resources?) = formatWithLabel(r) ?: when {
        r == null || !isZero() -> null
        else -> r.getString(R.string.free_baggage_not_included_spinner)
    }

    /**
     * This is only reached after inPieces() holds, so pieces is non-null and positive here.
     */
    private fun formatPieces(r: Resources?) =
        r?.getQuantityString(R.plurals.count_pieces, pieces!!, pieces)

    private fun formatWeight(r: Resources?) =
        r?.getString(R.string.count_weightunit, getWeightString(), weightUnit)

    private fun formatPiecesWeight(r: Resources?) =
        r?.run { "${formatPieces(this)}, ${formatWeight(this)}" }

    private fun getWeightString() =
        when {
            weight == null -> null
            // Whole weights print with %d, so 23.0 becomes "23". Fractional weights, such as 23.5,
            // go through the %f pattern instead.
            weight!! == weight!!.toLong().toDouble() -> "%d".localeFormat(weight!!.toLong())
            else -> "%f".localeFormat(weight!!)
        }
}
