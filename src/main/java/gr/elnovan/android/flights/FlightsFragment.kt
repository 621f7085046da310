package gr.elnovan.android.flights

/**
 * Tags for finding the fragment's dialogs again after recreation.
 */
private const val MAXIMUM_ATTEMPTS_DIALOG = "maxAttemptsDialog"
private const val UNSELLABLE_JOURNEY_DIALOG = "UNSDialog"
private const val THREED_SECURE_LABEL = "3DSecure"
