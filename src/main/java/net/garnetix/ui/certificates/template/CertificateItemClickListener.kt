/*
 * Callback the backgrounds adapter invokes when a tap picks a new default.
 */
package net.garnetix.ui.certificates.template

import net.garnetix.model.BackgroundCertificate

interface CertificateItemClickListener {
    fun onDefaultBackgroundChanged(item: BackgroundCertificate)
}
