/*
 * Chains image-loading options onto a Glide RequestBuilder that is held between calls, and starts
 * the load in into. Call load first: until it sets the builder, error, centerCrop, listener and
 * dontAnimate do nothing. A later load replaces the builder and drops the earlier options. Every
 * call catches and ignores exceptions, and all but into return this, so a failed step leaves the
 * chain running.
 */
package gr.elnovan.android.common

import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.DrawableImageViewTarget

@Suppress("unused")
class Edilg private constructor(private val mRequestManager: RequestManager?) {

	private var mRequestBuilder: RequestBuilder<Drawable>? = null

	fun load(url: String?): Edilg {
		// A null manager or a throwing load leaves the builder null, which turns the following
		// steps into no-ops.
		mRequestBuilder = try { mRequestManager?.load(url) } catch (e: Exception) { null }
		return this
	}

	fun error(drawable: Drawable?): Edilg {
		// Each option goes through apply, and the builder it returns is stored back into
		// mRequestBuilder.
		try { mRequestBuilder = mRequestBuilder?.apply(RequestOptions().error(drawable)) } catch (e: Exception) {}
		return this
	}

	fun centerCrop(): Edilg {
		try { mRequestBuilder = mRequestBuilder?.apply(RequestOptions().centerCrop()) } catch (e: Exception) {}
		return this
	}

	fun listener(requestListener: RequestListener<Drawable>): Edilg {
		try { mRequestBuilder = mRequestBuilder?.listener(requestListener) } catch (e: Exception) {}
		return this
	}

	fun dontAnimate(): Edilg {
		try { mRequestBuilder = mRequestBuilder?.apply(RequestOptions().dontAnimate()) } catch (e: Exception) {}
		return this
	}

	/**
	 * A null view or a null builder means no request is started.
	 */
	fun into(imageView: ImageView?) {
		try { imageView?.let { mRequestBuilder?.into(it) } } catch (e: Exception) {}
	}

    fun into(imageViewTarget: DrawableImageViewTarget?) {
        try { imageViewTarget?.let { mRequestBuilder?.into(it) } } catch (e: Exception) {}
    }

	companion object {
		fun with(activity: FragmentActivity?): Edilg {
			// Under Robolectric, whose fingerprint is "robolectric", a null manager is used, so no
			// Glide request is made. A null activity also gives a null manager.
			return if (Build.FINGERPRINT != "robolectric")
				Edilg(activity?.let { Glide.with(it) })
			else
                Edilg(null)
		}
	}
}
