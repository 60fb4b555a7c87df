/*
 * Lists a company's certificate templates and opens the detail screen for the one tapped. The
 * company arrives in the arguments under beauty_shop. When the view is created, the adapter is
 * attached. If no templates are held yet, they are fetched from RepositoryImpl on an io thread,
 * with results delivered on the main thread. The fetched list is kept in a field, so a recreated
 * view reuses it instead of fetching again. A tap passes the company and the template id on to
 * CertificateTemplateFragment.
 */
package net.garnetix.ui.certificates.templates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.activity.GarnetixActivity
import net.garnetix.data.RepositoryImpl
import net.garnetix.fragment.ChildFragment
import net.garnetix.model.CertificateTemplate
import net.garnetix.model.Company
import net.garnetix.ui.certificates.template.CertificateTemplateFragment

class CertificateTemplatesFragment: ChildFragment(), TemplateItemClickListener {

    private var company: Company? = null

    private var templatesList: List<CertificateTemplate> = emptyList()
    /**
     * Created with this fragment as its click listener, and kept across view recreation along with
     * templatesList.
     */
    private var certificateTemplateAdapter = CertificateTemplatesAdapter(this)
        
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null when there are no arguments or no parcel under this key, and the fetch then
        // asks for company id 0.
        company = arguments?.getParcelable<Company>("beauty_shop")
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_certificates_templates, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Only GarnetixActivity hosts have a drawer to disable.
        if (context is GarnetixActivity)
            (context as GarnetixActivity).disableDrawer()
        context?.setCurrentTitle(Garnetix.getStr(R.string.text_title_templates))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rv_templates).adapter = certificateTemplateAdapter
        // An empty list means nothing has loaded yet, including after an empty response, so the
        // fetch is repeated on each view creation until data arrives.
        if (templatesList.isEmpty())
            getCertificatesInfo()
        else {
            init()
        }
    }

    private fun getCertificatesInfo() {
        val disposable = CompositeDisposable()
        disposable.add(
            RepositoryImpl.getInstance().getCertificateTemplates(company?.id ?: 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { res ->
                        if (res.data.isNotEmpty()) {
                            // Only a non-empty response replaces the list. An empty one leaves the
                            // list and the adapter as they were.
                            templatesList = res.data
                            init()
                        }
                    },
                    {
                        // loading errors are ignored
                    }
                )
        )
    }

    private fun init() {
        certificateTemplateAdapter.setItems(templatesList)
    }

    override fun onClickItem(item: CertificateTemplate) {
        val bundle = Bundle()
        bundle.putParcelable("beauty_shop", company)
        // The template id must be non-null here, or the !! throws before navigation happens.
        bundle.putInt("certificate_id", item.id!!)
        wrapper.setFragment(CertificateTemplateFragment(), bundle, true)
    }
}
