package gr.elnovan.android.common

import android.content.Context
import gr.elnovan.android.extensions.context.getString
import java.util.Locale

/**
 * The name of a seat class (Economy, Business, First) in the current language; a class with no
 * string keeps its own name.
 */
fun Context?.getSeatClassL10n(seatClass: String?): String? =
    seatClass?.let { getString("seat_class_" + it.lowercase(Locale.US)) ?: it }
