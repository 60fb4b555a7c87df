/*
 * Shows certificate templates as a dashboard card with a horizontal pager, and passes item and
 * "more" taps on to the widget's registered events. The list is replaced by setModel (JSON parsed
 * with Gson) or setCertificates, and both then call invalidate. onBindView rebuilds the pager,
 * shows or hides the more button, and hands the current list to the adapter. Click handlers read
 * the list when the tap happens, so they always use the latest replacement.
 */
package net.garnetix.view.company

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.adapter.certificate.CertificateCompanyPagerAdapter
import net.garnetix.adapter.certificate.CertificatesAdapter
import net.garnetix.http.json.JSONArray
import net.garnetix.listener.SimpleItemClickListener
import net.garnetix.listener.company.ItemClickListener
import net.garnetix.listener.company.MoreClickListener
import net.garnetix.model.CertificateTemplate

class CertificatesWidget(context: Context) : DashboardWidget(context), View.OnClickListener {

    private var certificates: MutableList<CertificateTemplate> = ArrayList()
    private var certificatesAdapter: PagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View {
        return inflater!!.inflate(R.layout.view_company_certificates, container, true)
    }

    override fun onBindView() {
        containerView.apply {
            setupViewPager(this)

            // The more button appears only past three items, so four certificates show it and
            // three hide it.
            findViewById<View>(R.id.more_button).visibility =
                if (certificates.size > 3) View.VISIBLE else View.GONE
            findViewById<View>(R.id.more_button).setOnClickListener(this@CertificatesWidget)
        }
        (certificatesAdapter as CertificatesAdapter).setCertificates(certificates)
    }

    override fun initCallbacks() {}

    private fun setupViewPager(view: View) {
        val viewPager = view.findViewById<ViewPager>(R.id.certificates_pager)
        val clickListener = createItemClick()

        certificatesAdapter = clickListener?.let { CertificateCompanyPagerAdapter(it) }

        // Card area plus toolbar and vertical margins
        val height = 180 * Garnetix.getDensity() + Garnetix.getDimen(R.dimen.toolbar_height) +
                2 * Garnetix.getDimen(R.dimen.small_margin)

        // The height is truncated to whole pixels. For example, density 2.0 with a 112 px toolbar
        // and 8 px margins gives 360 + 112 + 16 = 488.
        viewPager.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, height.toInt()
        )
        viewPager.adapter = certificatesAdapter
    }

    fun setCertificates(list: List<CertificateTemplate>) {
        certificates = list as MutableList<CertificateTemplate>
        invalidate()
    }

    private fun createItemClick(): SimpleItemClickListener? {
        return SimpleItemClickListener { _, index ->
            for (event in events) {
                if (event is ItemClickListener) {
                    // A certificate with a null id is skipped for this listener instead of being
                    // reported.
                    event.onItemClicked(certificates[index].id ?: continue, tag)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        for (event in events) {
            if (event is MoreClickListener) {
                event.onMoreClick(tag)
            }
        }
    }

    override fun getTitle(): String {
        return Garnetix.getStr(R.string.certificates)
    }

    override fun getCount(): Int {
        return certificates.size
    }

    /**
     * The simple class name is passed to listeners as this widget's identifier.
     */
    override fun getTag(): String {
        return javaClass.simpleName
    }

    override fun setModel(array: JSONArray?) {
        // The TypeToken keeps the generic element type, so Gson builds CertificateTemplate objects
        // rather than untyped maps.
        val type = object : TypeToken<List<CertificateTemplate>>() {}.type
        certificates = Gson().fromJson<MutableList<CertificateTemplate>>(array.toString(), type)

        invalidate()
    }
}
