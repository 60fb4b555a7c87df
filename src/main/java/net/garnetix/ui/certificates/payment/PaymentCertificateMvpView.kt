/*
 * View contract driven by the payment presenter: open a payment URL and render the content.
 */
package net.garnetix.ui.certificates.payment

import net.garnetix.ui.base.MvpView

interface PaymentCertificateMvpView : MvpView {
    fun openWebViewFragment(url: String)
    fun showContent()
}
