/*
 * Contract for loading one certificate template of a company into the view.
 */
package net.garnetix.ui.certificates.template

import net.garnetix.ui.base.MvpPresenter

interface CertificateTemplateMvpPresenter<V : CertificateTemplateMvpView> : MvpPresenter<V> {

    fun getTemplate(companyId: Int, templateId: Int)

}
