package gr.elnovan.android.flights

/**
 * Keys for carrying 3-D Secure results and support-package selection state between screens or
 * saved state.
 */
private const val THREED_SECURE_AUTH = "3DSecure Auth"

private const val PA_RES_3DS = "paRes"

private const val MD_3DS = "md3ds"

private const val TRANSACTION_ID_3DS = "transactionId3ds"

private const val INSURANCE_QUOTATION_NOT_SELECTED_DIALOG =
    "insuranceQuotationNotSelectedDialog"

private const val SUPPORT_PACKAGE_SELECTED = "supportPackageSelected"

private const val SUPPORT_PACKAGE_NOT_SELECTED_DIALOG = "supportPackageNotSelectedDialog"

private const val SUPPORT_PACKAGE_EXPANDED = "supportPackageExpanded"

private const val SUPPORT_PACKAGES_TERMS_DIALOG_TAG = "supportPackagesTermsDialogTag"
/**
 * The PayPal, Sofort and Checkout tokens share one key, so only one of them can be present in a
 * given bundle or map.
 */
const val PAYPAL_PAYMENT_TOKEN = "cko-payment-token"

const val SOFORT_PAYMENT_TOKEN = "cko-payment-token"

const val CHECKOUT_PAYMENT_TOKEN = "cko-payment-token"

const val YANDEX_MONEY_MERCHANT_ORDER_ID = "merchant_order_id"

const val YANDEX_MONEY_ETRAVEL_TRANSACTION_ID = "eTravelTransactionId"
