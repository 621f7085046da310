package gr.elnovan.android.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

import androidx.annotation.StringRes

import gr.elnovan.android.extensions.text.fromHtml
import gr.elnovan.android.extensions.text.getFirstTag
import gr.elnovan.android.extensions.text.htmlDecode

open class ExpandableTextView : ExpandableView {
	private val headerView: TextView by lazy { TextView(context) }
	private val bodyView: TextView by lazy { TextView(context) }

	constructor(context: Context) : super(context) {
		init()
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		init()
	}

	private fun init() {
		setViews(headerView, bodyView)
	}

	/**
	 * Assigns the provided texts to the respective views.
	 * @param headerTextId The resource id for the header text.
	 * @param body The body text.
	 * @param f The text format.
	 */
	fun setText(@StringRes headerTextId: Int, body: String, f: TextFormat = TextFormat.HTML) {
		headerView.typeface = Typeface.DEFAULT_BOLD
		// The header is bold and only set when resources are available; otherwise nothing is
		// assigned.
		resources?.let {
			val headerText = resources.getString(headerTextId)
			setText(headerText, body, f)
		}
	}

	/**
	 * Assigns the provided texts to the respective views.
	 * @param header The header text.
	 * @param body The body text.
	 * @param f The text format.
	 */
	fun setText(header: String?, body: String?, f: TextFormat) {
		// Only the header is sanitized; the body keeps trailing colons and newlines.
		val sanitized = if (f == TextFormat.HTML) {
			sanitize(header.fromHtml())
		} else {
			sanitize(header)
		}
		headerView.text = sanitized
		bodyView.text = if (f == TextFormat.HTML) body.fromHtml() else body
	}

	/**
	 * Splits the original whole text to header and body. [TextFormat.HTML] is automatically assumed.
	 *
	 * @param originalWhole the text to split.
	 */
	fun setText(originalWhole: String?) {
		val decoded = (originalWhole ?: "").htmlDecode()
		// The first <p> element becomes the header and everything after its first occurrence
		// becomes the body.
		val header = decoded.getFirstTag("p")
		val body =
			decoded?.indexOf(header)?.plus(header.length)?.let { decoded.substring(it) }
		setText(header, body, TextFormat.HTML)
	}

	enum class TextFormat {
		NO_HTML, HTML
	}

	private fun sanitize(cs: CharSequence?): CharSequence {
		var cur: CharSequence? = cs
		// Strips every trailing ':' and newline, e.g. "Notes:\n" becomes "Notes"; null or empty
		// gives "".
		while (cur.isNullOrEmpty().not()) {
			if (cur!![cur.length - 1] == ':' || cur[cur.length - 1] == '\n')
				cur = cur.subSequence(0, cur.length - 1)
			else
				break
		}
		return cur ?: ""
	}
}
