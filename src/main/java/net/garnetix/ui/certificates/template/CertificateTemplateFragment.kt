/*
 * Shows one certificate template of a company and lets the user pick a background and a price
 * before moving on to choosing a recipient. onCreate asks the presenter for the template, and the
 * presenter then calls setTemplateData, showContent and setBackgroundCertificate in that order.
 * setBackgroundCertificate loads the image and builds the background list. showContent picks one
 * of two price modes: priceType 1 shows a list of fixed prices, and any other type shows an input
 * field checked against the selected TemplatePrice range. isChanged is set by fresh data and
 * cleared in onPause, so a re-render after resuming keeps the user's earlier price choice.
 */
package net.garnetix.ui.certificates.template

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import java.util.Locale

import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.activity.GarnetixActivity
import net.garnetix.model.BackgroundCertificate
import net.garnetix.model.CertificateTemplateForm
import net.garnetix.model.Company
import net.garnetix.model.TemplatePrice
import net.garnetix.ui.base.BaseMvpFragment
import net.garnetix.ui.certificates.chooseRecipient.ChooseRecipientFragment

/**
 * Acts as both the MVP view and the toolbar menu listener, so the options-menu action and the
 * continue button lead to the same continueEvent.
 */
class CertificateTemplateFragment : BaseMvpFragment(), Toolbar.OnMenuItemClickListener,
    CertificateTemplateMvpView {

    /**
     * Read from the "beauty_shop" argument; its id and currency feed the request and the currency
     * label, and it is passed on to the next screen.
     */
    private var company: Company? = null
    private var fragmentView: View? = null
    private var ivCertificate: ImageView? = null
    private var rvBackgrounds: RecyclerView? = null
    private var rvPrices: RecyclerView? = null
    private var certificateId: Int? = null
    /**
     * Null until the presenter delivers data; onCreate and onResume use it to decide whether to
     * fetch or re-render.
     */
    private var certificateTemplate: CertificateTemplateForm? = null
    private var presenter: CertificateTemplateMvpPresenter<CertificateTemplateMvpView>? = null
    private var certificateBackgroundsAdapter: CertificateBackgroundsAdapter? = null
    private var certificateTemplatePricesAdapter: CertificateTemplatePricesAdapter? = null
    /**
     * Set only by the price text watcher, and checked in continueEvent only when priceType is 2.
     */
    private var isValidPrice = false
    /**
     * For priceType 2, this holds the template's uiPrice as it was at load time, and tv_price
     * falls back to it when the typed amount is out of range.
     */
    private var pricePicked: String? = null

    /**
     * True between setTemplateData and the next onPause, and it marks the template as freshly
     * loaded.
     */
    private var isChanged = false
    /**
     * The selected price; in input mode it stays the first list entry, and its priceFrom, priceTo
     * and discountAbsolute bound and discount the typed amount.
     */
    private var templatePrice: TemplatePrice? = null
    private var currency: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        company = arguments?.getParcelable("beauty_shop")
        certificateId = arguments?.getInt("certificate_id")
        currency = company?.currency?.id

        presenter = CertificateTemplatePresenter()
        presenter!!.onAttach(this)

        // The request goes out only when no template is held yet; the data arrives later through
        // the view callbacks, not here.
        if (certificateTemplate == null) {
            presenter?.getTemplate(company?.id!!, certificateId!!)
        }

    }

    /**
     * Right after creation the template is usually still null because the request is asynchronous,
     * so this re-render mainly applies when coming back to an already loaded screen.
     */
    override fun onResume() {
        super.onResume()
        if (certificateTemplate != null) {
            showContent()
            setBackgroundCertificate(certificateTemplate?.backgrounds?.default?.imageUrl)
        }
        context.let {
            if (it is GarnetixActivity) {
                it.disableDrawer()
            }
            it?.setCurrentTitle(Garnetix.getStr(R.string.title_denomination))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        fragmentView =
            inflater.inflate(R.layout.fragment_certificate_template, container, false)

        ivCertificate = fragmentView?.findViewById(R.id.iv_certificate_background)
        rvBackgrounds = fragmentView?.findViewById(R.id.rv_certificates_background)
        rvPrices = fragmentView?.findViewById(R.id.rv_denomination_list)

        return fragmentView
    }

    /**
     * Listeners call requireView, so they can only be attached once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
    }

    /**
     * Registers this fragment on the host toolbar so that menu clicks reach onMenuItemClick.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        context?.toolbar?.setOnMenuItemClickListener(this)
        inflater.inflate(R.menu.continue_menu, menu)
    }

    /**
     * Any menu item triggers continue; returning false leaves the event unmarked as consumed.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        continueEvent()
        return false
    }

    private fun setListeners() {
        requireView().findViewById<Button>(R.id.btn_continue).setOnClickListener {
            continueEvent()
        }
        requireView().findViewById<EditText>(R.id.tv_input_price).onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Keeps the window from resizing when the keyboard opens for the price field;
                    // nothing here restores the previous mode.
                    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                }
            }

        requireView().findViewById<EditText>(R.id.tv_input_price)
            .addTextChangedListener(object : TextWatcher {
                // Example with priceFrom 1000, priceTo 5000 and discountAbsolute 100: typing
                // "1500" shows "1400" and marks the price valid, typing "6000" shows the warning
                // and restores pricePicked, and clearing the field hides the discount text and
                // marks the price invalid.
                override fun afterTextChanged(s: Editable?) {
                    if (templatePrice != null && s.toString() != "") {
                        requireView().findViewById<TextView>(R.id.tv_price_discount).visibility =
                            View.VISIBLE
                        // Both bounds are inclusive, so typing exactly priceFrom or priceTo counts
                        // as valid.
                        if (s.toString().toDouble() >= templatePrice!!.priceFrom && s.toString()
                                .toDouble() <= templatePrice!!.priceTo
                        ) {
                            requireView().findViewById<TextView>(R.id.tv_price_discount).text =
                                (s.toString().toInt() - templatePrice!!.discountAbsolute.toInt()).toString();
                            // The typed amount is stored on the template before tv_price is
                            // refreshed from uiPrice, and it is passed on through the
                            // "certificate" argument.
                            certificateTemplate?.price = s.toString()
                            requireView().findViewById<TextView>(R.id.tv_price).text =
                                certificateTemplate?.uiPrice
                            isValidPrice = true
                        } else {
                            requireView().findViewById<TextView>(R.id.tv_price).text = pricePicked
                            requireView().findViewById<TextView>(R.id.tv_price_discount)
                                .setText(R.string.text_certificate_template_warning_input)
                            isValidPrice = false
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_price_discount).visibility =
                            View.INVISIBLE
                        isValidPrice = false
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })
    }

    /**
     * Blocks only in input mode with an invalid amount; priceType 1 always proceeds.
     */
    private fun continueEvent() {
        if (certificateTemplate?.priceType == 2 && !isValidPrice) {
            Garnetix.showToast(R.string.title_denomination_attention)
        } else {
            val args = Bundle()
            args.putParcelable("beauty_shop", company!!)
            args.putParcelable("certificate", certificateTemplate)
            args.putString("price_id", templatePrice?.id)
            // The raw text of the input field is sent even in list mode, where the field is hidden
            // and may be empty.
            args.putString("price_value",
                requireView().findViewById<EditText>(R.id.tv_input_price).text.toString())
            args.putString("price_id_value", templatePrice?.priceWithDiscount)

            wrapper.setFragment(ChooseRecipientFragment(), args, true)
        }
    }

    /**
     * The adapter and its click listener are created once and reused, but the items and the
     * RecyclerView binding are refreshed on every call.
     */
    private fun initBackgroundsList() {
        if (certificateBackgroundsAdapter == null) {
            certificateBackgroundsAdapter = CertificateBackgroundsAdapter()
            certificateBackgroundsAdapter?.setListener(object : CertificateItemClickListener {
                override fun onDefaultBackgroundChanged(item: BackgroundCertificate) {
                    // The chosen background is written back into the template, so it becomes the
                    // default that is carried to the next screen and reloaded by onResume.
                    certificateTemplate?.backgrounds?.default = item
                    setBackgroundCertificate(item.imageUrl)

                }
            })
        }

        certificateBackgroundsAdapter?.setItems(certificateTemplate?.backgrounds?.list)
        rvBackgrounds?.adapter = certificateBackgroundsAdapter
    }

    /**
     * Also rebuilds the background list, so the presenter's final callback and every background
     * click both refresh the list.
     */
    override fun setBackgroundCertificate(url: String?) {
        val options = RequestOptions()
            .transform(CenterCrop())
            .transform(RoundedCorners((10 * Garnetix.getDensity()).toInt()))
            .placeholder(R.drawable.bg_button_price)

        // Skipped when the view has not been inflated yet.
        ivCertificate?.let { Glide.with(requireContext()).load(url).apply(options).into(it) }
        initBackgroundsList()
    }

    private fun initPricesList() {
        if (certificateTemplatePricesAdapter == null) {
            certificateTemplatePricesAdapter = CertificateTemplatePricesAdapter()
            certificateTemplatePricesAdapter?.setListener(object : PriceItemClickListener {
                // A fixed price pick updates the shown price and stores priceFrom truncated to a
                // whole number, so 1500.0 becomes "1500".
                override fun onPricePicked(item: TemplatePrice) {
                    templatePrice = item
                    requireView().findViewById<TextView>(R.id.tv_price).text =
                        templatePrice?.uiPrice
                    certificateTemplate?.price = templatePrice?.priceFrom?.toInt().toString()
                }
            })
        }

        // The second argument is true only for a freshly loaded template and false when the list
        // is re-bound after resuming.
        if (isChanged) {
            certificateTemplatePricesAdapter?.setItems(certificateTemplate?.prices, true)
        } else certificateTemplatePricesAdapter?.setItems(certificateTemplate?.prices, false)
        rvPrices?.adapter = certificateTemplatePricesAdapter
    }

    /**
     * Renders only when both the template and a selected price exist; otherwise nothing is
     * changed.
     */
    override fun showContent() {
        if (isChanged) {
            // Fresh data resets the selection to the first price, while a re-render after resuming
            // keeps the price the user picked before.
            templatePrice = certificateTemplate?.prices?.get(0)
        }

        certificateTemplate?.let {
            templatePrice?.let {
                requireView().findViewById<TextView>(R.id.tv_title_used_for)?.text =
                    Garnetix.getStr(R.string.text_certificate_template_used_for) + " " + certificateTemplate?.uiUsedFor?.lowercase(Locale.getDefault());
                requireView().findViewById<TextView>(R.id.tv_time_period)?.text =
                    certificateTemplate?.uiDateTo

                if (certificateTemplate?.priceType == 1) {
                    requireView().findViewById<TextView>(R.id.tv_price)?.text = templatePrice?.uiPrice
                    // Re-rendering list mode resets the template price to the selected entry's
                    // priceFrom.
                    certificateTemplate?.price = templatePrice?.priceFrom?.toInt().toString()
                    requireView().findViewById<CardView>(R.id.cv_input_denomination)?.visibility =
                        View.GONE
                    requireView().findViewById<RecyclerView>(R.id.rv_denomination_list)?.visibility =
                        View.VISIBLE
                    initPricesList()
                } else {
                    requireView().findViewById<TextView>(R.id.tv_price)?.text =
                        certificateTemplate?.uiPrice
                    requireView().findViewById<CardView>(R.id.cv_input_denomination)?.visibility =
                        View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.rv_denomination_list)?.visibility =
                        View.GONE
                    // Input mode shows the company currency id next to the amount field.
                    requireView().findViewById<TextView>(R.id.iv_currency)?.text = currency
                }

            }
        }
    }

    /**
     * Must run before showContent, which relies on the stored template and on isChanged to choose
     * the first price.
     */
    override fun setTemplateData(template: CertificateTemplateForm) {
        certificateTemplate = template
        if (template.priceType == 2) pricePicked = certificateTemplate?.uiPrice
        isChanged = true
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag here makes the render that follows resume keep the current selection
        // instead of resetting it.
        isChanged = false
        hideKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()
        hideKeyboard()
        // Detaches the presenter, which then drops any template response that arrives later.
        presenter?.onDetach()
    }
}
