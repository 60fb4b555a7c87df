package net.garnetix.util

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.preference.PreferenceManager
import java.util.Locale

/*
 * This helper will be in charge of managing our Locale changes
 */

object LocaleHelper {

    @JvmStatic
    fun onAttach(context: Context): Context {
        val lang = getLang(context)
        return setLocale(context, lang)
    }

    @JvmStatic
    fun attachBaseContext(context: Context): Context {
        val lang = getLang(context)
        val locale = Locale(lang)
        Locale.setDefault(locale)

        // A copy, set to the locale (and its layout direction), gives the returned context its
        // resources.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    // Set the language and update the locale of the resources
    private fun setLocale(context: Context, lang: String): Context {
        setLang(context, lang)
        // On N and later a new configuration context is returned. Older versions change the shared
        // resources and return the same context.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateResources(context, lang)
        } else updateResourcesLegacy(context, lang)

    }

    // Changes the locale from context resources using the lang to
    // determine it.
    // Needed for Android 7 and higher
    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResources(context: Context, lang: String): Context {
        val locale = Locale(lang)
        Locale.setDefault(locale)

        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        // The configuration object belongs to context.resources, so the original context is
        // changed too. Callers must still use the returned context for the new locale.
        return context.createConfigurationContext(configuration)
    }

    // Changes the locale from context resources using the lang to
    // determine it.
    // Needed for Android 6 and lower
    @Suppress("DEPRECATION")
    private fun updateResourcesLegacy(context: Context, lang: String): Context {
        val locale = Locale(lang)
        Locale.setDefault(locale)

        val resources = context.resources

        val configuration = resources.configuration
        configuration.locale = locale
        // setLayoutDirection exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale)
        }
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return context
    }

    // Add to saved share preference the value of the target language
    // Save to preferences the language in which it was set
    private fun setLang(context: Context, lang: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("app_lang", lang)
        editor.apply()
    }

    // Return the language stored in shared preference
    // By default return "ru"
    private fun getLang(context: Context): String {
        // The platform may type the value as nullable, so the elvis keeps "ru" as the fallback.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
            "app_lang",
            "ru"
        ) ?: "ru"
    }
}
