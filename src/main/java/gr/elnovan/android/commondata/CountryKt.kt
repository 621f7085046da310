/*
 * Sorts countries by name with a Collator for the default locale, either in place or into a new
 * list; JvmName sets the Java class name.
 */
@file:JvmName("CountryKt")

package gr.elnovan.android.commondata

import java.text.Collator
import java.util.Locale

fun MutableList<Country>.sortByName() {
    val collator = Collator.getInstance(Locale.getDefault())
    this.sortWith(Comparator { o1, o2 -> collator.compare(o1.name, o2.name) })
}

fun List<Country>.sortedByName(): List<Country> {
    val collator = Collator.getInstance(Locale.getDefault())
    return this.sortedWith(Comparator { o1, o2 -> collator.compare(o1.name, o2.name) })
}
