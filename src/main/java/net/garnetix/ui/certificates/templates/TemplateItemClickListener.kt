/*
 * Callback the templates adapter uses to report a tapped template card.
 */
package net.garnetix.ui.certificates.templates

import net.garnetix.model.CertificateTemplate

interface TemplateItemClickListener {
    fun onClickItem(item: CertificateTemplate)
}
