/*
 * Checks that an UndoManager wrapped around a live search page records a text change and reverts
 * it from its options menu. The test waits for the page to accept input, attaches the manager's
 * listener to the departure field, changes the text, then builds a menu through the manager and
 * selects its undo item.
 */
package gr.elnovan.android.undo

import android.view.MenuInflater
import android.widget.PopupMenu
import android.widget.AutoCompleteTextView
import gr.elnovan.android.WorkerThreadFilter
import gr.elnovan.android.TestSupport.idleUntil
import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.common.R
import gr.elnovan.android.flights.launchSearchPage
import gr.elnovan.android.flights.searchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkerThreadFilter::class])
class UndoJobsTest {

    /** An UndoManager on a page records a text change of its field; the undo menu item appears and restores the text. */
    @Test
    fun aRecordedTextChangeIsRestoredByTheUndoAction() {
        val flights = launchSearchPage()
        val page = flights.currentPage as PDFragment
        idleUntil("the page to take user input") { page.isInteractingWithUser() }
        val field = flights.searchView.findViewById<AutoCompleteTextView>(R.id.airportFrom)
        // Taken before the listener is attached, so it holds the expected text after the undo.
        val before = field.text.toString()
        val undo = UndoManager(page)
        // The listener method is an extension declared inside UndoManager, so it is only callable
        // within `with(undo)`.
        with(undo) { field.addUndoTextChangedListener() }

        field.setText("Rhodes")
        // The PopupMenu only supplies an empty Menu to populate.
        val menu = PopupMenu(flights, field).menu
        undo.onCreateOptionsMenu(menu, MenuInflater(flights))
        val item = menu.findItem(R.id.undo)
        assertNotNull(item)
        undo.onOptionsItemSelected(item)
        assertEquals(before, field.text.toString())

        // Nothing is left to undo: the menu no longer offers it.
        menu.clear()
        // The menu was cleared first, so findItem sees only what this second call adds.
        undo.onCreateOptionsMenu(menu, MenuInflater(flights))
        assertNull(menu.findItem(R.id.undo))
    }
}
