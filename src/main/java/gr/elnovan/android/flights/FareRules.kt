/*
 * Renders fare rules as one HTML string: FareRules joins its legs with triple breaks, each leg
 * heads its rules with route and carrier-flight pairs, and each Rule converts raw breaks and tabs
 * to HTML.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.extensions.collections.isNullOrEmpty

class FareRules(
    private val JourneyId: String? = null,
    val SearchId: String? = null,
    private val ExtendedLegs: List<ExtendedLeg>? = null
) {
    /**
     * True with no legs, with an empty list, since all() holds over nothing, or when every leg
     * lacks rules.
     */
    fun isEmpty() = ExtendedLegs?.all { it.isEmpty() } ?: true

    override fun toString(): String {
        return ExtendedLegs?.joinToString("<br/><br/><br/>") { it.toString() } ?: ""
    }

    class ExtendedLeg(
        private val Rules: List<Rule>? = null,
        val Type: String? = null,
        val From: String? = null,
        val To: String? = null,
        private val Carriers: List<String>? = null,
        private val FlightNumbers: List<String>? = null
    ) {
        fun isEmpty() = Rules.isNullOrEmpty()

        override fun toString(): String {
            if (Rules == null) return ""
            var flights = ""
            for (i in 0 until (Carriers?.size ?: 0)) {
                if (flights.isNotEmpty()) flights += ", "
                // Pairs carriers and flight numbers by index; carriers A, B with numbers 1, 2 give
                // "A-1, B-2".
                flights += Carriers?.get(i) + "-" + FlightNumbers?.get(i)
            }
            val ruleString = Rules.joinToString("<br/>") { it.toString() }
            return "$From\u2013$To ($flights)<br/><br/>$ruleString"
        }

        class Rule(private val SectionId: String? = null, val Text: String? = null) {
            // Converts the plain-text rule into HTML line breaks and indents
            override fun toString(): String {
                if (Text == null) return ""
                // Carriage returns are dropped first, so "\r\n" yields a single <br/> rather than
                // two.
                return Text
                    .replace("\\r".toRegex(), "")
                    .replace("\\n".toRegex(), "<br/>")
                    .replace("\\t".toRegex(), "&emsp;")
            }
        }
    }
}
