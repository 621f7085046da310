/*
 * Sorts currencies by display label using a Collator for the default locale, so the order follows
 * that language's rules, not raw character codes.
 */
package gr.elnovan.android.config

import android.content.Context

import java.text.Collator
import java.util.Comparator
import java.util.Locale

fun List<SupportedCurrency>.sortedByName(context: Context?): List<SupportedCurrency> {
    val comparator: Comparator<Any?> = Collator.getInstance(Locale.getDefault())
    return sortedWith(Comparator { o1, o2 ->
        comparator.compare(o1.getName(context), o2.getName(context))
    })
}
