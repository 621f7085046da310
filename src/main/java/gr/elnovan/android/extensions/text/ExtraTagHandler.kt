/*
 * Adds bullet-list rendering to Html parsing: an opening li drops a zero-width ListItem marker at
 * the current end, and the closing li appends a newline and swaps that marker for a BulletSpan
 * over the item's text. ul tags only make sure the list begins and ends on a fresh line.
 */
package gr.elnovan.android.extensions.text

import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.BulletSpan
import org.xml.sax.XMLReader

internal class ExtraTagHandler : Html.TagHandler {

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        if (opening) {
            when {
                tag.equals("ul", ignoreCase = true) -> {
                    handleUl(output)
                }
                tag.equals("li", ignoreCase = true) -> {
                    start(output, ListItem())
                }
            }
        } else {
            when {
                tag.equals("ul", ignoreCase = true) -> {
                    handleUl(output)
                }
                tag.equals("li", ignoreCase = true) -> {
                    // The newline goes in before the span is set, so the bullet covers the item's
                    // whole line and the next item starts on its own line.
                    handleBr(output)
                    end(output, ListItem::class.java, BulletSpan(BULLET_SPAN_DEFAULT_GAP_WIDTH))
                }
            }
        }
    }

    inner class ListItem

    private fun handleUl(output: Editable) {
        val len = output.length
        // Empty output gets no leading newline, and text already ending in a newline gets no
        // second one.
        if (len >= 1 && output[len - 1] != '\n') {
            output.append("\n")
        }
    }

    private fun handleBr(text: Editable) {
        text.append("\n")
    }

    private fun start(text: Editable, mark: Any) {
        val len = text.length
        // SPAN_MARK_MARK keeps the zero-length marker at the item's start while later text is
        // appended after it.
        text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK)
    }

    private fun end(text: Editable, kind: Class<ListItem>, repl: Any) {
        val len = text.length
        // The last ListItem span returned is taken as the item being closed.
        val obj = getLast(text, kind)
        val where = text.getSpanStart(obj)
        text.removeSpan(obj)
        if (where != len) {
            text.setSpan(repl, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun getLast(text: Editable, kind: Class<ListItem>): ListItem? {
        val objs = text.getSpans(0, text.length, kind)
        if (objs.isEmpty()) return null
        return objs[objs.size - 1]
    }

}
