// Stand-in for Google Analytics' HitBuilders: each builder collects its fields into the map that build() returns.
package com.google.android.gms.analytics

class HitBuilders {

    open class HitBuilder<T : HitBuilder<T>> {
        private val params = mutableMapOf<String, String>()

        @Suppress("UNCHECKED_CAST")
        protected fun put(key: String, value: Any?): T {
            if (value != null) params[key] = value.toString()
            return this as T
        }

        /**
         * This stub stores the whole URL under &cc, whereas the Analytics SDK parses the URL's
         * utm_ campaign parameters (and gclid) into separate campaign fields.
         */
        fun setCampaignParamsFromUrl(url: String?): T = put("&cc", url)

        fun build(): Map<String, String> = HashMap(params)
    }

    class ScreenViewBuilder : HitBuilder<ScreenViewBuilder>() {
        init {
            put("&t", "screenview")
        }
    }

    class EventBuilder : HitBuilder<EventBuilder>() {
        init {
            put("&t", "event")
        }

        fun setCategory(category: String?) = put("&ec", category)
        fun setAction(action: String?) = put("&ea", action)
        fun setLabel(label: String?) = put("&el", label)
        fun setValue(value: Long) = put("&ev", value)
    }

    class TransactionBuilder : HitBuilder<TransactionBuilder>() {
        init {
            put("&t", "transaction")
        }

        fun setTransactionId(transactionId: String?) = put("&ti", transactionId)
        fun setAffiliation(affiliation: String?) = put("&ta", affiliation)
        fun setRevenue(revenue: Double) = put("&tr", revenue)
        fun setTax(tax: Double) = put("&tt", tax)
        fun setShipping(shipping: Double) = put("&ts", shipping)
        fun setCurrencyCode(currencyCode: String?) = put("&cu", currencyCode)
    }

    class ItemBuilder : HitBuilder<ItemBuilder>() {
        init {
            put("&t", "item")
        }

        fun setTransactionId(transactionId: String?) = put("&ti", transactionId)
        fun setName(name: String?) = put("&in", name)
        fun setSku(sku: String?) = put("&ic", sku)
        fun setCategory(category: String?) = put("&iv", category)
        fun setPrice(price: Double) = put("&ip", price)
        fun setQuantity(quantity: Long) = put("&iq", quantity)
        fun setCurrencyCode(currencyCode: String?) = put("&cu", currencyCode)
    }
}
