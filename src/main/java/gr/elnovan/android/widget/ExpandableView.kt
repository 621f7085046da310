/*
 * Shows a header child above a body child and expands or collapses the body by setting its layout
 * height to 0 or WRAP_CONTENT. A click that no click listener handles calls toggleExpand. That
 * method either starts the animator from getResizeAnimator or switches the height at once. On the
 * animated path, MyAnimationListener reports start and end to the OnChangedListener and flips
 * mExpanded only when the animation ends; the instant path reports only the end. mExpanded is read
 * by drawing, saved state and both paths, and onDraw paints an expand or collapse arrow at the
 * view's top end corner.
 */
package gr.elnovan.android.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.annotation.IdRes

import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.context.dpToPx
import gr.elnovan.android.extensions.view.getPaddingEndCompat
import gr.elnovan.android.extensions.view.getResizeAnimator
import gr.elnovan.android.extensions.view.isLayoutDirectionRTL
import gr.elnovan.android.extensions.view.setPaddingRelativeCompat

import kotlin.math.max

/**
 * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState.
 */
private const val EXPANDED = "expanded"
private const val SUPER_STATE = "superState"

/**
 * A layout that arranges its two children in a vertical layout.
 * The first (top) child, is considered the header (always visible) and the second (bottom) child
 * is the body (collapsible).
 *
 *
 * The vertical size of the body is 0px in its collapsed state, and the vertical size of
 * the body's child in its natural expanded state.
 *
 *
 * There is no limitation of what the first and second child contain.
 *
 */
@Suppress("NAME_SHADOWING")
open class ExpandableView : LinearLayout {
    /**
     * Set to 8dp in pixels by init and applied as top and bottom body padding only by setViews.
     */
    private var topPadPx = 0
    /**
     * Decoded lazily on first use; its width also sets the minimum end padding reserved on the
     * header.
     */
    private val arrowExpand by lazy {
        BitmapFactory.decodeResource(resources, R.drawable.expand)
    }

    private val arrowCollapse by lazy {
        BitmapFactory.decodeResource(resources, R.drawable.collapse)
    }

    /**
     * Assigned only by setHeader, so a layout without exactly two children never sets it.
     */
    private lateinit var headerView: View
    /**
     * Null means no body: onDraw skips the arrow, and setBodyViewHeight returns false, so the
     * instant expand and collapse do nothing.
     */
    private var bodyView: View? = null
    /**
     * When false, toggleExpand changes the body height immediately and skips the start callbacks.
     */
    var isAnimationEnabled: Boolean = true
    /**
     * init sets this to true, and the XML drawArrow attribute is read after init, so the attribute
     * wins.
     */
    private var mDrawArrow = false
    fun isExpanded() = mExpanded

    /**
     * Toggles only on a real change; on the animated path mExpanded keeps its old value until the
     * animation ends.
     */
    fun setExpanded(expanded: Boolean) {
        if (mExpanded != expanded) {
            toggleExpand()
        }
    }


    // The currently expanded state of this widget
    internal var mExpanded: Boolean = false
    /**
     * Read fresh on each access; null when there is no body or it has no layout params yet.
     */
    private val bodyViewLayoutParams get() = bodyView?.layoutParams

    // Listener holder
    internal var mOnChangedListener: OnChangedListener? = null

    // The expand/collapse animator last started, if any
    private var mResizeAnimator: Animator? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
        // Without attributes, only the defaults from init apply.
        if (attrs == null) {
            return
        }

        val array = context.obtainStyledAttributes(attrs, R.styleable.ExpandableView, 0, 0)
        if (array == null) {
            return
        }

        (0 until array.indexCount).map { array.getIndex(it) }.forEach {
            when (it) {
                R.styleable.ExpandableView_drawArrow ->
                    mDrawArrow = array.getBoolean(it, true)
            }
        }

        // The styled attributes array must be recycled once read.
        array.recycle()
    }

    /**
     * Initialize the widget
     */
    private fun init(context: Context) {
        topPadPx = context.dpToPx(8f)
        orientation = VERTICAL
        isClickable = true
        // ViewGroups skip onDraw by default, and the arrow is drawn in onDraw.
        setWillNotDraw(false)
        mDrawArrow = true
    }

    /**
     * Exactly two inflated children become header and body; any other count leaves both unset.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (childCount == 2) {
            setHeader(getChildAt(0))
            setBody(getChildAt(1))
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable(SUPER_STATE, super.onSaveInstanceState())
        bundle.putBoolean(EXPANDED, mExpanded)
        return bundle
    }

    /**
     * Only a saved expanded state needs work, since setBody already left the body collapsed.
     */
    override fun onRestoreInstanceState(parcelableState: Parcelable) {
        if (parcelableState is Bundle) {
            super.onRestoreInstanceState(parcelableState.getParcelable(SUPER_STATE))

            // NOTE: ExpandableView MUST ALWAYS change with 0 animation time when restoring state
            if (parcelableState.getBoolean(EXPANDED)) {
                // Goes through expandWithoutAnimation, so the listener, if set, still receives
                // onExpandEnd.
                expandWithoutAnimation()
            }
            return
        }
        super.onRestoreInstanceState(parcelableState)
    }

    /**
     * removeAllViews runs first so the header is added at index 0 and the body at index 1.
     */
    fun setViews(header: View, body: View) {
        body.setPadding(0, topPadPx, 0, topPadPx)
        removeAllViews()
        setHeader(header)
        setBody(body)
    }

    /**
     * Adds the view only if it is not already a child, so inflated children keep their place. The
     * end padding becomes the larger of the arrow width and the current padding; for example, a
     * 48px arrow and 16px padding give 48px.
     */
    private fun setHeader(header: View?) {
        if (header == null) {
            return
        }
        headerView = header
        if (indexOfChild(headerView) < 0) {
            addView(headerView)
        }
        if (!mDrawArrow) {
            return
        }
        header.setPaddingRelativeCompat(
                end = max(arrowExpand.width, header.getPaddingEndCompat())
        )
    }

    /**
     * At runtime the body starts collapsed at height 0. In the layout editor it is marked expanded
     * without a height change. If no layout params could be set, mExpanded is left as it was.
     */
    private fun setBody(body: View?) {
        if (body == null) {
            return
        }

        bodyView = body
        if (indexOfChild(body) < 0) {
            addView(body)
        }

        if (!isInEditMode) {
            if (setBodyViewHeight(0)) {
                mExpanded = false
            }
        } else {
            mExpanded = true
        }
    }

    /**
     * Only stores the flag; header padding was fixed by setHeader, and drawing changes on the next
     * onDraw.
     */
    fun setDrawArrow(drawArrow: Boolean) {
        mDrawArrow = drawArrow
    }

    /**
     * Reassigning layoutParams is what makes the body re-measure with the new height. Returns
     * false when there is no body or no params.
     */
    private fun setBodyViewHeight(height: Int): Boolean {
        bodyViewLayoutParams?.run {
            this.height = height
            bodyView?.layoutParams = this
            return true
        }
        return false
    }

    /**
     * A missing id gives null, which setHeader ignores.
     */
    fun setChildAsHeader(@IdRes childViewId: Int) {
        setHeader(findViewById(childViewId))
    }

    fun setChildAsBody(@IdRes childViewId: Int) {
        setBody(findViewById(childViewId))
    }

    /**
     * super.performClick returns true only when an OnClickListener ran, so a set click listener
     * disables toggling by click.
     */
    override fun performClick(): Boolean {
        val handled = super.performClick()
        if (!handled) {
            toggleExpand()
        }
        return handled
    }

    /**
     * Also invalidates so the arrow is redrawn whenever a layout change, such as a body height
     * change, is requested.
     */
    override fun requestLayout() {
        super.requestLayout()
        invalidate()
    }

    /**
     * Ignores toggles while the last animator is still running. The target is GONE when expanded
     * and VISIBLE otherwise. If no animator is returned, nothing changes.
     */
    private fun toggleExpand() {
        if (isAnimationEnabled) {
            if (mResizeAnimator?.isStarted == true) {
                return
            }
            bodyView.getResizeAnimator(if (mExpanded) GONE else VISIBLE)?.run {
                addListener(MyAnimationListener())
                mResizeAnimator = this
                start()
            }
        } else {
            toggleExpandWithoutAnimation()
        }
    }

    private fun toggleExpandWithoutAnimation() {
        if (mExpanded) {
            collapseWithoutAnimation()
        } else {
            expandWithoutAnimation()
        }
    }

    /**
     * Reports only onCollapseEnd; onCollapseStart belongs to the animated path.
     */
    fun collapseWithoutAnimation() {
        if (setBodyViewHeight(0)) {
            mExpanded = false
            mOnChangedListener?.onCollapseEnd(this)
        }
    }

    fun expandWithoutAnimation() {
        if (setBodyViewHeight(LayoutParams.WRAP_CONTENT)) {
            mExpanded = true
            mOnChangedListener?.onExpandEnd(this)
        }
    }

    /**
     * The arrow follows mExpanded, which keeps the old state during an animation. In left-to-right
     * layouts x is width minus arrow width, for example 600 − 48 = 552; right-to-left uses 0. The
     * y position is paddingTop.
     */
    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (!mDrawArrow || bodyView == null) {
            return

        }

        val arrow = if (!mExpanded) arrowExpand else arrowCollapse
        val left = if (isLayoutDirectionRTL) 0f else (width - arrow.width).toFloat()
        canvas.drawBitmap(arrow, left, paddingTop.toFloat(), null)
    }

    /**
     * Completely removes the body from the widget.
     */
    fun removeBody() {
        // After removal hasBody is false and onDraw no longer paints the arrow.
        if (bodyView != null) {
            removeView(bodyView)
            bodyView = null
        }
    }

    /**
     * @return `true` if the widget has a body (or actually if the body is not null), false otherwise.
     */
    fun hasBody() = bodyView != null

    /**
     * Set the listener that will be notified of expand/collapse changes.
     */
    fun setOnChangedListener(l: OnChangedListener) {
        mOnChangedListener = l
    }

    // ********************************************************************************************
    //                                     nested
    // ********************************************************************************************

    /**
     * Interface definition for a class that will be notified upon expand/collapse start and
     * completion.
     */
    interface OnChangedListener {
        /**
         * The two start callbacks are sent only by MyAnimationListener; the end callbacks are sent
         * by both paths.
         */
        fun onExpandStart(view: ExpandableView)
        fun onExpandEnd(view: ExpandableView)
        fun onCollapseStart(view: ExpandableView)
        fun onCollapseEnd(view: ExpandableView)
    }

    /**
     * Animation listener that will notify the change listener in case there is one
     */
    private inner class MyAnimationListener : AnimatorListenerAdapter() {
        /**
         * mExpanded still holds the pre-animation state here, so an expanded view reports a
         * collapse start.
         */
        override fun onAnimationStart(animation: Animator) {
            if (mExpanded) {
                mOnChangedListener?.onCollapseStart(this@ExpandableView)
            } else {
                mOnChangedListener?.onExpandStart(this@ExpandableView)
            }
        }

        /**
         * Callbacks run before the flip, so isExpanded() inside them still returns the old state.
         * Animators also call onAnimationEnd after a cancel, so a cancelled run still flips the
         * state.
         */
        override fun onAnimationEnd(animation: Animator) {
            if (mExpanded) {
                mOnChangedListener?.onCollapseEnd(this@ExpandableView)
            } else {
                mOnChangedListener?.onExpandEnd(this@ExpandableView)
            }
            mExpanded = !mExpanded
        }
    }
}
