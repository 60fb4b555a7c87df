/*
 * Turns the payment details into a form map and requests a payment URL from the repository on the
 * io scheduler. The URL is then handed to the view on the ui scheduler.
 */
package net.garnetix.ui.certificates.payment

import java.net.URLEncoder
import java.util.HashMap

import net.garnetix.ui.base.BasePresenter

class PaymentCertificatePresenter<V : PaymentCertificateMvpView> : PaymentCertificateMvpPresenter<V>, BasePresenter<V>() {
    override fun moveToPayment(
        userToken: String?,
        userEmail: String,
        templateBg: String,
        price: String,
        isFixedPrice: Boolean,
        templateId: String,
        companyId: String
    ) {
        val map = HashMap<String, String>()
        // Only the email is URL-encoded with UTF-8; every other value goes in as given.
        map["recipient_email"] = URLEncoder.encode(userEmail, "UTF-8")
        map["background_id"] = templateBg
        // Exactly one of price_id or price_value is set, depending on the flag.
        if (isFixedPrice) {
            map["price_id"] = price
        } else
            map["price_value"] = price

        map["company_template_id"] = templateId
        map["company_id"] = companyId

        // Both callbacks hide the loading indicator, so it is cleared on success and on error
        // alike.
        mvpView.showLoading()
        // Adding the subscription to compositeDisposable lets the base presenter dispose of it.
        compositeDisposable.add(repository.getUrlPayment(map)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(
                { response ->
                    mvpView.hideLoading()
                    // When the URL is null, loading is hidden and no screen opens.
                    if (response.data.url != null)
                        mvpView.openWebViewFragment(response.data.url!!)
                }, { throwable ->
                    mvpView.hideLoading()
                    handleError(throwable)
                }
            ))
    }
}
