/*
 * Shows the confirmation screen after a certificate purchase: a label followed by the email in
 * bold, and a button that opens the company screen. The arguments are read in onCreate, so the
 * email and company are ready by the time onViewCreated sets up the button and fills the text.
 */
package net.garnetix.ui.certificates.payment

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.activity.GarnetixActivity
import net.garnetix.fragment.CompanyFragmentV2
import net.garnetix.model.Company
import net.garnetix.ui.base.BaseMvpFragment

class CertificateSuccessPayment : BaseMvpFragment() {

    private var email: String? = null

    private var company: Company? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        this.email = this.arguments?.getString("email")
        // The company arrives as a Parcelable under "beauty_shop" and may be missing, which the
        // button handler allows for.
        company = this.arguments?.getParcelable("beauty_shop")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_successful_certificate_payment, container, false)

    override fun onResume() {
        super.onResume()
        if (context is GarnetixActivity) {
            (context as GarnetixActivity).hideToggle()
        }
        context?.setCurrentTitle(Garnetix.getStr(R.string.confirmation))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setListeners()

        showContent()
    }

    private fun setListeners() {
        // view!! holds here because onViewCreated calls this method. Without a company no bsID is
        // put, though title is still put, possibly as null, and certificate is always true.
        this.view!!.findViewById<Button>(R.id.btn_ready).setOnClickListener {
            val bundle = Bundle()
            company?.let { bundle.putInt("bsID", it.id) }
            bundle.putString("title", company?.name)
            bundle.putBoolean("certificate", true)
            wrapper.setFragmentWithoutTransition(CompanyFragmentV2(), bundle, false)
        }
    }

    private fun showContent() {
        val emailLabel: String = Garnetix.getStr(R.string.text_certificate_email)
        // The bold span runs from the label's length to the full text length, so with a
        // 10-character label and a 12-character email it covers indices 10 to 22, which is exactly
        // the email.
        val spannable = SpannableStringBuilder("$emailLabel$email")
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            emailLabel.length,
            "$emailLabel$email".length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )


        this.view!!.findViewById<TextView>(R.id.tv_payment_email).text = spannable
    }
}
