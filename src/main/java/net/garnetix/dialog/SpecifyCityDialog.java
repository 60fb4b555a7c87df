/*
 * Shows a country and city from its arguments and, on yes, resolves the city through two server
 * calls before reporting it. Yes runs a validation query. A positive count there triggers a city
 * search, whose first hit becomes a SimpleItem that is saved to Preferences and sent to the parent
 * fragment under CITY_CODE. An error from the validation query closes the dialog, and a search
 * error shows a toast and closes it.
 */
package net.garnetix.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.NavigationActivity;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecifyCityDialog extends StateLossDialog implements OnClickListener {

    public final static int CITY_CODE = 3123123;

    /**
     * Kept as fields because the HTTP listeners read them after onCreateDialog has returned.
     */
    private String city;

    private String countryCode;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_specified_city, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view);
        city = getArguments().getString("city");
        countryCode = getArguments().getString("country_code");
        String country = getArguments().getString("country");
        ((TextView) view.findViewById(R.id.city)).setText(country + ", " + city);
        view.findViewById(R.id.no_button).setOnClickListener(this);
        view.findViewById(R.id.yes_button).setOnClickListener(this);

        builder.create().setCanceledOnTouchOutside(true);
        return builder.create();
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.no_button) {
            dismiss();
        }

        if (view.getId() == R.id.yes_button) {
            // The dialog stays open while the query runs; only a listener callback closes it.
            new OkHttpQuery(Queries.validateCity(city, countryCode), getContext(), createValidateListener(), null, Garnetix.getStr(R.string.checking)).execute();
        }
    }

    private HttpResponseListener createValidateListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                JSON data = new JSON(answer.getJSONObject("data"));
                // A count of 0 does nothing, leaving the dialog open with no result sent.
                if (data.getInt("count") > 0) {
                    getCityModel();
                }
            }

            @Override
            public void onError(String errorMsg, int errorNum) {
                if (errorMsg != null) {
                    Garnetix.showToast(errorMsg);
                }
                dismissAllowingStateLoss();
            }
        };
    }

    private void getCityModel() {
        new OkHttpQuery(Queries.searchCity(city, countryCode), createCityListener()).execute();
    }

    private HttpResponseListener createCityListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                JSONArray jsonArray = new JSONArray(answer.getJSONArray("data"));
                // An empty search result likewise leaves the dialog open and sends nothing.
                if (jsonArray.size() > 0) {
                    parseCity(jsonArray);
                    dismissAllowingStateLoss();
                }
            }

            @Override
            public void onError(String errorMsg, int errorNum) {
                Garnetix.showToast(errorMsg);
                dismissAllowingStateLoss();
            }
        };
    }

    private void parseCity(JSONArray jsonArray) {
        JSON json = jsonArray.getJSONObject(0);
        int id = json.getInt("id");
        // This local shadows the field: the name stored and reported is the one the server
        // returned, not the argument.
        String city = json.getString("city");

        SimpleItem cityItem = new SimpleItem(id, city);
        Preferences.getInstance().setCity(cityItem);
        Intent intent = new Intent();
        intent.putExtra("city", cityItem);
        // The parent receives the SimpleItem under "city" and the argument's country code under
        // "country_code".
        intent.putExtra("country_code", countryCode);
        getParentFragment().onActivityResult(CITY_CODE, Activity.RESULT_OK, intent);
    }

    @Override
    public NavigationActivity getContext() {
        return (NavigationActivity) getActivity();
    }
}
