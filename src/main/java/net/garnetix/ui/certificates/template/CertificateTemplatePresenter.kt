/*
 * Fetches a certificate template from the repository on the io scheduler and delivers the result
 * on the ui scheduler. A success hides loading and pushes the template to the view: first
 * setTemplateData, then showContent, then setBackgroundCertificate with the default background.
 * The subscription is kept in compositeDisposable.
 */
package net.garnetix.ui.certificates.template

import net.garnetix.data.model.GetCertificateTemplateResponse
import net.garnetix.ui.base.BasePresenter

class CertificateTemplatePresenter<V : CertificateTemplateMvpView> : BasePresenter<V>(),
    CertificateTemplateMvpPresenter<V> {

    override fun getTemplate(
        companyId: Int,
        templateId: Int
    ) {
        mvpView.showLoading()
        compositeDisposable.add(
            repository.getCertificateTemplate(companyId, templateId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { response: GetCertificateTemplateResponse ->
                        if (!isViewAttached) {
                            // Drops the response when the view detached while the request was
                            // running.
                            return@subscribe
                        }
                        mvpView.hideLoading()
                        // Stores the data before showContent renders it, because the view reads
                        // the stored template.
                        mvpView.setTemplateData(response.template)
                        mvpView.showContent()
                        mvpView.setBackgroundCertificate(response.template.backgrounds.default?.imageUrl)
                    }, { e: Throwable ->
                        mvpView.hideLoading()
                        handleError(e)
                    }
                )

        )
    }


}
