package gr.elnovan.android.my

/**
 * An issued e-ticket and the flight segments it covers.
 */
class ETicket(
        val number: String? = null,
        val segments: List<Leg>? = null
)
