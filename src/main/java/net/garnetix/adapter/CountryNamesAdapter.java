/*
 * Feeds an ArrayAdapter drop-down with country names from a MobileCode list. The closed view and
 * each drop-down row both show the name, each with its own layout. The count and the text come
 * from the list set through setCountries, not from ArrayAdapter's own storage, which stays empty.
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

public class CountryNamesAdapter extends ArrayAdapter {

    private List<MobileCode> countries = new ArrayList<>();

    public CountryNamesAdapter(Context context) {
        super(context, R.layout.list_item_country_name, android.R.id.text1);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    /**
     * A new view is inflated on every call; convertView is not reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.list_item_country_name, parent, false);
        ((TextView) itemView.findViewById(android.R.id.text1)).setText(countries.get(position).getName());
        return itemView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.list_item_country_without_code, parent, false);
        ((TextView)itemView.findViewById(R.id.country_name)).setText(countries.get(position).getName());
        return itemView;
    }

    /**
     * Keeps the caller's list, not a copy, and triggers a redraw; before the first call the count
     * is zero.
     */
    public void setCountries(List<MobileCode> countries) {
        this.countries = countries;
        notifyDataSetChanged();
    }
}
