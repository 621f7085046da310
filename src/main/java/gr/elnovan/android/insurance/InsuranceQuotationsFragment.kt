package gr.elnovan.android.insurance

/**
 * Keys for the fragment's saved arguments and state; renaming one loses values stored under the
 * old name.
 */
private const val EXPAND_ALL = "expandAll"
private const val SHOW_OPTION_NONE = "showOptionNone"
private const val QUOTATIONS = "quotations"
private const val SHOW_CANCELLATION_DISCLAIMER = "showCancellationDisclaimer"
private const val QUOTATION_SELECTED = "quotationSelected"
private const val QUOTATION_EXPANDED = "quotationExpanded"
