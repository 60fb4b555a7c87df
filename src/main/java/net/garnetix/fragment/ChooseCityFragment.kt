/*
 * Lets the user pick a city within a chosen country and hands that city back to the parent screen.
 * It gets the country list from the repository, or from the bundled countries.json asset when the
 * network answer fails. It then shows the saved country and posts that country's tag to fetch its
 * cities into a RecyclerView. The toolbar search view filters the loaded cities, and tapping a row
 * selects it and shows the confirmation button. Location updates can instead geocode the device
 * position and, for a listed country, open SpecifyCityDialog. The cities list, searchCities and
 * adapter.selectedPosition are shared state that each of these paths resets together.
 */
package net.garnetix.fragment

import android.app.Activity
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.nostra13.universalimageloader.core.ImageLoader

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.Locale

import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.activity.GarnetixActivity
import net.garnetix.adapter.CityAdapter
import net.garnetix.data.Api
import net.garnetix.data.RepositoryImpl
import net.garnetix.data.model.MobileCode
import net.garnetix.dialog.GpsSettingsDialog
import net.garnetix.dialog.SpecifyCityDialog
import net.garnetix.http.OkHttpQuery
import net.garnetix.http.Queries
import net.garnetix.http.json.JSON
import net.garnetix.listener.HttpResponseListener
import net.garnetix.listener.SimpleItemClickListener
import net.garnetix.model.SimpleItem
import net.garnetix.preferences.Preferences

import okhttp3.FormBody
import okhttp3.RequestBody

import org.json.JSONObject

class ChooseCityFragment : LocationFragment(), View.OnClickListener {

    /**
     * Set in onCreateView and used by loadCities, the retry button, the delayed location post and
     * onError, so none of them may run before the view exists.
     */
    lateinit var fragmentView: View

    /**
     * Set once in showLocationDialog and never reset here, so only the first location fix that
     * gets past the isAdded check opens the progress dialog and geocodes.
     */
    private var specifiedLocation = false

    /**
     * Picked from countriesList by matching its tag to the saved preference; setupCountries calls
     * loadCities only after this is set, because createParams reads its tag.
     */
    private var checkedCountry: MobileCode? = null
    /**
     * Full server list with the "without city" entry first; searchCities is the filtered list the
     * adapter shows, and adapter.selectedPosition indexes searchCities, not this list.
     */
    private var cities = arrayListOf<SimpleItem>()
    private var searchCities = arrayListOf<SimpleItem>()

    /**
     * Lazy, so the click listener, which reads adapter and requireView, is built on first use in
     * setupCityList.
     */
    val adapter: CityAdapter by lazy { CityAdapter(createItemClickListener()) }

    private var countriesList: List<MobileCode> = listOf()
    private val disposable = CompositeDisposable()

    /**
     * Returning false keeps SearchView's default close behaviour of clearing and collapsing the
     * field.
     */
    private val closeListener = SearchView.OnCloseListener {
        false
    }
    /**
     * Both submit and each keystroke run the same filter, and returning true marks the event as
     * handled by this listener.
     */
    private val queryListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            onTextChange(query)
            return true
        }

        override fun onQueryTextChange(query: String): Boolean {
            onTextChange(query)
            return true
        }
    }

    /**
     * Packs the city, which may be null, under "city" and sends it with CITY_CODE and RESULT_OK;
     * nothing happens when this fragment has no parent fragment.
     */
    private fun closeFragment(city: SimpleItem?) {
        val intent = Intent()
        intent.putExtra("city", city)

        if (parentFragment != null) {
            wrapper.sendToChilds(CITY_CODE, Activity.RESULT_OK, intent)
            popBackStack()
        }
    }

    /**
     * Trims characters up to space, then does a case-insensitive substring match in the default
     * locale: " Ber " becomes "ber" and matches "Berlin" and "Alberta". An empty query matches
     * every city, because contains("") is true, so the full list returns. Selection and the
     * confirm button are cleared first because old positions don't map onto the new list.
     */
    fun onTextChange(query: String) {
        //case insensitive
        val trimmedQuery = query.trim { it <= ' ' }
        adapter.selectedPosition = -1
        requireView().findViewById<FloatingActionButton>(R.id.confirmation_button).hide()
        searchCities = arrayListOf()
        cities.forEach { city ->
            if (city.value.lowercase(Locale.getDefault()).contains(trimmedQuery.lowercase(Locale.getDefault()))) {
                searchCities.add(city)
            }
        }


        // The "no city" panel appears only when text was typed and nothing matched; an empty query
        // always shows the list.
        requireView().findViewById<LinearLayout>(R.id.no_city).visibility = if (searchCities.isEmpty() && trimmedQuery.isNotEmpty())
            View.VISIBLE else View.GONE

        requireView().findViewById<RelativeLayout>(R.id.city_layout).visibility = if (searchCities.isEmpty() && trimmedQuery.isNotEmpty())
            View.GONE else View.VISIBLE

        //update list
        adapter.setCities(searchCities)
    }

    /**
     * Runs on every resume, so the drawer lock and the title are applied again after coming back
     * from another screen.
     */
    override fun onResume() {
        super.onResume()
        if (context is GarnetixActivity) {
            (context as GarnetixActivity).disableDrawer()
        }
        context?.setCurrentTitle(Garnetix.getStr(R.string.choose_city))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called and the search item is added.
        setHasOptionsMenu(true)
    }

    /**
     * Tapping the selected row again clears the selection; tapping any other row moves the
     * selection there and shows the confirm button.
     */
    private fun createItemClickListener() = SimpleItemClickListener { view, position ->
        if (adapter.selectedPosition == position) {
            adapter.selectedPosition = -1
            requireView().findViewById<FloatingActionButton>(R.id.confirmation_button).hide()
        } else {
            adapter.selectedPosition = position
            requireView().findViewById<FloatingActionButton>(R.id.confirmation_button).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fragment_choose_city, container, false)
        return fragmentView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.city_menu, menu)
        val searchItem = menu.findItem(R.id.search)
        // The searchable info comes from the hosting activity's component name.
        val searchManager = context?.getSystemService(Context.SEARCH_SERVICE) as SearchManager

        val searchView = (searchItem.actionView as SearchView).apply {
            setSearchableInfo(searchManager.getSearchableInfo(this@ChooseCityFragment.context?.componentName))
            setOnQueryTextListener(queryListener)
            setOnCloseListener(closeListener)
            // Starts collapsed to the search icon.
            isIconified = true
        }
    }

    /**
     * Posts the country form from createParams to the city list query, and createCitiesListener
     * handles the answer.
     */
    private fun loadCities() {
        val query = Queries.getCityList()
        val listener = createCitiesListener()
        val params = createParams()

        OkHttpQuery(query, listener, params, fragmentView).execute()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Views and the adapter must be set up before detectCheckedCountry, because it may start
        // loadCities, whose answer fills the adapter and toggles these views.
        initContentViews()
        setupCityList()

        // Retry button
        fragmentView.findViewById<View>(R.id.retry_button)
                .setOnClickListener { loadCities() }
        detectCheckedCountry()
        requireView().findViewById<LinearLayout>(R.id.no_city).visibility = View.GONE
    }

    /**
     * With cached codes, the country is shown at once and the list is refreshed in the background
     * without setting up again; with none, setup waits for the query's callback.
     */
    private fun detectCheckedCountry() {
        countriesList = RepositoryImpl.getInstance().mobileCodes
        if (countriesList.isEmpty()) {
            queryCountries(true)
        } else {
            setupCountries()
            queryCountries(false)
        }
    }

    /**
     * The last entry whose tag matches wins. If none matches, checkedCountry keeps its earlier
     * value, which is null the first time, so no cities load until a country is picked through
     * country_layout.
     */
    private fun setupCountries() {
        for (code in countriesList) {
            if (code.tag == Preferences.getInstance().checkedCountryCode) {
                checkedCountry = code
            }
        }

        if (checkedCountry != null) {
            requireView().findViewById<TextView>(R.id.country_name).text = checkedCountry?.name
            val options = Garnetix.getPhotoOptions()
            ImageLoader.getInstance().displayImage(checkedCountry?.image, requireView().findViewById<ImageView>(R.id.country_image), options)
            loadCities()
        }
    }

    /**
     * Seeds the repository's codes from the country list endpoint on the io scheduler, then reads
     * mobileCodes again on the main thread. The setupCountries flag says whether this callback
     * must also show the country and load cities.
     */
    private fun queryCountries(setupCountries: Boolean) {
        disposable.add(RepositoryImpl.getInstance().seedPreferencesCodes(Garnetix.string(), Api.garnetix + "country/list/")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t ->
                    countriesList = RepositoryImpl.getInstance().mobileCodes

                    val text = resources.assets.open("countries.json").bufferedReader().use {
                        it.readText()
                    }

                    val listType = object : TypeToken<List<MobileCode>>() {}.type
                    val bundledCodes: List<MobileCode> = Gson().fromJson(text, listType)

                    if (setupCountries) {
                        setupCountries()
                    }
                }, { t: Throwable? ->
                    // Without a usable answer the bundled list stands in, also when there is no
                    // list yet to show.
                    if (t is JsonSyntaxException || setupCountries) {
                        // Reached for JSON parse errors, or for any error when nothing has been
                        // shown yet; other errors with a cached list keep the cached list.
                        val text = resources.assets.open("countries.json").bufferedReader().use {
                            it.readText()
                        }

                        val listType = object : TypeToken<List<MobileCode>>() {}.type
                        val bundledCodes: List<MobileCode> = Gson().fromJson(text, listType)
                        // Only the local list is replaced; the repository's codes stay as they
                        // were.
                        countriesList = bundledCodes

                        if (setupCountries) {
                            setupCountries()
                        }
                    }
                })
        )
    }

    /**
     * All clicks are routed to onClick, which tells the country row and the confirm button apart
     * by id.
     */
    private fun initContentViews() {
        requireView().findViewById<FloatingActionButton>(R.id.confirmation_button).hide()
        requireView().findViewById<TextView>(R.id.message).text = Garnetix.getStr(R.string.city_error,
                Garnetix.getStr(R.string.not_found_your_city))
        // Find country layout
        requireView().findViewById<RelativeLayout>(R.id.country_layout).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.confirmation_button).setOnClickListener(this)
    }

    private fun setupCityList() {
        // Reset here so the hidden confirm button matches an adapter with no selection.
        adapter.selectedPosition = -1
        requireView().findViewById<RecyclerView>(R.id.rvCities).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvCities).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.rvCities).adapter = adapter
    }

    /**
     * Only OK results count. TURN_ON opens the system location settings. For
     * SpecifyCityDialog.CITY_CODE the returned country code is saved and the returned city is
     * passed back; data must be present there.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                GpsSettingsDialog.TURN_ON -> {
                    startActivity( Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                SpecifyCityDialog.CITY_CODE -> {
                    val code = data!!.getStringExtra("country_code")
                    Preferences.getInstance().setCheckedCountry(code)
                    val city: SimpleItem? = data.getParcelableExtra("city")

                    closeFragment(city)
                }
            }
        }
    }

    /**
     * Waits three seconds before acting, posted on the fragment's view.
     */
    override fun onLocationChange(location: Location) {
        fragmentView.postDelayed({ showLocationDialog(location) }, 3000)
    }

    override fun onLastLocationDetected(location: LatLng) {

    }

    override fun getLastKnownLocation(): LatLng? = null

    /**
     * The delayed post can run after the fragment is detached, hence the isAdded check before
     * anything touches the activity.
     */
    private fun showLocationDialog(location: Location) {
        if (!isAdded) {
            return
        }
        if (specifiedLocation) {
            return
        }
        specifiedLocation = true

        val dialog = ProgressDialog(activity)
        dialog.setMessage(Garnetix.getStr(R.string.specifying_location))
        dialog.show()

        // With no geocoder result, the dialog closes and nothing else happens.
        val address: Address = getAddress(location.latitude, location.longitude) ?: run {
            dialog.dismiss()
            return
        }

        val countryCode = address.countryCode
        val countryName = address.countryName
        val city = address.locality

        // A position without a locality can't be matched to a city, so the user only gets a
        // snackbar.
        if (city == null) {
            Garnetix.showSnack(context as AppCompatActivity, Garnetix.getStr(R.string.unfortunately_location_not_specified))
        } else {
            processAddress(countryCode, countryName, city)
        }
        dialog.dismiss()
    }

    /**
     * Does nothing for a country missing from countriesList. Otherwise it saves the country,
     * resolves checkedCountry and its cities again, and opens SpecifyCityDialog with the detected
     * country code, name and city.
     */
    private fun processAddress(countryCode: String, countryName: String, city: String) {
        if (supportCountry(countryCode)) {
            Preferences.getInstance().setCheckedCountry(countryCode)
            detectCheckedCountry()
            loadCities()
            val dialog = SpecifyCityDialog()
            val bundle = Bundle()
            bundle.putString("country_code", countryCode)
            bundle.putString("country", countryName)
            bundle.putString("city", city)

            dialog.arguments = bundle
            dialog.show(childFragmentManager, "SpecifyCityDialog")
        }
    }

    /**
     * Exact, case-sensitive comparison of each entry's tag.
     */
    private fun supportCountry(countryCode: String): Boolean {
        for (code in countriesList) {
            if (code.tag == countryCode) {
                return true
            }
        }
        return false
    }

    /**
     * Asks the geocoder for at most one match and returns it. An IOException is logged and treated
     * like an empty result, returning null.
     */
    private fun getAddress(lat: Double, lng: Double): Address? {
        val geoCoder = Geocoder(context, Locale.getDefault())

        try {
            val listGeoCoderResults = geoCoder.getFromLocation(lat, lng, 1)
            if (!listGeoCoderResults.isEmpty()) {
                return listGeoCoderResults[0]
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The confirm button passes the row at adapter.selectedPosition in searchCities, the list the
     * adapter currently shows.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.country_layout) {
            context?.setFragment(ChooseCountryFragment(), null, true)
        }
        if (v.id == R.id.confirmation_button) {
            closeFragment(searchCities.get(adapter.selectedPosition))
        }
    }

    private fun createCitiesListener(): HttpResponseListener {
        return object : HttpResponseListener {
            /**
             * A late answer after the user has left this screen is ignored, since requireView
             * would fail without a view.
             */
            override fun onAnswerReceived(jsonObject: JSONObject) {
                // The answer may come after the user has left this screen.
                if (!isAdded) return
                // Rebuilds the list with the "without city" entry at position 0, so three cities
                // in "data" give four rows.
                cities = arrayListOf()
                cities.add(createEmptyCity())

                // The answer must contain a "data" array.
                val array = JSON(jsonObject).getArray("data")!!
                for (i in 0 until array.size()) {
                    cities.add(SimpleItem(array.getJSONObject(i)))
                }

                // A copy, so later filtering replaces searchCities without touching cities.
                searchCities = ArrayList(cities)
                adapter.setCities(searchCities)

                requireView().findViewById<LinearLayout>(R.id.no_city).visibility = if (cities.isEmpty())
                    View.VISIBLE else View.GONE

                requireView().findViewById<RelativeLayout>(R.id.city_layout).visibility = if (cities.isEmpty())
                    View.GONE else View.VISIBLE
            }

            /**
             * Shows the error and reveals error_view, which holds the retry button that calls
             * loadCities again.
             */
            override fun onError(error: String, code: Int) {
                Garnetix.showToast(error)
                fragmentView.findViewById<View>(R.id.error_view).visibility = View.VISIBLE
            }
        }
    }

    /**
     * The id 0 entry offered first, for choosing no city.
     */
    private fun createEmptyCity(): SimpleItem {
        return SimpleItem(0, Garnetix.getStr(R.string.without_city))
    }

    /**
     * Form fields sent with the city list request; checkedCountry must already be set.
     */
    private fun createParams(): RequestBody {
        val builder: FormBody.Builder = FormBody.Builder()
        builder.add("country", checkedCountry!!.tag)
        builder.add("city_type", "int")

        return builder.build()
    }

    /**
     * Hides the soft keyboard the search view may have opened.
     */
    override fun onPause() {
        super.onPause()
        Garnetix.hideKeyboard(activity)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A country answer that comes later is dropped; a new view asks again.
        disposable.clear()
    }

    companion object {
        /**
         * Request code sent to child fragments along with the chosen city.
         */
        const val CITY_CODE = 11
    }
}
