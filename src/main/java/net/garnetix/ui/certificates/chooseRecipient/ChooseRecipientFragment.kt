/*
 * Asks for the recipient's e-mail and passes the certificate on to payment. The layout is inflated
 * in onCreateView and wired in init, which onViewCreated calls. The Continue button and the
 * toolbar menu both end in continueEvent. That method checks the e-mail, copies the caller's
 * arguments into a new bundle and opens PaymentCertificateFragment through the wrapper. The
 * presenter is attached in onCreate and detached in onDestroy.
 */
package net.garnetix.ui.certificates.chooseRecipient

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.widget.Toolbar

import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.activity.GarnetixActivity
import net.garnetix.model.CertificateTemplateForm
import net.garnetix.model.Company
import net.garnetix.preferences.Preferences
import net.garnetix.ui.base.BaseMvpFragment
import net.garnetix.ui.certificates.payment.PaymentCertificateFragment
import net.garnetix.util.FormatUtils

/**
 * Asks for the e-mail the certificate is sent to, then hands the template, the price and the
 * e-mail to PaymentCertificateFragment.
 */
class ChooseRecipientFragment : BaseMvpFragment(), Toolbar.OnMenuItemClickListener,
    ChooseRecipientMvpView {

    /**
     * The presenter is set in onCreate and detached in onDestroy, so it lasts as long as the
     * fragment, not as long as its view.
     */
    private var presenter: ChooseRecipientMvpPresenter<ChooseRecipientMvpView>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        presenter = ChooseRecipientPresenter()
        presenter!!.onAttach(this)
    }

    override fun onResume() {
        super.onResume()
        // The drawer is turned off only when the host is a GarnetixActivity; any other host keeps
        // its drawer.
        if (context is GarnetixActivity)
            (context as GarnetixActivity).disableDrawer()
        context?.setCurrentTitle(Garnetix.getStr(R.string.title_recipient))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_choose_recipient, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * The field starts with the user's own e-mail, for a certificate to oneself.
     */
    override fun init() {
        // requireView throws IllegalStateException before the view exists, so init must run from
        // onViewCreated or later.
        requireView().findViewById<EditText>(R.id.et_recipient_email)
            .setText(Preferences.getInstance().userEmail)
        requireView().findViewById<Button>(R.id.btn_continue).setOnClickListener {
            continueEvent()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Toolbar clicks come back to onMenuItemClick, which continues for any item, whatever its
        // id.
        context?.toolbar?.setOnMenuItemClickListener(this)
        inflater.inflate(R.menu.continue_menu, menu)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        continueEvent()
        // Returning false reports the click as not consumed, even though continueEvent has already
        // run.
        return false
    }

    /**
     * A fixed price goes on as the id of the picked price, a typed amount as the amount itself.
     */
    private fun continueEvent() {
        val email = requireView().findViewById<EditText>(R.id.et_recipient_email).text.toString().trim()
        if (!FormatUtils.EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
            Garnetix.showToast(R.string.error_incorrect_email_input)
            return
        }

        // The caller must supply arguments, because requireArguments throws otherwise. A missing
        // certificate makes isFixedPrice false, so the typed amount is read.
        val certificate = requireArguments().getParcelable<CertificateTemplateForm>("certificate")
        val isFixedPrice = certificate?.priceType == 1
        val args = Bundle()
        args.putParcelable("beauty_shop", requireArguments().getParcelable<Company>("beauty_shop"))
        args.putParcelable("certificate", certificate)
        args.putBoolean("price_fixed", isFixedPrice)
        // Example: with priceType 1, the "price_id" string goes on as price_certificate. With any
        // other type, or with no certificate, the "price_value" string goes on.
        args.putString("price_certificate",
            requireArguments().getString(if (isFixedPrice) "price_id" else "price_value"))
        args.putString("recipient_email", email)
        // price_id_value is forwarded unchanged, whichever price type applies.
        args.putString("price_id_value", requireArguments().getString("price_id_value"))

        wrapper.setFragment(PaymentCertificateFragment(), args, true)
    }

    override fun onPause() {
        super.onPause()
        // The keyboard is closed whenever the fragment pauses, including when payment opens on top
        // of it.
        hideKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDetach()
    }
}
