/*
 * Shows an insurance contract and keeps it in a PersistentValue under the key "contract". Writes
 * go through storePersisted, and reads parse JSON from the fragment's store file. A missing
 * context, a missing file or bad JSON makes the read return null. The second constructor sets the
 * contract together with the status and link flags.
 */
package gr.elnovan.android.my

import com.google.gson.reflect.TypeToken
import gr.elnovan.android.PersistentValue
import gr.elnovan.android.common.AbstractInsuranceContractFragment
import gr.elnovan.android.extensions.context.getStoreFile
import gr.elnovan.android.extensions.fragment.getPersistFilename
import gr.elnovan.android.extensions.fragment.storePersisted
import gr.elnovan.android.json.gson
import gr.elnovan.android.logger.Log
import java.io.FileNotFoundException

class InsuranceContractFragment: AbstractInsuranceContractFragment<MyInsuranceContract> {

    private val contractDelegate = PersistentValue<MyInsuranceContract?>(
            key = "contract",
            defaultValueProvider = { null },
            persistGet = { key ->
                val context = context
                val persistFilename = getPersistFilename(key)
                try {
                    // If the context or the file text is null, the let block is skipped and the
                    // lambda falls through to null. Otherwise the text is parsed as
                    // MyInsuranceContract.
                    context?.getStoreFile(persistFilename)?.readText()?.let {
                        val type = object : TypeToken<MyInsuranceContract>() {}.type
                        return@PersistentValue gson.fromJson<MyInsuranceContract>(it, type)
                    }
                } catch (e: Exception) {
                    // A FileNotFoundException just means nothing was stored yet, so it is not
                    // logged. Other errors are logged, and both cases return null.
                    if (e !is FileNotFoundException)
                        Log.w("restoreFromJsonInFile", "Cannot restore data from $persistFilename", e)
                }
                null
            },
            persistSet = { key, value -> storePersisted(key, value) }
    )

    override var contract: MyInsuranceContract? by contractDelegate

    constructor()

    constructor(contract: MyInsuranceContract, showLinks: Boolean): this() {
        // The value is assigned through the delegated property, so it goes to contractDelegate.
        this.contract = contract
        // The status counts as success when the contract is issued or paid. For example, a paid
        // but unissued contract still sets the flag to true.
        hasStatusSuccess = contract.isIssued || contract.isPaid
        isInFlights = false
        this.showLinks = showLinks
    }
}
