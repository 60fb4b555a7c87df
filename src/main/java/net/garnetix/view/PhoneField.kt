/*
 * Provides a phone input made of a digit field and two spinners, one of country codes and one of
 * country names, kept on the same index of a shared country list. The list comes first from the
 * repository's cache and then from a network request, with a bundled asset used when the response
 * can't be parsed. Each load reselects the country code stored in preferences. Choosing a country
 * in either spinner moves the other, records the country and caps the field length; pasting or
 * calling setText splits a full number into country code and local part.
 */
package net.garnetix.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.view_phone_input.view.*
import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.adapter.CountriesAdapter
import net.garnetix.adapter.CountryNamesAdapter
import net.garnetix.data.Api
import net.garnetix.data.RepositoryImpl
import net.garnetix.data.model.MobileCode
import net.garnetix.data.model.MobileCodeResponse
import net.garnetix.listener.PasteListener
import net.garnetix.preferences.Preferences
import net.garnetix.util.FormatUtils

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class PhoneField : LinearLayout, AdapterView.OnItemSelectedListener {

    /**
     * Positions in this list are the positions of both spinners, so indexes from onItemSelected
     * and setText are read from it directly.
     */
    private var countriesList : List<MobileCode> = emptyList()
    /**
     * Set only in onItemSelected; null until a spinner reports a selection.
     */
    private var checkedCountry: MobileCode? = null
    private var lengthListener: ValidationLengthListener? = null
    /**
     * Exact digit count testPhone requires; stays 0 until a country is selected.
     */
    var limit = 0
    val adapter: CountriesAdapter by lazy {
        CountriesAdapter(context)
    }

    private val countryNamesAdapter : CountryNamesAdapter by lazy {
        CountryNamesAdapter(context)
    }

    private var isHideLabel = false
    private var container: View? = null

    /**
     * Only the attrs constructor inflates the layout and loads countries; this one and the
     * three-argument one leave container null.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        container = LayoutInflater.from(context).inflate(R.layout.view_phone_input, this)
        login.setPasteListener(createPasteListener())
         login.addTextChangedListener(createDigitTextWatcher())
        adapter.setDropDownViewResource(R.layout.list_item_country_code)
        countryNamesAdapter.setDropDownViewResource(R.layout.list_item_country_name)
        if (isHideLabel) {
            phone_label.visibility = View.GONE
        }
        // Cached codes go in first so the spinners have items before the network reply;
        // setupAdapter ignores an empty list.
        val mobileCodes: List<MobileCode> = RepositoryImpl.getInstance().mobileCodes
        setupAdapter(mobileCodes)
        sCountries.adapter = adapter

        country_names.adapter = countryNamesAdapter

        sCountries.onItemSelectedListener = this
        country_names.onItemSelectedListener = this

        if (countriesList.isNotEmpty()) {
            val countryCode: String = Preferences.getInstance().checkedCountryCode
            checkNeededItem(countryCode)
        }
        val mobileCodes1: List<MobileCode>? = RepositoryImpl.getInstance().mobileCodes
        if (mobileCodes1 != null) {
            setupAdapter(mobileCodes1)
        }
        // Replaces the cached list with the server's once the request completes.
        queryCountries()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    interface ValidationLengthListener {
        fun onValidLength()
        fun onInvalidLength()
    }

    /**
     * An empty list returns early, so both spinners keep their previous countries. Both adapters
     * get the same list, which keeps their positions aligned.
     */
    private fun setupAdapter(data: List<MobileCode>) {
        if (data.isEmpty())
            return
        countriesList = data
        adapter.setCountries(countriesList)
        countryNamesAdapter.setCountries(countriesList)
    }

    override fun setEnabled(enabled: Boolean) {
        login.isEnabled = enabled
        sCountries.isEnabled = enabled
        country_names.isEnabled = enabled
    }

    private fun queryCountries() {
        // The request runs on the io scheduler and its result is handled on the main thread, where
        // the spinners can be touched.
        CompositeDisposable().add(
            RepositoryImpl.getInstance()
                .seedPreferencesCodes(Garnetix.string(), Api.garnetix + "country/list/")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: MobileCodeResponse ->
                    val mobileCodes = response.data.mobileCodes
                    // The list is stored even when container is null, so setText can still match
                    // codes. An empty list keeps the countries the spinners show.
                    if (mobileCodes.isNotEmpty()) countriesList = mobileCodes

                    // Without an inflated layout the spinners are not touched.
                    if (container == null) return@subscribe
                    setupAdapter(mobileCodes)
                    val countryCode = Preferences.getInstance().checkedCountryCode
                    checkNeededItem(countryCode)
                }, { throwable ->
                    // Fall back to the bundled country list when the response can't be parsed
                    if (throwable is JsonSyntaxException) {
                        // Any error other than JsonSyntaxException is passed over, leaving the
                        // current list.
                        val jsonString = resources.assets.open("countries.json").bufferedReader().use { it.readText() }
                        val listType = object : TypeToken<List<MobileCode>>() {}.type
                        val mobileCodes = Gson().fromJson<List<MobileCode>>(jsonString, listType)
                        countriesList = mobileCodes
                        if (container == null) return@subscribe
                        setupAdapter(mobileCodes)
                        val countryCode = Preferences.getInstance().checkedCountryCode
                        checkNeededItem(countryCode)
                    }
                })
        )
    }

    fun getCheckedCountryCode(): String? {
        return checkedCountry?.tag
    }

    /**
     * Pasted text goes through setText, so a full number also selects its country.
     */
    private fun createPasteListener() = PasteListener { text -> setText(text) }
    private fun createDigitTextWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                FormatUtils.getDigitPhone(editable.toString())
                // checkedCountry is set only by onItemSelected; before a country is selected no
                // length is valid.
                if (checkedCountry != null && editable.length >= checkedCountry!!.limit) {
                    // Here a length at or above the country's limit counts as valid, while
                    // testPhone asks for exactly the limit.
                    if (lengthListener != null)
                        lengthListener!!.onValidLength()
                } else {
                    if (lengthListener != null)
                        lengthListener!!.onInvalidLength()
                }
            }
        }
    }

    fun setLengthListener(lengthListener: ValidationLengthListener) {
        this.lengthListener = lengthListener
    }

    /**
     * Reselects the country code stored in preferences.
     */
    private fun checkNeededItem() {
        val countryCode: String = Preferences.getInstance().checkedCountryCode
        checkNeededItem(countryCode)
    }

    /**
     * An empty code returns without changing the selection. The scan keeps the last index whose
     * tag matches, and with no match position stays 0, selecting the first country.
     */
    private fun checkNeededItem(checkedCode: String) {
        if (checkedCode.isEmpty())
            return
        var position = 0

        for (code in countriesList) {

            if (code.tag.isEmpty())
                continue
            if (code.tag == checkedCode)
                position = countriesList.indexOf(code)
        }
        sCountries.setSelection(position)
        country_names.setSelection(position)
    }

    /**
     * Both spinners report here. Each one is moved only when it is off position i, so the two end
     * on the same country.
     */
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        if (sCountries.selectedItemPosition != i)
            sCountries.setSelection(i)
        if (country_names.selectedItemPosition != i)
            country_names.setSelection(i)
        checkedCountry = countriesList[i]
        // Room left for the local part: for example limitMax 11 and clearCode "7" give 10 digits.
        val maxCharsForPhone = this.checkedCountry!!.limitMax - this.checkedCountry!!.clearCode.length
        limit = this.checkedCountry!!.limit
        login.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxCharsForPhone))
        // Setting the text again runs it through the new length filter and through the text
        // watchers, so validation follows the new country.
        login.setText(login.text)
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {}

    /**
     * Prefixes the selected country's code, or nothing when no country is selected.
     */
    fun getPhone(): String {
        return (this.checkedCountry?.code ?: "") + login.text.toString()
    }

    fun getPhoneWithoutCode(): String {
        return login.text.toString()
    }

    val isEmpty: Boolean
        get() = login.text.toString().isEmpty()

    fun textLength(): Int {
        return if (login.text == null) {
            0
        } else login.text!!.length
    }

    /**
     * Shows the matching error and returns false for an empty field or a length other than limit,
     * and hides the error otherwise; for example limit 10 with 9 digits gives the not-valid
     * message.
     */
    fun testPhone(): Boolean {
        return when {
            login.text == null || login.text!!.isEmpty() -> {
                phone_error.text = Garnetix.getStr(R.string.error_field_must_not_be_empty)
                phone_error.visibility = View.VISIBLE
                false
            }
            login.text!!.length != this.limit -> {
                phone_error.text = Garnetix.getStr(R.string.error_phone_not_valid)
                phone_error.visibility = View.VISIBLE
                false
            }
            else -> {
                phone_error.visibility = View.GONE
                true
            }
        }
    }

    fun hideLabel(hideLabel: Boolean) {
        isHideLabel = hideLabel
        if (isHideLabel) {
            phone_label.visibility = View.GONE
        } else {
            phone_label.visibility = View.VISIBLE
        }
    }

    /**
     * Returns without change for null, empty or digitless input, or while no countries are loaded.
     */
    fun setText(phoneString: String?) {
        if (phoneString == null) return
        if (this.countriesList.isEmpty()) return
        if (phoneString.isEmpty()) return
        var phone = FormatUtils.getDigitPhone(phoneString)
        if (phone.isEmpty()) return
        // A leading 8 becomes 7, so "89123456789" is matched as "79123456789".
        if (phone[0] == '8') phone = "7" + phone.substring(1, phone.length)
        var index = 0
        var countryCode = ""
        var indexWithLongestCode = 0
        // Pick the country whose code is the longest prefix of the phone
        for (country in this.countriesList) {
            val code = country.clearCode
            // Of the codes the phone starts with, the longest wins: with codes "7" and "77",
            // "77012345678" picks "77".
            if (phone.startsWith(code) && !countryCode.startsWith(code) && code.length > countryCode.length) {
                countryCode = code
                indexWithLongestCode = index
            }
            ++index
        }
        // No matching code restores the stored country and keeps the whole number in the field.
        if (countryCode != "") {
            sCountries.setSelection(indexWithLongestCode)
            country_names.setSelection(indexWithLongestCode)

        } else checkNeededItem()
        // With code "7", "79123456789" leaves "9123456789" in the field; an empty code removes
        // nothing.
        phone = phone.substring(countryCode.length)
        login.setText(phone)
    }

    fun clear() {
        login.setText("")
    }

    fun addTextChangedListener(textWatcher: TextWatcher) {
        login.addTextChangedListener(textWatcher)
    }
}
