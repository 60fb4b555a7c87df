/*
 * Callbacks the presenter calls, in order, to hand the loaded template to the screen.
 */
package net.garnetix.ui.certificates.template

import net.garnetix.model.CertificateTemplateForm
import net.garnetix.ui.base.MvpView

interface CertificateTemplateMvpView : MvpView {
    fun setBackgroundCertificate(url: String?)
    fun showContent()
    fun setTemplateData(template: CertificateTemplateForm)
}
