/*
 * Sets up an expandable support package view by calling three PayPage helpers in order: first the
 * view itself, then its tooltips, then selection handling.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.widget.ExpandableView

internal class SupportPackageSetup(
        private val supportPackage: SupportPackage,
        private val page: PayPage) : (ExpandableView) -> Unit {
    override fun invoke(expandable: ExpandableView) {
        page.setupSupportPackageView(expandable, supportPackage)
        // The tooltips also receive the reservation's available support packages, which are null
        // when the page has no reservation.
        page.setupSupportPackageTooltips(expandable, supportPackage,
                                         page.mReservation?.AvailableSupportPackages)
        page.setupSupportPackageSelection(expandable)
    }
}
