/*
 * Shows the confirmation screen for buying a gift certificate at a company and starts its payment.
 * onCreate reads the certificate, price and recipient from the fragment arguments and attaches a
 * PaymentCertificatePresenter. onViewCreated wires the pay button and fills the views. The pay
 * button and the toolbar menu item both pass an auth check and then call certificatePay, which
 * hands the collected values to the presenter. The presenter answers through openWebViewFragment
 * with a URL, which opens CertificatePayFragment. Back in onActivityResult, RESULT_OK moves on to
 * CertificateSuccessPayment, while RESULT_CANCELED sets failedPay so that onResume shows the
 * warning card.
 */
package net.garnetix.ui.certificates.payment

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.activity.GarnetixActivity
import net.garnetix.model.CertificateTemplateForm
import net.garnetix.model.Company
import net.garnetix.preferences.Preferences
import net.garnetix.ui.base.BaseMvpFragment
import net.garnetix.util.GarnetixUtils

class PaymentCertificateFragment : BaseMvpFragment(),
    Toolbar.OnMenuItemClickListener,
    PaymentCertificateMvpView {

    private var fragmentView: View? = null
    private var presenter : PaymentCertificateMvpPresenter<PaymentCertificateMvpView>? = null

    private lateinit var company : Company
    /**
     * Picks the request key in the presenter: true sends price as price_id, false sends it as
     * price_value.
     */
    private var isFixedPrice: Boolean? = null
    /**
     * For a non-fixed price, showContent overwrites this with the discounted value, so
     * certificatePay sends the discounted amount.
     */
    private var price: String? = null
    private var priceValue: String? = null
    /**
     * Only displayed, and only when the price is fixed.
     */
    private var priceIdValue: String? = null
    private var currency: String? = null
    private var background: String? = null
    private var email: String? = null
    private var certificateTemplate: CertificateTemplateForm? = null
    /**
     * Set on RESULT_CANCELED and read in onResume to toggle the warning card.
     */
    private var failedPay = false
    /**
     * Looked up in onCreateView, so it stays null before the view exists and the safe calls in
     * onResume do nothing.
     */
    private var cvWarning: CardView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The non-null assertion throws here if the "beauty_shop" argument is missing.
        company = arguments?.getParcelable("beauty_shop")!!
        // getBoolean returns false for a missing key, so this is null only when there are no
        // arguments at all.
        isFixedPrice = arguments?.getBoolean("price_fixed")
        price = arguments?.getString("price_certificate")
        certificateTemplate=arguments?.getParcelable("certificate")
        currency=company.getCurrency()?.id
        background = certificateTemplate?.backgrounds?.default?.imageUrl
        email = arguments?.getString("recipient_email")
        priceIdValue =  arguments?.getString("price_id_value")
        presenter = PaymentCertificatePresenter()
        // Attached in onCreate and detached in onDestroy, which ties the presenter to the
        // fragment's lifetime rather than to its view's.
        presenter!!.onAttach(this)
    }

    override fun onResume() {
        super.onResume()

        // onActivityResult runs before onResume on return, so a cancelled payment already shows
        // the warning here.
        if (failedPay) {
            cvWarning?.visibility = View.VISIBLE
        } else {
            cvWarning?.visibility = View.GONE
        }

        if (context is GarnetixActivity)
            (context as GarnetixActivity).disableDrawer()
        context?.setCurrentTitle(Garnetix.getStr(R.string.confirmation))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        context?.run {
            // Routes toolbar item clicks to onMenuItemClick, which starts payment just as the pay
            // button does.
            toolbar?.setOnMenuItemClickListener(this@PaymentCertificateFragment)
        }

        inflater.inflate(R.menu.continue_menu, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fragment_transition_payment_certificate, container, false)

        cvWarning = fragmentView?.findViewById(R.id.cv_warning)

        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls use requireView, so they must run after onCreateView has returned the
        // inflated layout.
        setListeners()
        showContent()
    }

    private fun setListeners() {
        requireView().findViewById<Button>(R.id.btn_pay).setOnClickListener {
            // A failed auth check stops the click before any payment request.
            if (!GarnetixUtils.checkAuth(childFragmentManager)) return@setOnClickListener
            certificatePay()
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (!GarnetixUtils.checkAuth(childFragmentManager)) return false
        certificatePay()
        // Returns false even after it has started payment.
        return false
    }

    private fun setCertificateBg() {
        val options = RequestOptions()
            .transform(CenterCrop())
            .placeholder(R.drawable.bg_button_price)
        // The placeholder is shown while the template background loads.
        Glide.with(requireContext())
            .load(background)
            .apply(options)
            .into(requireView().findViewById<ImageView>(R.id.iv_list_item))
    }

    override fun showContent() {
        val firstPart = Garnetix.getStr(R.string.text_certificate_payment_first_part)
        val secondPart = Garnetix.getStr(R.string.text_certificate_payment_second_part)
        val companyName = company.name
        val span = SpannableStringBuilder(
            firstPart + " " +
                    companyName + secondPart
        )
        // Bolds the space and the company name. With firstPart "Pay at" (6 chars) and name "Spa",
        // the span is 6..10, covering " Spa".
        span.setSpan(
            StyleSpan(Typeface.BOLD), firstPart.length, (firstPart + " " +
                    companyName).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        requireView().findViewById<TextView>(R.id.tv_description_payment).text = span

        requireView().findViewById<TextView>(R.id.tv_list_item_used_for).text =
            Garnetix.getStr(R.string.text_certificate_template_used_for) +" "+certificateTemplate?.uiUsedFor?.lowercase()

        requireView().findViewById<TextView>(R.id.tv_list_item_price).apply {
            this.text = certificateTemplate?.uiPrice
        }

        requireView().findViewById<TextView>(R.id.tv_list_item_duration).apply {
            this.text = certificateTemplate?.uiDateTo
        }

        // Entered price minus the template's absolute discount
        var discount: Int? = null
        if (price!= null) {
            // Example: price "1000" and discountAbsolute 100 give 900, so priceValue is "900".
            discount = price!!.toInt()
            discount -= certificateTemplate?.prices?.get(0)?.discountAbsolute?.toInt()!!
        }
        priceValue = discount.toString()
        // Comparing with false sends a null isFixedPrice to the fixed branch.
        if (isFixedPrice == false) {
            price = priceValue
            requireView().findViewById<TextView>(R.id.tv_price_main).text = priceValue
            requireView().findViewById<TextView>(R.id.tv_price_count).text = priceValue
            requireView().findViewById<TextView>(R.id.tv_price_final).text = priceValue
        } else {
            requireView().findViewById<TextView>(R.id.tv_price_main).text = priceIdValue
            requireView().findViewById<TextView>(R.id.tv_price_count).text = priceIdValue
            requireView().findViewById<TextView>(R.id.tv_price_final).text = priceIdValue
        }
        setCertificateBg()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result codes other than OK and CANCELED are ignored.
        when (resultCode) {
            Activity.RESULT_OK -> {
                val bundle = Bundle()
                bundle.putString("email", email)
                bundle.putParcelable("beauty_shop", company)

                // The success screen receives the recipient email and the company.
                wrapper.setFragment(CertificateSuccessPayment(), bundle, true)
            }

            Activity.RESULT_CANCELED -> failedPay = true
        }
    }

    /**
     * Called by the presenter only when the response carries a URL.
     */
    override fun openWebViewFragment(url: String) {
        val bundle = Bundle()
        bundle.putString("url", url)
        wrapper?.setFragment(CertificatePayFragment(), bundle, true)
    }

    private fun certificatePay() {
        // The arguments follow moveToPayment's order, and each non-null assertion throws if its
        // value is missing.
        presenter?.moveToPayment(
            Preferences.getInstance().user.token,
            email!!,
            certificateTemplate?.backgrounds?.default?.id!!,
            price!!,
            isFixedPrice!!,
            certificateTemplate?.templateId.toString(),
            company.id.toString()
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDetach()
    }
}
