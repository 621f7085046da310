/*
 * Null-tolerant View extensions for visibility changes (plain, height-collapsing, animated resize
 * or fade), padding and margins, pre-draw callbacks, snackbars, text and field error popups.
 * Animated visibility runs through one path: resizeVisibility or fadeVisibility builds an
 * Animator, animateVisibility decides whether the new visibility is applied at the start or the
 * end, and Animator.animate attaches that callback and starts it. Error popups are shown by
 * setFieldError, which moves focus to the field, shows an ErrorPopup below it and records it in a
 * file-wide map keyed by view. A map entry is removed when the field's focus changes or after a
 * three-second delay. Most functions accept a null receiver and then do nothing or return null, 0
 * or -1.
 */
package gr.elnovan.android.extensions.view

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.annotation.AnimatorRes
import androidx.annotation.Px
import androidx.annotation.StringRes
import androidx.collection.ArrayMap
import androidx.core.view.ViewCompat

import com.google.android.material.snackbar.Snackbar

import gr.elnovan.android.common.R
import gr.elnovan.android.datetime.seconds
import gr.elnovan.android.extensions.context.dpToPx
import gr.elnovan.android.extensions.context.inflateOnly
import gr.elnovan.android.extensions.text.fromHtml
import gr.elnovan.android.money.Money
import gr.elnovan.android.widget.ErrorPopup

///////////////////////////////////////////////////////////////////////////
// Utility Functions
///////////////////////////////////////////////////////////////////////////

/** How long an [ErrorPopup] stays shown before it is hidden automatically */
private val ERROR_POPUP_SHOW_DELAY_MILLIS: Long = 3.seconds.inMillis

/** Keys are the [View]s that pop up the [ErrorPopup] and
 * Values are the [ErrorPopup]s that pop up for the [View] */
private val sErrorPopupMap = ArrayMap<View, ErrorPopup>()

/**
 * Shorthand for:
 * ```
 * view?.visibility = if (visible) View.VISIBLE else View.GONE
 * ```
 */
fun View?.setVisibleIf(visible: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view takes no layout space.
    this?.visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Shorthand for:
 * ```
 * view?.tag = tag
 * view?.visibility = View.INVISIBLE
 * ```
 */
fun View?.setInvisibleAndTag(tag: Any?) {
    this?.tag = tag
    this?.visibility = View.INVISIBLE
}

/**
 * Yields null when the receiver is null and Unit otherwise.
 */
fun View?.setBackgroundCompat(drawable: Drawable?): Unit? =
    this?.let {
        ViewCompat.setBackground(it, drawable)
    }

/**
 * The arguments are dp values, converted to pixels before use; views whose layout params are not
 * MarginLayoutParams are left unchanged by setMarginsPx.
 */
fun View?.setMargins(left: Int, top: Int, right: Int, bottom: Int) {
    val view = this ?: return
    val context = view.context
    setMarginsPx(
        context.dpToPx(left.toFloat()),
        context.dpToPx(top.toFloat()),
        context.dpToPx(right.toFloat()),
        context.dpToPx(bottom.toFloat())
    )
}

private fun View?.setMarginsPx(left: Int, top: Int, right: Int, bottom: Int) {
    val view = this ?: return
    (view.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(left, top, right, bottom)
}

/**
 * The defaults read the current padding, so callers can pass only the sides they want to change;
 * on a null receiver the defaults become 0 and nothing is applied.
 */
fun View?.setPaddingRelativeCompat(
    @Px start: Int = getPaddingStartCompat(),
    @Px top: Int = this?.paddingTop ?: 0,
    @Px end: Int = getPaddingEndCompat(),
    @Px bottom: Int = this?.paddingBottom ?: 0
) {
    this?.apply { ViewCompat.setPaddingRelative(this, start, top, end, bottom) }
}

fun View?.getPaddingStartCompat(): Int = this?.let { ViewCompat.getPaddingStart(it) } ?: 0

fun View?.getPaddingEndCompat(): Int = this?.let { ViewCompat.getPaddingEnd(it) } ?: 0

/**
 * A null view reports 0, which is the LTR direction constant.
 */
fun View?.getLayoutDirectionCompat(): Int = this?.let { ViewCompat.getLayoutDirection(it) } ?: 0

val View?.isLayoutDirectionRTL: Boolean
    get() = this?.let { ViewCompat.getLayoutDirection(it) == View.LAYOUT_DIRECTION_RTL } ?: false

///////////////////////////////////////////////////////////////////////////
// View Visibility Functions
///////////////////////////////////////////////////////////////////////////

fun View?.isVisible(): Boolean = this?.visibility == View.VISIBLE

/**
 * GONE collapses the height to 0; other visibilities restore WRAP_CONTENT only when the height is
 * exactly 0, so a fixed height set elsewhere is kept.
 */
fun View?.setVisibilityAndHeight(vis: Int) {
    val view = this ?: return

    view.visibility = vis
    // Views without layout params still get the new visibility but keep their height.
    val params: ViewGroup.LayoutParams = view.layoutParams ?: return

    if (vis == View.GONE) {
        // Collapse the view by setting its height to 0
        params.height = 0
    } else if (params.height == 0) {
        // Expand the view by setting its height to WRAP_CONTENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        view.layoutParams = params
    }
}

fun View?.resizeVisibility(vis: Int): Animator? {
    // Null is returned whenever nothing is animated: a null view, a view already at the target, or
    // INVISIBLE, which is applied at once.
    if (this == null || visibility == vis) return null

    // INVISIBLE keeps the view's size, so it is applied without resizing
    if (vis == View.INVISIBLE) {
        visibility = vis
        return null
    }

    return animateVisibility(getResizeAnimator(vis), vis)
}

/**
 * Returns null for a null view or one already at vis; when a is null nothing starts and the
 * visibility stays unchanged.
 */
fun View?.animateVisibility(a: Animator?, vis: Int): Animator? {
    return this?.run {
        if (visibility != vis) {
            // Showing applies the visibility when the animation starts, hiding when it ends
            val visibilitySetter = { visibility = vis }
            a.animate(
                if (vis == View.VISIBLE) visibilitySetter else null,
                if (vis == View.VISIBLE) null else visibilitySetter)
        } else null
    }
}

fun View?.animate(
    @AnimatorRes animId: Int,
    onStart: (() -> Unit)?,
    onEnd: (() -> Unit)?
): Animator? {
    val context = this?.context ?: return null

    return AnimatorInflater.loadAnimator(context, animId).animate(onStart, onEnd)
}

/**
 * The listener is attached before start() so onStart is not missed; the same animator is returned
 * so callers can cancel it, and a cancel still leads to onAnimationEnd, so a pending hide is
 * applied.
 */
fun Animator?.animate(
    onStart: (() -> Unit)?,
    onEnd: (() -> Unit)?
): Animator? {
    this ?: return null

    this.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            onStart?.let { it() }
        }

        override fun onAnimationEnd(animation: Animator) {
            onEnd?.let { it() }
        }
    })

    start()

    return this
}

/**
 * Animates from the current height to the target, writing each frame's value into the layout
 * params and reassigning them so layout is requested; for example VISIBLE from 0 goes 0 to the
 * measured height, and GONE goes from the current height to 0.
 */
fun View?.getResizeAnimator(vis: Int): Animator? {

    val view = this ?: return null
    val targetHeight = getTargetHeight(vis)

    val valueAnimator = ValueAnimator.ofInt(view.height, targetHeight)
    valueAnimator.addUpdateListener { animation ->
        view.layoutParams?.let {
            it.height = animation.animatedValue as Int
            view.layoutParams = it
        }
    }


    // Duration comes from the platform's short animation time.
    valueAnimator.duration = view.resources.getInteger(android.R.integer.config_shortAnimTime)
        .toLong()

    return valueAnimator

}

private fun View.getTargetHeight(vis: Int): Int {
    return if (vis == View.GONE) {
        0
    } else {
        this.getFullHeight()
    }
}

/**
 * Measures against the parent's inner width as an upper bound with an unconstrained height, giving
 * the height the content needs at that width; for example a parent 400 px wide with 16 px padding
 * each side gives AT_MOST 368. With no parent, the WRAP_CONTENT constant is returned.
 */
private fun View?.getFullHeight(): Int {
    val thisView = this ?: return 0
    val parent = thisView.parent as View? ?: return ViewGroup.LayoutParams.WRAP_CONTENT

    thisView.measure(
        View.MeasureSpec.makeMeasureSpec(
            parent.width - parent.getPaddingEndCompat() - parent.getPaddingStartCompat(),
            View.MeasureSpec.AT_MOST
        ),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )

    return thisView.measuredHeight

}

fun View?.fadeVisibility(vis: Int): Animator? {
    // For a null view the visibility comparison is true, but the null context check sends it to
    // the else branch.
    return if (this?.visibility != vis && this?.context != null) {
        this.animateVisibility(this.getFadeAnimator(vis), vis)
    } else null

}

private fun View.getFadeAnimator(vis: Int): Animator? {
    // This runs while fadeVisibility's argument is evaluated, so a view fading in from GONE is
    // already INVISIBLE, holding its space, when animateVisibility compares visibilities;
    // INVISIBLE still differs from VISIBLE, so the fade proceeds.
    val anim = (if (vis == View.VISIBLE) android.R.animator.fade_in else android.R.animator.fade_out).let {
        // A View about to fade in is kept INVISIBLE until the animation starts
        if (vis == View.VISIBLE) visibility = View.INVISIBLE

        AnimatorInflater.loadAnimator(context, it)
    } ?: return null

    anim.setTarget(this)

    return anim
}

/**
 * Scales this view up from 40% around its centre while moving it from the other view's centre to
 * its own over 300 ms; for example, with this centre at (500, 800) and the other at (100, 200),
 * the translation starts at (-400, -600) and ends at 0.
 */
fun View?.animateFromOtherViewToSelf(otherView: View?) {

    this ?: return
    otherView ?: return

    // Run when the view is ready (it is measured - so we have accurate info from
    // view.getWidth() and view.getHeight())
    this.runOnPreDraw {
        val anim = ScaleAnimation(
            0.4f, 1f,
            0.4f, 1f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )

        // view center points
        val loc = IntArray(2)

        //region from -> x
        this.getLocationOnScreen(loc)
        val fromX: Float = (loc[0] + this.width / 2).toFloat()
        //endregion

        //region from -> y
        val fromY: Float = (loc[1] + this.height / 2).toFloat()
        //endregion

        //region to -> x
        otherView.getLocationOnScreen(loc)
        val toX: Float = (loc[0] + otherView.width / 2).toFloat()
        //endregion

        //region to -> y
        val toY: Float = (loc[1] + otherView.height / 2).toFloat()
        //endregion

        val translate = TranslateAnimation(
            toX - fromX,
            0f,
            toY - fromY,
            0f,
        )

        // true makes the scale and translate share the set's interpolator.
        val animation = AnimationSet(true)

        animation.addAnimation(anim)
        animation.addAnimation(translate)

        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.duration = 300L

        // Draw the animated view above the other views
        animation.zAdjustment = Animation.ZORDER_TOP

        this.startAnimation(animation)
    }
}

fun View?.runOnPreDraw(action: () -> Unit) {
    this ?: return
    // The listener removes itself before running the action, so the action runs once, on the next
    // pre-draw; returning true lets that frame draw.
    this.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            this@runOnPreDraw.viewTreeObserver?.removeOnPreDrawListener(this)

            action()

            return true
        }

    })
}

/**
 * The posted action runs after the pre-draw pass has finished rather than inside it.
 */
fun View?.postOnPreDraw(action: () -> Unit) {
    this ?: return
    this.runOnPreDraw {
        this.post {
            action()
        }
    }
}

/**
 * Shows a [Snackbar] with the text of [textId]
 */
fun View?.showSnackBar(@StringRes textId: Int) {
    // A null view or context gives a null string, which the CharSequence overload ignores.
    val str = this?.let { it.context?.let { context -> context.getString(textId) } }
    showSnackBar(str)
}

fun View?.showSnackBar(msg: CharSequence?, duration: Int = Snackbar.LENGTH_SHORT) {
    if (this == null || msg == null) return
    Snackbar.make(this, msg, duration).show()
}

fun View?.setText(price: Money?) {
    this.setText(price?.format())
}

/**
 * Both casts are tried; a TextSwitcher is not a TextView, so at most one applies, and any other
 * view type is ignored.
 */
@Suppress("unused")
fun View?.setText(text: CharSequence?) {
    (this as? TextView)?.text = text
    (this as? TextSwitcher)?.setText(text)
}

/**
 * Returns the index of the first child that matches, or -1 when none match or the group is null.
 */
fun ViewGroup?.findChildPosition(predicate: (View) -> Boolean): Int {
    if (this == null) return -1
    for (i in 0 until this.childCount) {
        val child = this.getChildAt(i)
        if (predicate(child)) return i
    }

    return -1
}

fun View?.clearTextAndHint() {
    // ViewGroups are walked recursively; views that are neither TextView nor ViewGroup are left as
    // they are.
    when (this) {
        is TextView -> this.clearTextAndHint()
        is ViewGroup -> (0 until childCount).map { getChildAt(it) }.forEach {
            it.clearTextAndHint()
        }
    }
}

///////////////////////////////////////////////////////////////////////////
// Error Popup for Fields
///////////////////////////////////////////////////////////////////////////

fun View?.setFieldError(@StringRes errMsgId: Int) {
    // A resource id of 0 is treated as no message.
    if (errMsgId == 0) return
    this?.context?.apply { setFieldError(getText(errMsgId)) }
}

fun View?.setFieldError(errMsg: CharSequence?) {
    val view = this
    if (view == null || errMsg == null || errMsg.isEmpty()) return

    // If this new focus gets the already listening fields, it doesn't
    // really go away from them, so the popup won't hide
    // (they have OnFocusChangeListeners already attached)
    // A solution is to unfocusable them BEFORE requesting the new focus
    // Still, in order for the click on another field to take effect, we have to set the TouchEnable
    // temporarily as well:
    val origIsTouchable = view.isFocusableInTouchMode
    // In touch mode requestFocus fails on views that are not focusable in touch mode, so the flag
    // is raised only for this call and restored after the popup is shown.
    if (!origIsTouchable) view.isFocusableInTouchMode = true
    view.clearFocus()

    view.requestFocus()
    (view as? AutoCompleteTextView)?.dismissDropDown()

    view.showError(errMsg)

    if (!origIsTouchable) view.isFocusableInTouchMode = false
}

private fun View.showError(errMsg: CharSequence) {

    this.showErrorNotTextField(errMsg.fromHtml())
}

private fun View.showErrorNotTextField(errMsg: CharSequence?) {
    val view = this
    val errorPopup = showErrorPopup(view, errMsg)

    addHideListeners(view, errorPopup)
}

/**
 * The popup is 100 by 50 dp and is registered in the map before it is shown, replacing any earlier
 * entry for the same view.
 */
private fun showErrorPopup(view: View?, text: CharSequence?): ErrorPopup? {
    val context = view?.context ?: return null

    val popupWidth = context.dpToPx(100f)
    val popupHeight = context.dpToPx(50f)
    val textView = context.inflateOnly(R.layout.textview_hint) as TextView?

    textView?.text = text

    val errorPopup = ErrorPopup(textView, popupWidth, popupHeight)
    sErrorPopupMap.put(view, errorPopup)
    errorPopup.showAsDropDown(view)
    // isAboveAnchor is only known after showAsDropDown has placed the popup, so fixDirection must
    // follow it.
    errorPopup.fixDirection(errorPopup.isAboveAnchor)

    return errorPopup
}

private fun addHideListeners(view: View, popup: ErrorPopup?) {
    val origFocusListener = view.onFocusChangeListener
    // Wraps the existing listener: it is still called first, then any focus change, gained or
    // lost, hides the popup and drops the map entry.
    view.onFocusChangeListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            origFocusListener?.onFocusChange(v, hasFocus)
            popup?.hide(origFocusListener)
            sErrorPopupMap.remove(view)
        }
    }
    // After three seconds the popup is hidden even without a focus change; EditTexts keep focus so
    // typing can continue, while other views lose it.
    view.postDelayed(object : Runnable {
        override fun run() {
            popup?.hide(origFocusListener)
            if (view !is EditText)
                view.clearFocus()

            sErrorPopupMap.remove(view)
        }
    }, ERROR_POPUP_SHOW_DELAY_MILLIS)
}

/**
 * Returns the popup only while the view still has a map entry; both hide paths remove it.
 */
fun View.getErrorPopup(): ErrorPopup? = sErrorPopupMap[this]
