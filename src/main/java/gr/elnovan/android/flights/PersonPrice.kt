/*
 * Groups per-person price figures in cents, and any of them may be null.
 */
package gr.elnovan.android.flights

import gr.elnovan.android.money.Money

data class PersonPrice(
  val PriceWoTaxes: Money.Cents? = null,
  val TaxesPerPerson: Money.Cents? = null,
  val PricePerPerson: Money.Cents? = null
)
