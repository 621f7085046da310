// Stand-in for the Kotlin Android Extensions accessors (the removed kotlinx.android.synthetic
// compiler plugin) of layout/flights_results.xml: a property per view the code uses, looked up by id
// on a View inflated from that layout.
package kotlinx.android.synthetic.main.flights_results.view

import android.view.View
import android.widget.Button
import android.widget.ListView
import gr.elnovan.android.common.R

val View.filterButton: Button
    get() = findViewById(R.id.filterButton)

val View.sortButton: Button
    get() = findViewById(R.id.sortButton)

val View.resetButton: Button
    get() = findViewById(R.id.resetButton)

val View.flightsResultsList: ListView
    get() = findViewById(R.id.flightsResultsList)
