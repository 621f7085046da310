/*
 * Click listener that shows the given tooltip text in the page's info dialog, titled with the
 * support-priority string.
 */
package gr.elnovan.android.flights

import android.view.View

internal class SupportPackageTooltipClick(
        private val tooltip: String,
        private val page: PayPage,
        private val anchor: View): View.OnClickListener {
    override fun onClick(v: View) {
        page.showInfoDialog(R.string.support_priority, tooltip)
    }
}
