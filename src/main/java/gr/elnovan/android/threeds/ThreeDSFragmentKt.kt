/*
 * Holds the argument keys and log tag used by ThreeDSFragment, together with String predicates
 * that classify 3-D Secure return URLs. The checkout, PayPal and Sofort checks look for a path
 * anywhere in the string. The Yandex Money checks compare the string's prefix.
 */
@file:JvmName("ThreeDSFragmentKt")

package gr.elnovan.android.threeds

public const val CHECKOUT_3D_SECURE_URL_PATH = "/payments/checkout/landing_3d_secure"
public const val PAYPAL_RETURN_URL_PATH = "/payments/checkout/landing"

public const val SOFORT_RETURN_URL_PATH = "/payments/checkout/landing"

public const val YANDEX_MONEY_SUCCESS_URL = "https://www.yandexmoneysuccessurl.gr"
public const val YANDEX_MONEY_FAILURE_URL = "https://www.yandexmoneyfailureurl.gr"
internal val TAG: String = ThreeDSFragment::class.java.getName()


internal const val ACS_URL: String = "acsUrl"

internal const val PA_REQ: String = "paReq"

internal const val TERM_URL: String = "termUrl"

internal const val TITLE_RES_ID: String = "titleResId"

internal const val MD: String = "md"

/**
 * PAYPAL_RETURN_URL_PATH equals SOFORT_RETURN_URL_PATH and is a prefix of
 * CHECKOUT_3D_SECURE_URL_PATH. So a URL with ".../landing_3d_secure" makes this predicate,
 * isSofortReturnUrl and isCheckout3DReturnUrl all return true.
 */
public fun String.isPaypalReturnUrl(): kotlin.Boolean {
	return contains(PAYPAL_RETURN_URL_PATH)
}

public fun String.isSofortReturnUrl(): kotlin.Boolean {
	return contains(SOFORT_RETURN_URL_PATH)
}

internal fun String.isYandexMoneySuccessUrl(): kotlin.Boolean {
	// This is a prefix match, so the success URL followed by a path or query string still counts.
	return startsWith(YANDEX_MONEY_SUCCESS_URL)
}

private fun String.isYandexMoneyFailureUrl(): kotlin.Boolean {
	return startsWith(YANDEX_MONEY_FAILURE_URL)
}

public fun String.isYandexMoneyReturnUrl(): kotlin.Boolean {
	return isYandexMoneySuccessUrl() || isYandexMoneyFailureUrl()
}

public fun String.isCheckout3DReturnUrl(): kotlin.Boolean {
	return contains(CHECKOUT_3D_SECURE_URL_PATH)
}
