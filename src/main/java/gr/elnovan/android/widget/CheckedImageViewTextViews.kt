/*
 * Checked text-views widget with an optional leading image, using its own layout from
 * getLayoutResId. onLayoutInflated hides the image at first. The init block shows it only when the
 * drawableLeft attribute gives a drawable, and drawablePadding sets the gap after it.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.view.setPaddingRelativeCompat

class CheckedImageViewTextViews(context: Context, attrs: AttributeSet) : CheckedTextViews(context, attrs) {

  init {
    val array = context.obtainStyledAttributes(attrs, R.styleable.CheckedImageViewTextViews, 0, 0)


    array?.let { ta ->
      (0 until ta.indexCount).map { ta.getIndex(it) }.forEach {
        when (it) {
          R.styleable.CheckedImageViewTextViews_drawableLeft -> {
            findViewById<ImageView>(R.id.image).setImageResource(ta.getResourceId(it, 0))
            findViewById<ImageView>(R.id.image).visibility = View.VISIBLE
          }
          R.styleable.CheckedImageViewTextViews_drawablePadding -> {
            // The value is in pixels and becomes the image's end padding, which flips sides in RTL
            // layouts.
            val drawablePadding = ta.getDimensionPixelSize(it, 0)
            (findViewById<ImageView>(R.id.image)).setPaddingRelativeCompat(0, 0, drawablePadding, 0)
          }
        }
      }

      // The TypedArray is recycled once every attribute has been read.
      array.recycle()
    }


  }

  override fun getLayoutResId(): Int {
    return R.layout.checked_imageview_textviews
  }

  override fun onLayoutInflated() {
    super.onLayoutInflated()
    //hide initially, until drawableLeft is set to imageView
    findViewById<ImageView>(R.id.image).visibility = View.GONE
  }
}
