/*
 * Builds a line of tappable text items. Each added item is wrapped in a ClickableSpan and
 * appended, and the LinkMovementMethod set at construction routes taps on the spans to their
 * listeners.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.SoundEffectConstants
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

private const val DEFAULT_ITEM_SEPARATOR = "  "

abstract class ClickableListTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

  init {
    enableLinks()
  }

  private var itemSeparator = DEFAULT_ITEM_SEPARATOR

  private fun enableLinks() {
    if (movementMethod !is LinkMovementMethod) {
      movementMethod = LinkMovementMethod.getInstance()
    }
  }

  fun add(clickableItem: CharSequence, l: OnItemClickListener?) {
    val item = SpannableString(clickableItem)
    // The span covers the whole item and is exclusive at both ends, so the separator appended next
    // is not clickable. Adding "a" then "b" gives "a  b" with spans only on the letters.
    item.setSpan(
        object : ClickableSpan() {
          override fun onClick(widget: View) {
            widget.playSoundEffect(SoundEffectConstants.CLICK)
            l?.onItemClick(widget, clickableItem)
          }
        }, 0, clickableItem.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    if (text.isNotEmpty()) append(itemSeparator)
    append(item)  }

  interface OnItemClickListener {
    fun onItemClick(textView: View, item: CharSequence)
  }
}
