/*
 * Provides a text field where several airports are picked one after another, separated by en-space
 * characters, while a map keyed by airport code holds the airports behind the visible labels.
 * setup installs the filtering adapter, the tokenizer, the text watcher and an inner click
 * listener; picking a suggestion inserts its label through replaceText and records the airport
 * through the inner listener. The watcher reacts to user edits: typing inside a label strips its
 * background, and deleting a delimiter deletes the label before it, both dropping the matching
 * airport. Code that changes the text itself switches the watcher off around the change. setup
 * must run before any text change or setAirports, because the watcher and tokenizer are lateinit.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.QwertyKeyListener
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.Filter
import android.widget.ProgressBar

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView

import com.google.gson.reflect.TypeToken

import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.common.R
import gr.elnovan.android.commondata.Airport
import gr.elnovan.android.extensions.collections.isNullOrEmpty
import gr.elnovan.android.extensions.context.getColorCompat
import gr.elnovan.android.extensions.text.bgColor
import gr.elnovan.android.extensions.text.bold
import gr.elnovan.android.extensions.text.rmBgColor
import gr.elnovan.android.extensions.view.setFieldError
import gr.elnovan.android.json.toJson
import gr.elnovan.android.json.toObject

class MultiAirportAutoCompleteView(context: Context, attrs: AttributeSet?) :
    AppCompatMultiAutoCompleteTextView(context, attrs) {

    private lateinit var mTextWatcher: MyTextWatcher
    /**
     * Holds the caller's listener, because the real listener slot on the superclass is taken by
     * InnerOnItemClickListener.
     */
    internal var mOuterOnItemClickListener: OnItemClickListener? = null
    /**
     * Kept alongside the superclass copy so replaceText and the watcher can find token bounds.
     */
    internal lateinit var mTokenizer: Tokenizer

    /**
     * Replaced rather than mutated on each change; an airport whose code is already present
     * overwrites the earlier entry.
     */
    internal var mAirports = mapOf<String, Airport>()
    val airportCodes: Array<String>
        get() = mAirports.keys.toTypedArray()

    val airports: Collection<Airport>
        get() = mAirports.values

    fun setup(f: PDFragment, progressView: ProgressBar) {
        mAirports = mapOf()
        setAdapter(MultiAirportAdapter(f, progressView))
        setTokenizer(EnSpaceTokenizer())

        mTextWatcher = MyTextWatcher()
        mTextWatcher.enableWatch(true)
        addTextChangedListener(mTextWatcher)
        super.setOnItemClickListener(InnerOnItemClickListener())
    }

    override fun setOnItemClickListener(l: OnItemClickListener) {
        mOuterOnItemClickListener = l
    }

    override fun setTokenizer(t: Tokenizer) {
        super.setTokenizer(t)
        mTokenizer = t
    }

    /**
     * Null clears both the map and the text. Otherwise each airport is added, but labels are
     * appended only if the field was empty at the start. Two airports in an empty field give
     * "label1␣label2␣", where ␣ is the en space.
     */
    fun setAirports(airports: Iterable<Airport>?) {
        if (airports != null) {
            val isEmpty = text.isEmpty()

            for (airport in airports) {
                mAirports += airport.Code to airport
                if (isEmpty) {
                    // Turned off so the appended label is not handled as a user edit that would
                    // drop airports.
                    mTextWatcher.enableWatch(false)
                    append(convertSelectionToString(airport))
                    append(DELIMITER_STRING)
                    mTextWatcher.enableWatch(true)
                }
            }
        } else {
            mAirports = mapOf()
            setText(null)
        }
    }

    /**
     * Rebuilds the map without every airport whose formatted label equals the given text.
     */
    @Synchronized
    private fun removeAirport(deletedAirportText: CharSequence) {
        val airports = mutableMapOf<String, Airport>()
        for ((code, airport) in mAirports) {
            if (!airport.hasText(deletedAirportText)) {
                airports[code] = airport
            }
        }

        mAirports = airports
    }

    private fun containsAirport(airportText: CharSequence): Boolean {
        return mAirports.values.any { it.hasText(airportText) }
    }

    /**
     * Compares against the adapter's label, which uses non-breaking spaces, so the same words
     * typed with plain spaces do not match.
     */
    private fun Airport.hasText(text: CharSequence) = convertSelectionToString(this).toString() == text.toString()

    /**
     * Finds the token around the cursor by searching forward for its end and then back from that
     * end for its start, and swaps it for the chosen label plus a delimiter.
     */
    override fun replaceText(text: CharSequence) {
        clearComposingText()

        val spannable = getText()
        val cursorEnd = selectionEnd
        val end = mTokenizer.findTokenEnd(spannable, cursorEnd)
        val start = mTokenizer.findTokenStart(spannable, end)

        QwertyKeyListener.markAsReplaced(spannable, start, end, "")

        // Without this the replacement would look like editing inside a token and would drop an
        // airport.
        mTextWatcher.enableWatch(false)
        spannable.replace(start, end, text)
        if (!spannable.endsInDelimiter) {
            spannable.append(DELIMITER_STRING)
        }
        mTextWatcher.enableWatch(true)
    }

    public override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable(SUPER_STATE, super.onSaveInstanceState())
        // The airports are stored as JSON next to the superclass state so they survive recreation.
        bundle.putString(AIRPORTS, mAirports.values.toJson())
        return bundle
    }

    public override fun onRestoreInstanceState(parcelable: Parcelable) {
        if (parcelable is Bundle) {
            super.onRestoreInstanceState(parcelable.getParcelable(SUPER_STATE))
            // setAirports appends labels only if the text is empty at this point.
            setAirports(parcelable.getString(AIRPORTS)?.let { it.toObject<List<Airport>>(object : TypeToken<List<Airport>>() {}.type) })
        } else {
            super.onRestoreInstanceState(parcelable)
        }
    }

    /**
     * An empty map with empty text gives the required-field error. Otherwise every non-empty piece
     * between delimiters must equal a selected airport's label; each piece that does not sets the
     * generic error and is highlighted, and the loop keeps going so all of them are marked.
     */
    fun validate(@StringRes errorMsgId: Int): Boolean {
        if (mAirports.values.isNullOrEmpty()) {
            if (text.isNullOrEmpty()) {
                setFieldError(errorMsgId)
                return false
            }
        }

        val text = text
        var valid = true
        for (airportText in text.split(*charArrayOf(DELIMITER_CHAR))
            .filter { it.isNotEmpty() }) {
            if (!containsAirport(airportText)) {
                valid = false
                setFieldError(R.string.validation_error)
                markAirportTextAsError(airportText)
            }
        }

        return valid
    }

    private fun markAirportTextAsError(airportText: String) {
        val wrongBgColor = context.getColorCompat(R.color.wrong_input_bg)
        val fullText = text
        // Only the first occurrence is highlighted when the same text appears twice.
        val airportTextStart = fullText.indexOf(airportText)

        fullText.bgColor(wrongBgColor, airportTextStart, airportTextStart + airportText.length)
    }

    private class EnSpaceTokenizer : Tokenizer {
        /**
         * Walks back to just after the previous delimiter, then skips plain spaces. For "AAA␣ BBB"
         * with the cursor at 8, the walk stops at 4 and the skip returns 5.
         */
        override fun findTokenStart(text: CharSequence, cursor: Int): Int {
            var i = cursor
            while (i > 0 && text[i - 1] != DELIMITER_CHAR) {
                i--
            }
            while (i < cursor && text[i] == ' ') {
                i++
            }
            return i
        }

        /**
         * Returns the index of the next delimiter at or after the cursor, or the length if there
         * is none.
         */
        override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
            var i = cursor
            val len = text.length
            while (i < len) {
                if (text[i] == DELIMITER_CHAR) {
                    return i
                } else {
                    i++
                }
            }

            return len
        }

        /**
         * Adds a delimiter unless one already ends the text, ignoring trailing spaces, and copies
         * the spans so bold and background survive.
         */
        override fun terminateToken(text: CharSequence): CharSequence {
            return when {
                text.endsInDelimiter -> text
                text is Spanned -> {
                    SpannableString("$text$DELIMITER_STRING").also { sp ->
                        TextUtils.copySpansFrom(text, 0, text.length, Any::class.java, sp, 0)
                    }
                }
                else -> "$text$DELIMITER_STRING"
            }
        }
    }

    private inner class MultiAirportAdapter(f: PDFragment, progressView: ProgressBar) : AirportAdapter(f, progressView) {

        private var mFilter = MultiAirportFilter()

        override fun getFilter(): Filter = mFilter

        private inner class MultiAirportFilter : AirportFilter() {

            /**
             * Labels hold non-breaking spaces, so they are turned back into plain spaces before
             * querying. Airports already chosen are left out, and count is recalculated to match
             * the shorter list.
             */
            override fun performFiltering(prefix: CharSequence?): Filter.FilterResults {
                val suggestionConstraint = prefix?.toString()?.replace(NBSP, ' ')

                return super.performFiltering(suggestionConstraint).apply {
                    @Suppress("UNCHECKED_CAST")
                    values = (values as? List<Airport>)?.asSequence()
                        ?.filter { !mAirports.containsKey(it.Code) }
                        ?.toList()

                    @Suppress("UNCHECKED_CAST")
                    count = (values as? List<Airport>)?.size ?: 0
                }
            }

            override fun convertResultToString(resultValue: Any): CharSequence? {
                return when (resultValue) {
                    is Airport -> {
                        // Builds a bold code, a non-breaking space and the city or name with
                        // spaces made non-breaking, all on the valid-airport background.
                        SpannableStringBuilder().append(resultValue.Code).also { sp ->
                            sp.bold()
                            sp.append(NBSP).append(resultValue.cityOrNameOrIata?.replace(' ', NBSP))
                            sp.bgColor(context.getColorCompat(R.color.airport_valid_bg))
                        }
                    }
                    else -> super.convertResultToString(resultValue)
                }
            }
        }
    }

    private inner class InnerOnItemClickListener : OnItemClickListener {
        override fun onItemClick(av: AdapterView<*>, v: View, p: Int, id: Long) {
            // Records the picked airport before forwarding, so the outer listener sees it already
            // in airports.
            adapter.getItem(p).let {
                mAirports += (it as Airport).Code to it
            }

            mOuterOnItemClickListener?.onItemClick(av, v, p, id)
        }
    }

    private inner class MyTextWatcher : TextWatcher {
        /**
         * While false, both callbacks return at once; enableWatch toggles it around text changes
         * made by code.
         */
        internal var mIsWatchEnabled = false

        internal var mStart = 0
        internal var mEnd = 0
        internal var mAirportToRemove: CharSequence? = null
        internal var mRemoveAirportText = false
        internal var mRemoveAirportBackground = false

        /**
         * Editing at a position inside the text that is not a delimiter marks the enclosing token
         * for background removal. Deleting exactly one delimiter marks the token before it for
         * text removal. Either way, its text is saved so its airport can be dropped.
         */
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            if (!mIsWatchEnabled) return
            if (isEditingTextBetweenDelimiters(s, start)) {
                mEnd = mTokenizer.findTokenEnd(s, start)
                mStart = mTokenizer.findTokenStart(s, mEnd)
                mAirportToRemove = s.subSequence(mStart, mEnd)
                mRemoveAirportText = false
                mRemoveAirportBackground = true
            } else if (isDeletingDelimiter(s, start, count, after)) {
                // The deleted delimiter sits at start, so the preceding token ends there and its
                // offsets stay the same after the deletion.
                mEnd = start
                mStart = mTokenizer.findTokenStart(s, mEnd)
                mAirportToRemove = s.subSequence(mStart, mEnd)
                mRemoveAirportText = true
                mRemoveAirportBackground = false
            } else {
                reset()
            }
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            /* no-op */
        }

        /**
         * Applies the removal chosen in beforeTextChanged with the watcher off, so its own replace
         * does not trigger another round.
         */
        override fun afterTextChanged(s: Editable) {
            if (!mIsWatchEnabled) return

            if (mStart != -1 && mEnd != -1) {
                enableWatch(false)

                when {
                    mRemoveAirportText -> s.replace(mStart, mEnd, "")
                    mRemoveAirportBackground -> s.rmBgColor(mStart, mEnd)
                }

                enableWatch(true)
            }

            // Drops whichever selected airport carries the captured label, even if it was only
            // partly edited.
            mAirportToRemove?.let { removeAirport(it) }

            reset()
        }

        /**
         * Call this to enable-disable the text watcher.<br></br>
         */
        fun enableWatch(enabled: Boolean) {
            mIsWatchEnabled = enabled
        }

        /**
         * Clears the flags and the captured text, so a later change with no marked token removes
         * nothing.
         */
        private fun reset() {
            mRemoveAirportBackground = false
            mRemoveAirportText = mRemoveAirportBackground
            mAirportToRemove = null
            mEnd = 1
            mStart = mEnd
        }

        /**
         * True when start lies inside the text on a character other than a delimiter.
         */
        private fun isEditingTextBetweenDelimiters(s: CharSequence, start: Int) = s.isNotEmpty() && start != s.length && s[start] != DELIMITER_CHAR

        /**
         * True only when one character is removed, nothing is inserted, and that character is the
         * delimiter.
         */
        private fun isDeletingDelimiter(s: CharSequence, start: Int, count: Int, after: Int) = count == 1 && after == 0 && s[start] == DELIMITER_CHAR
    }
}

/**
 * Char between airports in the text field.
 */
private const val DELIMITER_CHAR = '\u2002' // 'enspace' char
private const val DELIMITER_STRING = "\u2002"

/**
 * Used in labels in place of plain spaces.
 */
private const val NBSP = '\u00A0'

/**
 * Keys of the saved-state bundle.
 */
private const val SUPER_STATE = "superState"
private const val AIRPORTS = "airports"

/**
 * Ignores trailing plain spaces. "AAA␣  " gives true, and "" or "   " gives false.
 */
private val CharSequence.endsInDelimiter: Boolean
    get() {
        var end = length
        while (end > 0 && this[end - 1] == ' ') {
            end--
        }
        return end > 0 && this[end - 1] == DELIMITER_CHAR
    }
