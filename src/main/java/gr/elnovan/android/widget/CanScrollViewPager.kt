/*
 * ViewPager that lets nested map views, and nested pagers with more than one page, take horizontal
 * drags instead of turning its own pages.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class CanScrollViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {


  override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
    // Any child of those kinds counts as scrollable; everything else, and the pager itself, uses
    // the default check.
    return v != this && (isGoogleMapsView(v) || isViewPagerWithMoreThanOnePage(v)) || super.canScroll(v, checkV, dx, x, y)
  }

  private fun isGoogleMapsView(v: View): Boolean {
    return try {
      // Map views are recognised by a class package starting with "maps."; any reflection failure
      // counts as no.
      v.javaClass.getPackage()?.getName()?.startsWith("maps.") ?: false
    } catch (e: Exception) {
      false
    }
  }

  private fun isViewPagerWithMoreThanOnePage(v: View): Boolean {
    return v is ViewPager && v.adapter != null && v.adapter?.count ?: 0 > 1
  }
}
