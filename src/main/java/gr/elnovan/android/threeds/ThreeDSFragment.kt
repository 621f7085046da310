/*
 * Runs one 3-D Secure card authorization inside a ThreeDSView and reports the outcome to the host.
 * The ACS URL, PaReq, term URL, MD and title resource are held in delegated properties. onAttach
 * picks up the host as the result listener if it implements On3DSAuthListener. onViewCreated then
 * sets the title, installs the view's authorization callbacks and starts authorize with the stored
 * values. Each page loading error, postback error or completion sends one success or failure to
 * the listener and then calls navigateToBackPage.
 */
package gr.elnovan.android.threeds

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes

import gr.elnovan.android.common.PDFragment
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.fragment.intInArgs
import gr.elnovan.android.extensions.fragment.stringInArgs
import gr.elnovan.android.logger.Log

class ThreeDSFragment : PDFragment {
    interface On3DSAuthListener {
        fun on3DSAuthSuccess(
            returnUrl: String,
            md: String,
            paRes: String
        )

        fun on3DSAuthFailure()
    }

    private var mAcsUrl by stringInArgs(ACS_URL)
    private var mPaReq by stringInArgs(PA_REQ)
    private var mTermUrl by stringInArgs(TERM_URL)
    private var mMd by stringInArgs(MD)
    private var title by intInArgs(TITLE_RES_ID, R.string.card_authentication)

    /**
     * This stays null when the attached context does not implement On3DSAuthListener. Every
     * callback calls it through a safe call, so in that case the result is dropped and the
     * fragment still navigates back.
     */
    internal var mOn3DSAuthListener: On3DSAuthListener? = null

    /**
     * Android recreates fragments through a no-argument constructor, so this one must stay
     * available.
     */
    constructor()

    constructor(
        acsUrl: String?,
        paReq: String?,
        termUrl: String?,
        md: String?,
        @StringRes title: Int
    ) {
		this.mAcsUrl = acsUrl
		this.mPaReq = paReq
		this.mTermUrl = termUrl
		this.mMd = md
		this.title = title
    }

    /**
     * This runs for both constructors, so the layout and the page path are always set before
     * PDFragment uses them.
     */
    init {
		layoutId = R.layout.threedsecure_fragment
		gaPageUrl = "/3dsecure"
    }

    /**
     * requireView throws IllegalStateException when there is no view, so read this only between
     * onViewCreated and the destruction of the view.
     */
    val webView: ThreeDSView
        get() = requireView().findViewById(R.id.threeDSView)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is On3DSAuthListener) {
            mOn3DSAuthListener = context
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.threeDSecureTitle).setText(title)

        requireView().findViewById<ThreeDSView>(R.id.threeDSView).setAuthorizationListener(object : ThreeDSViewAuthorizationListener {
            override fun onAuthorizationStarted(view: ThreeDSView) {
                Log.d(TAG, "onAuthorizationStarted")
            }

            override fun onAuthorizationWebPageLoadingProgressChanged(progress: Int) {
                Log.d(TAG, "onAuthorizationWebPageLoadingProgressChanged: $progress")
            }

            override fun onAuthorizationWebPageLoadingError(
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                Log.d(
                    TAG,
                    "onAuthorizationWebPageLoadingError"
                )
                mOn3DSAuthListener?.on3DSAuthFailure()
                navigateToBackPage()
            }

            override fun onAuthorizationCompleted(
                returnUrl: String,
                md: String,
                paRes: String
            ) {
                Log.d(TAG, "onAuthorizationCompleted")

                // Yandex Money success is reported through the return URL itself
                var paResParsed = paRes
                // For a Yandex Money success, the URL replaces paRes, which makes paResParsed
                // non-empty and the result a success.
                if (returnUrl.isYandexMoneySuccessUrl()) {
                    paResParsed = returnUrl
                }

                // The result is a success if paResParsed is non-empty or the return URL matches a
                // checkout path. For example, returnUrl ".../payments/checkout/landing?id=1" with
                // an empty paRes succeeds through isPaypalReturnUrl, while any other URL with an
                // empty paRes fails.
                if (!paResParsed.isEmpty() || returnUrl.isCheckout3DReturnUrl() || returnUrl.isPaypalReturnUrl()) {
                    mOn3DSAuthListener?.on3DSAuthSuccess(returnUrl, md, paResParsed)
                } else {
                    mOn3DSAuthListener?.on3DSAuthFailure()
                }

                navigateToBackPage()
            }

            override fun onPostbackUrlLoadingError(
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                Log.d(
                    TAG,
                    "onPostbackUrlLoadingError"
                )
                mOn3DSAuthListener?.on3DSAuthFailure()
                navigateToBackPage()
            }
        });
        // Debug mode is set before authorize so that it applies to the whole authorization run.
        requireView().findViewById<ThreeDSView>(R.id.threeDSView).isDebugMode = false
        // The argument order here is acsUrl, md, paReq, termUrl, which differs from the
        // constructor's order of acsUrl, paReq, termUrl, md.
        requireView().findViewById<ThreeDSView>(R.id.threeDSView).authorize(
            mAcsUrl,
            mMd,
            mPaReq,
            mTermUrl
        );
    }
}
