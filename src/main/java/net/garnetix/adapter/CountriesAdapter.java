/*
 * Backs an ArrayAdapter drop-down with a list of MobileCode entries. The closed view shows only
 * the code, and each drop-down row shows the code in parentheses beside the country name. getCount
 * reads this adapter's own list, so ArrayAdapter's internal list, which the constructor leaves
 * empty, plays no part.
 */
package net.garnetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.MobileCode;

public class CountriesAdapter extends ArrayAdapter {

    private List<MobileCode> countries = new ArrayList<>();

    public CountriesAdapter(Context context) {
        super(context, R.layout.list_item_country_code, android.R.id.text1);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    /**
     * Inflates a fresh view on every call and ignores convertView, so nothing from an earlier row
     * carries over.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.list_item_country_code, parent, false);
        ((TextView) itemView.findViewById(android.R.id.text1)).setText(countries.get(position).getCode());
        return itemView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.list_item_country, parent, false);
        TextView countryCode = (TextView) itemView.findViewById(R.id.country_code);
        TextView countryName = (TextView) itemView.findViewById(R.id.country_name);
        MobileCode country = countries.get(position);
        // Example: a code of 44 appears as (44).
        countryCode.setText("(" + country.getCode() + ")");
        countryName.setText(country.getName());
        return itemView;
    }

    /**
     * Stores the caller's list by reference and tells the attached view to redraw.
     */
    public void setCountries(List<MobileCode> countries) {
        this.countries = countries;
        notifyDataSetChanged();
    }
}
