/*
 * Shows one selected add-on variant and keeps it in the fragment arguments as JSON, so it survives
 * recreation. Once the view exists, it either hides itself for a null variant or runs six empty
 * hooks in a fixed order that subclasses override to fill the layout.
 */
package gr.elnovan.android.common

import android.os.Bundle
import android.view.View

import gr.elnovan.android.PersistentValue
import gr.elnovan.android.extensions.fragment.fromJsonInArgs
import gr.elnovan.android.extensions.fragment.inArgsAsJson
import gr.elnovan.android.forms.FormFragment

private const val VARIANT  = "VARIANT"

/**
 * A fragment showing the selected variant of an add-on.
 */
open class AddOnSelectedVariantFragment<V: FlightsAddOnVariant>() : FormFragment()
{
    /**
     * This constructor delegates to the no-argument one, which the framework uses on recreation;
     * the variant then comes back from the arguments.
     */
    constructor(aVariant: V) : this()
    {
        layoutId = R.layout.addon_selected_variant_layout
        variant = aVariant
    }


    /**
     * Reads as null when nothing is stored under VARIANT.
     */
    var variant: V?
            by PersistentValue<V?>(
                    VARIANT,
                    defaultValueProvider = { null },
                    persistGet = { fromJsonInArgs(it) },
                    persistSet = { key, data -> inArgsAsJson(key, data) }
            )


    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        val selectedVariant = variant
        // A variant that was never set is not treated as a null variant, so the hooks still run
        // with variant null.
        if (selectedVariant != null && selectedVariant.isNullVariant)
        {
            view.visibility = View.GONE
        }
        else
        {
            setLabel()
            setIcon()
            setTerms()
            setMainMessage()
            setCoverages()
            setNotes()
        }
    }

    open fun setLabel()
    {

    }

    open fun setIcon()
    {

    }

    open fun setTerms()
    {

    }

    open fun setMainMessage()
    {

    }

    open fun setCoverages()
    {

    }

    open fun setNotes()
    {

    }
}
