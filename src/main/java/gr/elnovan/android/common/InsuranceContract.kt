/*
 * Defines an insurance contract with status flags and a coverage map keyed by string, plus helpers
 * for a localized name and coverage lookup.
 */
package gr.elnovan.android.common

import android.content.Context
import gr.elnovan.android.extensions.context.getString

abstract class InsuranceContract<COVERAGE: Coverage>  {

    abstract val name:String?

    abstract val termsUrl:String?

    abstract val certificateUrl:String?

    abstract val attestationUrl:String?

    abstract val isIssued:Boolean

    abstract val isFailed:Boolean

    abstract val isUnknown:Boolean

    abstract val isPaid:Boolean

    abstract val needsAttestation: Boolean

    abstract val coverages:Map<String,COVERAGE>?

    fun getName(context: Context?): String? {
        // Looks up the string "insurance_contract_<name>" and falls back to the raw name.
        return context.getString("insurance_contract_$name") ?: name
    }

    fun hasCoverage(coverageKey:String):Boolean {
        return  coverages?.get(coverageKey)?.isCovered ?: false
    }

    fun getCoverage(coverageKey:String):COVERAGE? {
        // Returns only covered entries and writes the key into the stored coverage's id.
        return if (hasCoverage(coverageKey)) coverages?.get(coverageKey).apply { this?.id = coverageKey } else null
    }

}
