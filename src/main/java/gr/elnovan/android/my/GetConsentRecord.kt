/*
 * Adds case-insensitive checks on a consent record's type, each false when the type is null; for
 * example, type "NEWSLETTER" makes isNewsletter true.
 */
package gr.elnovan.android.my

internal class GetConsentRecord(type: String?, status: Boolean?):ConsentRecord(type, status){

    val isNewsletter: Boolean
        get() = type?.equals("newsletter", ignoreCase = true) == true

    val isPostSales: Boolean
        get() = type?.equals("post_sales", ignoreCase = true) == true

    val isCartAbandonment: Boolean
        get() = type?.equals("cart_abandonment", ignoreCase = true) == true

    val isFlightright: Boolean
        get() =type.equals("flightright", true)

}
