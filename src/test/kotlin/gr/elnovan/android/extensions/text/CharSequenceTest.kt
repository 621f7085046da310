package gr.elnovan.android.extensions.text

import android.text.style.StyleSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CharSequenceTest {

    /** Escaped angle brackets show as text, while real tags still style it. */
    @Test
    fun escapedMarkupShowsAsTextAndRealMarkupStyles() {
        val text = "Press &lt;b&gt;Pay&lt;/b&gt; <b>now</b>".fromHtml()!!
        assertEquals("Press <b>Pay</b> now", text.toString())
        assertEquals(1, text.getSpans(0, text.length, StyleSpan::class.java).size)
    }
}
