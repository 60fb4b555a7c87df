/*
 * Presenter contract for certificate payment: moveToPayment takes the user, template and price
 * details and leads the view to payment.
 */
package net.garnetix.ui.certificates.payment

import net.garnetix.ui.base.MvpPresenter

interface PaymentCertificateMvpPresenter<V : PaymentCertificateMvpView> : MvpPresenter<V> {
    fun moveToPayment(
        userToken: String?,
        userEmail: String,
        templateBg: String,
        price: String,
        isFixedPrice: Boolean,
        templateId: String,
        companyId: String
    )
}
