/*
 * Launch screen that decides where the app goes after start-up. Routing waits for the remote
 * configuration fetch to complete, because the API host must be set from it first. A first launch
 * without a signed-in user, or an empty mobile-code list, loads the country list and then opens
 * the main or login screen. A saved city with id 0 is first resolved through a city search.
 * Otherwise startApp shows VisitFragment for a signed-in user or opens the main screen.
 */
package net.garnetix.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.data.Api
import net.garnetix.data.RepositoryImpl
import net.garnetix.dialog.GarnetixDialog
import net.garnetix.fragment.VisitFragment
import net.garnetix.http.OkHttpQuery
import net.garnetix.http.Queries
import net.garnetix.http.json.JSONArray
import net.garnetix.listener.HttpResponseListener
import net.garnetix.model.SimpleItem
import net.garnetix.preferences.Preferences
import net.garnetix.util.LocaleHelper
import org.json.JSONObject

class StartActivity : NavigationActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate before the fetch starts, so the completion callback can read it.
     */
    private var remoteConfig: FirebaseRemoteConfig? = null

    /**
     * The configuration from LocaleHelper's context is applied as an override before the base
     * context is attached, so resources created afterwards use that locale.
     */
    override fun attachBaseContext(newBase: Context) {
        applyOverrideConfiguration(LocaleHelper.attachBaseContext(newBase).resources.configuration)
        super.attachBaseContext(newBase)
    }

    override fun getLayoutId(): Int =
        R.layout.screen_activity_relative

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<View>(R.id.go_to_garnetix)!!.setOnClickListener(this)

        remoteConfig = FirebaseRemoteConfig.getInstance()

        remoteConfig?.setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder()
                .build()
        )
        // Supplies api_base whenever the fetch fails or returns no value for the key.
        remoteConfig?.setDefaultsAsync(
            hashMapOf("api_base" to "garnetix.net",)
        )

        // Passing the activity ties the listener to this activity's lifecycle. All routing on
        // start-up happens inside this callback.
        remoteConfig?.fetchAndActivate()?.addOnCompleteListener(this) { task ->
            // Falls back to the default host when fetching fails or no value is available
            val baseUrl = (if (task.isSuccessful) remoteConfig?.getString("api_base") else null) ?: "garnetix.net"
            // When the LIVE and DEV constants are equal, the fetched host is ignored and the
            // default one is always used.
            Api.updateDefault(if (OkHttpQuery.LIVE != OkHttpQuery.DEV) baseUrl else "garnetix.net")

            // First launch without a signed-in user, or no mobile codes loaded yet, goes through
            // the country list. Otherwise the saved city is resolved or the app starts.
            if ((!Preferences.getInstance().isStarted && !Preferences.getInstance().isUserAuthenticated)
                || RepositoryImpl.getInstance().mobileCodes.isEmpty()
            ) queryCountries()
            else {
                // Id 0 means the stored city has a name but no resolved id, so it is looked up by
                // that name.
                if (Preferences.getInstance().city.id == 0) getCityModel()
                else startApp()
            }
        }
    }

    private fun startApp() {
        if (Preferences.getInstance().isUserAuthenticated)
            setFragment(VisitFragment(), null, true)
        else startMainScreen()
    }

    /**
     * Searches by the stored city name within the country code the user picked.
     */
    private fun getCityModel() {
        val code = Preferences.getInstance().checkedCountryCode
        val query = Queries.searchCity(Preferences.getInstance().city.value, code)

        OkHttpQuery(query, null, createCityListener(), null, null).execute()
    }

    private fun createCityListener(): HttpResponseListener = object : HttpResponseListener {
        override fun onAnswerReceived(json: JSONObject) {
            // The data array must exist: org.json's getJSONArray throws when the key is missing.
            val data = json.getJSONArray("data")
            val array = JSONArray( data)
            // Only the first match is kept. An empty result leaves the stored city unchanged but
            // still opens the main screen.
            if(array.size()> 0 ) {
                val city = array.getJSONObject(0)
                val model = SimpleItem(city.getInt("id"), city.getString("city"))
                Preferences.getInstance().city = model
            }
            startMainScreen()
        }

        // On error the user only sees a toast and the activity stays open.
        override fun onError(error: String, code: Int) {
            Garnetix.showToast(error)
        }

    }

    /**
     * Country codes are seeded on the io scheduler and the result is observed on the main thread.
     * Success and failure route the same way: the main activity if isStarted, otherwise the login
     * screen.
     */
    private fun queryCountries() {
        val compositeDisposable = CompositeDisposable()
        compositeDisposable.add(
            RepositoryImpl.getInstance().seedPreferencesCodes(Garnetix.string(), Api.garnetix + "country/list/")
                .subscribeOn( Schedulers.io())
                .observeOn( AndroidSchedulers.mainThread())
                .subscribe({
                    startActivity(if (Preferences.getInstance().isStarted) Intent(this, Garnetix.config.mainActivityClass)
                    else Intent(this, LoginActivity::class.java))
                    finish()
                }, {
                    startActivity(if (Preferences.getInstance().isStarted) Intent(this, Garnetix.config.mainActivityClass)
                        else Intent(this, LoginActivity::class.java))
                    finish()
                })
        )
    }

    /**
     * While VisitFragment is shown, back opens the main screen instead of the default back
     * handling.
     */
    public override fun onBackPressed() {
        if (findFragment("VisitFragment") == null)
            super.onBackPressed()
        else
            startMainScreen()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.go_to_garnetix -> startGarnetix()
        }
    }

    /**
     * Opens the other app if its package is installed, otherwise shows a dialog.
     */
    private fun startGarnetix() {
        if (Garnetix.isAppInstalled("ru.garnetix")) {
            startActivity(packageManager.getLaunchIntentForPackage("ru.garnetix"))
        } else {
            GarnetixDialog().show(supportFragmentManager, "GarnetixDialog")
        }
    }

    /**
     * Zero-animation transitions on both sides of startActivity hide the switch. finish removes
     * this screen from the back stack.
     */
    fun startMainScreen() {
        overridePendingTransition(0, 0)
        startActivity(Intent(this, Garnetix.config.mainActivityClass))
        overridePendingTransition(0, 0)
        finish()
    }
}
