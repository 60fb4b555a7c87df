/*
 * Contract for adapters that take certificate template lists, implemented by
 * CertificateCompanyPagerAdapter.
 */
package net.garnetix.adapter.certificate

import net.garnetix.model.CertificateTemplate

interface CertificatesAdapter {
    fun setCertificates(certificateArrayList: List<CertificateTemplate>)
    fun addCertificates(certificateArrayList: ArrayList<CertificateTemplate>)
}
