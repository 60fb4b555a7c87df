/*
 * Shows a payment page in a WebView loaded from the "url" argument and reports the outcome to
 * PaymentCertificateFragment. The WebView client watches navigated URLs for success or failure
 * markers and schedules a delayed result. wasPayment, isPayed and isActivityVisible are shared by
 * the client, the delayed callback and the lifecycle methods. A result is sent only while the
 * fragment is between onResume and onPause; otherwise it stays pending until the next resume.
 */
package net.garnetix.ui.certificates.payment

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.activity.GarnetixActivity
import net.garnetix.ui.base.BaseMvpFragment

class CertificatePayFragment : BaseMvpFragment() {
    /**
     * Created in onCreateView, set up in onViewCreated and destroyed in onDestroy.
     */
    private var webView: WebView? = null
    /**
     * True from when an outcome is seen until goToCertificatePayment sends it; no other method
     * clears it.
     */
    private var wasPayment: Boolean = false
    /**
     * Set only when a success URL is seen; onResume passes it on when it sends a pending outcome
     * again.
     */
    private var isPayed: Boolean = false
    private var isActivityVisible: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needs an attached context, and the WebView alone makes up the whole layout.
        webView = WebView(context!!)
        return webView
    }

    override fun onResume() {
        super.onResume()
        isActivityVisible = true
        if (context is GarnetixActivity) {
            val garnetixActivity = context as GarnetixActivity?
            garnetixActivity?.disableDrawer()
        }
        context?.setCurrentTitle(Garnetix.getStr(R.string.payment_title))

        // Schedules a pending outcome again, so the 3000 ms delay starts over after each resume.
        if (wasPayment) {
            returnToCertificatePayment(isPayed)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView?.computeScroll()
        webView?.webViewClient = createPay()

        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.useWideViewPort = true

        webView?.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY

        // The "url" argument must be present, or the !! throws before anything loads.
        val url = arguments!!.getString("url")

        webView?.loadUrl(url!!)

        adjustKeyboard()
    }

    private fun createPay() = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // The success check runs first, so a URL that contains both markers counts as success.
            // Returning false lets the WebView go on to load the URL itself.
            if (url.contains("success")) {
                isPayed = true
                returnToCertificatePayment(true)
                // wasPayment is set after the callback is scheduled, but the callback runs 3000 ms
                // later, so the flag is already true when goToCertificatePayment checks and clears
                // it.
                wasPayment = true
                return false
            }
            if (url.contains("failure")) {
                returnToCertificatePayment(false)
                wasPayment = true
                return false
            }
            return false
        }
    }

    // Reports the payment result to PaymentCertificateFragment after a short delay; a result that
    // comes while the screen is paused is reported again on resume
    private fun returnToCertificatePayment(isPayed: Boolean) {
        val handler = Handler(Looper.getMainLooper())
        // Posting to the main looper makes the result run on the UI thread.
        handler.postDelayed({
            if (isPayed) {
                goToCertificatePayment(Activity.RESULT_OK)
            } else {
                goToCertificatePayment(Activity.RESULT_CANCELED)
            }
        }, 3000)
    }

    private fun goToCertificatePayment(statusPay: Int) {
        // While the fragment is not visible nothing is sent and wasPayment stays true, so onResume
        // tries again. The result goes to PaymentCertificateFragment with request code 1 and null
        // data.
        if (isActivityVisible) {
            wasPayment = false
            wrapper.sendResultToTarget(PaymentCertificateFragment::class.java, 1, statusPay, null)
        }
    }

    override fun onPause() {
        super.onPause()
        isActivityVisible = false
    }

    override fun onDestroy() {
        super.onDestroy()

        webView?.destroy()
    }


}
