package kotlinx.android.synthetic.main.view_phone_input.view

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import net.garnetix.R
import net.garnetix.view.PasteEditText

// The views of layout view_phone_input, by id, as the kotlin-android-extensions plugin (gone since
// Kotlin 1.8) used to provide them.

val View.login: PasteEditText get() = findViewById<PasteEditText>(R.id.login)!!

val View.sCountries: Spinner get() = findViewById<Spinner>(R.id.sCountries)!!

val View.country_names: Spinner get() = findViewById<Spinner>(R.id.country_names)!!

val View.phone_label: View get() = findViewById<View>(R.id.phone_label)!!

val View.phone_error: TextView get() = findViewById<TextView>(R.id.phone_error)!!
