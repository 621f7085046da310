/*
 * Turns fare rule groupings into one HTML-style string for display. Each grouping prints its
 * segment list, then its rule text with carriage returns dropped and newlines and tabs turned into
 * markup. Groupings are joined by three breaks.
 */
package gr.elnovan.android.my

///////////////////////////////////////////////////////////////////////////
// ███████╗ █████╗ ██████╗ ███████╗    ██████╗ ██╗   ██╗██╗     ███████╗███████╗
// ██╔════╝██╔══██╗██╔══██╗██╔════╝    ██╔══██╗██║   ██║██║     ██╔════╝██╔════╝
// █████╗  ███████║██████╔╝█████╗      ██████╔╝██║   ██║██║     █████╗  ███████╗
// ██╔══╝  ██╔══██║██╔══██╗██╔══╝      ██╔══██╗██║   ██║██║     ██╔══╝  ╚════██║
// ██║     ██║  ██║██║  ██║███████╗    ██║  ██║╚██████╔╝███████╗███████╗███████║
// ╚═╝     ╚═╝  ╚═╝╚═╝  ╚═╝╚══════╝    ╚═╝  ╚═╝ ╚═════╝ ╚══════╝╚══════╝╚══════╝
///////////////////////////////////////////////////////////////////////////

class FareRules constructor(private val fare_rules_groupings: List<FareRulesGrouping>? = null) {

	/**
	 * A null list, an empty list (all is true on no items) or groupings that all lack rule text
	 * count as empty.
	 */
	fun isEmpty(): Boolean = fare_rules_groupings?.all { it.isEmpty() } ?: true

	override fun toString(): String {
		return fare_rules_groupings?.joinToString(separator = "<br/><br/><br/>") { it.toString() } ?: ""
	}

	class FareRulesGrouping constructor(private val segments: List<Segment>? = null, val rules: String? = null) {

		/**
		 * Rules holding only whitespace still count as non-empty, because only length zero is
		 * checked.
		 */
		fun isEmpty(): Boolean = rules == null || rules.isEmpty()

		override fun toString(): String {
			return when {
				// Without rules the segments are left out too. Stripping \r before replacing \n
				// turns "\r\n" into a single "<br/>".
				rules == null -> ""
				else -> getSegments() +
					"<br/><br/>" +
					rules.replace("\\r".toRegex(), "")
						.replace("\\n".toRegex(), "<br/>")
						.replace("\\t".toRegex(), "&emsp;")
			}
		}

		private fun getSegments(): String {
			return segments?.joinToString(", ") { it.toString() } ?: ""
		}

		data class Segment constructor(
			val origin: String? = null,
			val destination: String? = null,
			val carrier: String? = null,
			private val flight_number: String? = null
		) {
			/**
			 * For example, origin ATH, destination LHR, carrier A3 and flight 600 give "ATH–LHR
			 * (A3-600)".
			 */
			override fun toString(): String {
				return "$origin–$destination ($carrier-$flight_number)"
			}
		}
	}
}
