/*
 * Runs one HTTP call off the main thread with AsyncTask and hands the parsed JSON reply, or an
 * error, to an HttpResponseListener. The constructor adds language and token query parameters to
 * the URL. It also builds a blocking ProgressDialog when both a message and an activity are given,
 * while the fragment constructors instead take a progress bar and an error view from a given view.
 * onPreExecute checks connectivity; doInBackground sends a GET, or a POST when a body is given,
 * and stores the code and body in fields; onPostExecute then chooses one of two JSON parsers based
 * on the URL. Each instance can be executed only once, as AsyncTask requires.
 */
package net.garnetix.http

import android.app.ProgressDialog
import android.os.AsyncTask
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar

import java.io.IOException
import java.net.SocketTimeoutException

import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.data.network.RetrofitManager
import net.garnetix.http.json.JSON
import net.garnetix.listener.HttpResponseListener
import net.garnetix.preferences.Preferences

import okhttp3.Request
import okhttp3.RequestBody

import org.apache.commons.lang3.StringUtils
import org.json.JSONException
import org.json.JSONObject

class OkHttpQuery : AsyncTask<Void, Void, String> {
    /**
     * Written on the background thread and read in onPostExecute; responseBody stays null only
     * when the call throws, which counts as failure.
     */
    private var responseCode: Int = 0
    private var responseBody: String? = null
    private var httpRequest: String = ""
    val context: AppCompatActivity?
    val listener: HttpResponseListener
    private var progressDialog: ProgressDialog? = null
    private var loaderView: View? = null
    private var errorView: View? = null
    var params: RequestBody? = null
    /**
     * Set only on a socket timeout, turning the failure code from 0 into 999.
     */
    private var isUnavailable = false;
    val message: String?

    constructor(httpRequest: String, context: AppCompatActivity? = null, listener: HttpResponseListener, params: RequestBody? = null, message: String? = null) {
        this.context = context
        // The stored URL is final here, so both the request and the login/owner routing in
        // onPostExecute see the added parameters.
        this.httpRequest = addAuthParameters(httpRequest)
        this.listener = listener
        this.params = params
        this.message = message
        if (message != null && context != null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(message)
            progressDialog!!.setCancelable(false)
            progressDialog!!.setCanceledOnTouchOutside(false)
        }
    }

    constructor(httpRequest: String, context: AppCompatActivity?, listener: HttpResponseListener) :
            this(httpRequest, context, listener, null, null)

    constructor(httpRequest: String, context: AppCompatActivity?, listener: HttpResponseListener, params: RequestBody?) :
            this(httpRequest, context, listener, params, null)

    constructor(httpRequest: String, listener: HttpResponseListener) :
            this(httpRequest, null, listener, null, null) {
    }

    /**
     * loaderView and errorView are filled together, and onPreExecute uses errorView with !!
     * whenever loaderView is set, so the layout needs both ids.
     */
    constructor(httpRequest: String, listener: HttpResponseListener, fragmentView: View?) :
            this(httpRequest, null, listener, null, null) {
        if (fragmentView != null) {
            loaderView = fragmentView.findViewById(R.id.progress_bar)
            errorView = fragmentView.findViewById(R.id.error_view)
        }
    }

    constructor(httpRequest: String, listener: HttpResponseListener, params: RequestBody?, fragmentView: View?) :
            this(httpRequest, null, listener, params, null) {
        if (fragmentView != null) {
            loaderView = fragmentView.findViewById(R.id.progress_bar)
            errorView = fragmentView.findViewById(R.id.error_view)
        }
    }


    override fun onPreExecute() {
        super.onPreExecute()
        val connectionAvailable = Garnetix.isConnectionAvailable()
        if (connectionAvailable) {
            // context!! holds because a dialog is only built when context is non-null; isFinishing
            // keeps the dialog off a closing activity.
            if (progressDialog != null && !context!!.isFinishing) {
                progressDialog!!.show()
            }

            if (loaderView != null) {
                loaderView!!.visibility = View.VISIBLE
                errorView!!.visibility = View.GONE
            }
        }
        else {

            if (loaderView != null) {
                if (loaderView is SmoothProgressBar) {
                    (loaderView as SmoothProgressBar).progressiveStart()
                }
                loaderView!!.visibility = View.GONE
                errorView!!.visibility = View.VISIBLE
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
            }
            // With no connection the listener gets code 560, and cancel(true) makes AsyncTask call
            // onCancelled rather than onPostExecute, so this is the only callback.
            listener.onError(Garnetix.getStr(R.string.error_0), 560)
            this.cancel(true)
        }
    }

    override fun doInBackground(vararg voids: Void?): String {
        try {
            val request: Request
            // A body selects POST; without one the builder defaults to GET.
            if (params != null) {
                request = Request.Builder()
                        .url(httpRequest)
                        .post(params!!)
                        .build()
            } else {
                request = Request.Builder()
                        .url(httpRequest)
                        .build()
            }

            val response = RetrofitManager.getOkHttpClient().newCall(request).execute()

            responseCode = response.code()
            // A missing body becomes "", so a null responseBody means only that execute threw.
            responseBody = response.body()?.string() ?: ""

        } catch (ex: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first to
            // set isUnavailable; both leave responseBody null.
            isUnavailable = true;
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        // The return value is unused, because results pass through fields.
        return ""
    }

    // Appends the app language and the auth token as query parameters unless already present.
    private fun addAuthParameters(url: String): String {
        var url = StringBuilder(url)
        // Matches "lang" anywhere in the URL, path included, not only as a parameter name.
        if(!url.contains("lang")) {
            if (url.contains("?")) {
                url.append("&lang=" + Preferences.getInstance().appLang)
            } else {
                val slash = if (url.last() == '/') "" else "/"
                url.append(slash + "?lang=" + Preferences.getInstance().appLang)
            }

        }

        val auth_token = Preferences.getInstance().token
        // The token is added only when it is non-null and non-empty; if lang was just added, the
        // "?" exists and "&token=" is used.
        if (auth_token != null && auth_token != "") {
            if(!url.contains("token")) {
                if (url.contains("?")) {
                    url.append("&token=" + auth_token)
                } else {
                    val slash = if (url.last() == '/') "" else "/"
                    url.append(slash + "?token=" + auth_token)
                }
            }
        }

        return url.toString();
    }

    fun execute() {
        super.execute(*arrayOf<Void?>())
    }

    override fun onPostExecute(result: String) {
        super.onPostExecute(result)
        // The body length is compared with 32 * 1024 * 1024 = 33,554,432 bytes; this only shows a
        // toast, and processing continues.
        if(params != null && params!!.contentLength() > 32 * 1024 * 1024) {
            Garnetix.showToast(Garnetix.getStr(R.string.max_file_size_2mb))
        }

        if (loaderView != null) {
            loaderView!!.visibility = View.GONE
        }
        // Yields "unexpected api error:0" with code 999 after a timeout, or 0 for other I/O
        // failures.
        if (responseBody == null) {
            listener.onError(UNEXPECTED_ERROR + ":" + responseCode, if(isUnavailable) 999 else 0)
        } else if (!httpRequest.contains("login") && !httpRequest.contains("owner")) {
            processBeautyResponse()
        } else processLoginResponse()
        // Dismissed only after the listener has been called.
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }


    /**
     * Success when "data" is present or "error" is null. A numeric error of 0 first sets "data" to
     * the string "{}". For example, {"error":3,"message":"x","code":"42"} gives onError("x", 42),
     * where the code comes from the top-level "code" field.
     */
    private fun processLoginResponse() {
        try {
            val json = JSONObject(responseBody)
            if (!json.isNull(DATA)) {
                listener.onAnswerReceived(json)
            } else if (json.isNull(ERROR)) {
                listener.onAnswerReceived(json)
            } else {
                // A non-numeric "error" throws JSONException, which is handled below.
                if (json.getInt(ERROR) == 0) {
                    json.put(DATA, "{}")
                    listener.onAnswerReceived(json)
                } else {
                    val code = parseCode(json)
                    listener.onError(
                            if (json.isNull(MESSAGE)) UNEXPECTED_ERROR else json.getString(MESSAGE),
                            code
                    )
                }
            }
        } catch (ex: JSONException) {
            // A parse failure, of the reply or in the listener, is reported through onError; the
            // dialog is still dismissed afterwards.
            if (Garnetix.isDebuggable()) {
                Garnetix.showToast(ex.message)
            }
            ex.printStackTrace()
            listener.onError(UNEXPECTED_ERROR, 0)
        }
    }

    /**
     * The JSON wrapper's getString result decides the path; when it yields null, the numeric
     * getInt value is returned instead. For example, "DIALOG_NOT_FOUND" gives 777, "42" gives 42
     * and "abc" gives 1.
     */
    private fun parseCode(json: JSONObject): Int {
        var jo = JSON(json)
        val code = jo.getString(CODE) ?: return jo.getInt(CODE)
        return when {
            code == "USER_NUMBER_NOT_FOUND" -> USER_NUMBER_NOT_FOUND
            code == "DIALOG_NOT_FOUND" -> DIALOG_NOT_FOUND
            StringUtils.isNumeric(code) -> code.toInt()
            else -> 1
        }
    }

    private fun processBeautyResponse() {
        try {
            val json = JSONObject(responseBody)
            // A missing or non-object "error" throws JSONException, reported through onError.
            val error = json.getJSONObject(ERROR)
            val code = parseCode(error)
            // Here the code is read from inside the "error" object; 0 means success and the whole
            // reply is passed on.
            if (code == 0) {
                listener.onAnswerReceived(json)
            } else {
                // A missing "message" throws JSONException, caught below.
                listener.onError(error.getString(MESSAGE), code)
            }
        } catch (ex: JSONException) {
            if (Garnetix.isDebuggable()) {
                Garnetix.showToast(ex.message)
            }
            ex.printStackTrace()
            listener.onError(UNEXPECTED_ERROR, 0)
        }

    }

    companion object {
        /**
         * Codes returned by parseCode for the named string codes, public so listeners can compare
         * against them.
         */
        const val USER_NUMBER_NOT_FOUND = 22
        const val DIALOG_NOT_FOUND = 777

        private const val UNEXPECTED_ERROR = "unexpected api error"
        private const val ERROR_FROM_API = "Error from api"
        const val DEV = "DEV"
        const val LIVE = "LIVE"
        private const val DATA = "data"
        private const val ERROR = "error"
        private const val CODE = "code"
        private const val MESSAGE = "message"
    }
}
