/*
 * Maps passenger type codes to baggage quantities and builds one localized free-baggage line for
 * the passenger types that are present. format takes the types from getPassengerTypes in the fixed
 * order ADT, CHD, INF, formats each stored quantity and joins the non-empty parts. The two any
 * checks look at every stored value, whether or not its passenger type is present, and treat null
 * values as false.
 */
package gr.elnovan.android.common

import android.content.res.Resources

abstract class FlightsFreeBaggageAllowance<Q : Quantity?> : HashMap<String, Q>() {
    fun format(r: Resources?, typeCounter: PassengerTypeCounter): String? {
        // Without Resources nothing can be formatted, so the result is null.
        if (r == null) {
            return null
        }
        val includeQuantitiesList = ArrayList<String>(size)
        val passengerTypes = getPassengerTypes(typeCounter)
        for (passenger in passengerTypes) {
            val quantity = get(passenger)?.format(r)
            // A type is skipped when it has no entry, a null quantity, or a quantity that formats
            // to null or empty text.
            if (!quantity.isNullOrEmpty()) {
                includeQuantitiesList.add(
                    r.getString(
                        when (passenger) {
                            "ADT" -> R.string.quantity_per_adult
                            "CHD" -> R.string.quantity_per_child
                            else -> R.string.quantity_per_infant
                        },
                        quantity
                    )
                )
            }
        }
        return if (includeQuantitiesList.isNotEmpty()) {
            val separator = " - "
            val postfix = "."
            // For example, two parts "A" and "B" become "A - B.", which is then placed into the
            // free-baggage template.
            val quantities =
                includeQuantitiesList.joinToString(
                    separator = separator,
                    postfix = postfix
                )
            r.getString(
                R.string.free_baggage_colon,
                quantities
            )
        } else {
            // If no passenger type yielded text, the result is null rather than an empty label.
            null
        }
    }

    private fun getPassengerTypes(typeCounter: PassengerTypeCounter): List<String> {
        val passengerTypes = ArrayList<String>(size)
        // A type is included only when its count is above zero.
        if (typeCounter.adultCount > 0) {
            passengerTypes.add("ADT")
        }
        if (typeCounter.childrenCount > 0) {
            passengerTypes.add("CHD")
        }
        if (typeCounter.infantCount > 0) {
            passengerTypes.add("INF")
        }
        return passengerTypes
    }

    fun isAmbiguous(): Boolean {
        return values.any { it?.isAmbiguous() == true }
    }

    fun inPiecesOrWeight(): Boolean {
        return values.any { it?.inPieces() == true || it?.inWeight() == true }
    }
}
