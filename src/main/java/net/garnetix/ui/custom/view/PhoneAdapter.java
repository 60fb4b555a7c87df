/*
 * Adapts a list of MobileCode entries for a spinner. The closed spinner shows an entry's code in
 * list_item_country_code. The drop-down rows show the clear code as "(+N)" next to the country
 * name. The list lives in this class rather than in ArrayAdapter's own storage, so getCount
 * reports its size, and setCountries swaps the list and refreshes attached views.
 */
package net.garnetix.ui.custom.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.MobileCode;

public class PhoneAdapter extends ArrayAdapter {

    private List<MobileCode> countries = new ArrayList<>();

    public PhoneAdapter(@NonNull Context context) {
        super(context, R.layout.list_item_country_code, android.R.id.text1);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item_country_code, parent, false);
        TextView item = v.findViewById(android.R.id.text1);
        // With no countries getCount is 0, and this guard leaves the row text as inflated.
        if (!countries.isEmpty()) {
            MobileCode data = countries.get(position);
            item.setText(data.getCode());
        }
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mobile_code, parent, false);
        TextView tvCode = (TextView) rowView.findViewById(R.id.tv_code);
        TextView tvName = (TextView) rowView.findViewById(R.id.tv_name);
        MobileCode vo = countries.get(position);
        // A clear code of 44 shows as (+44).
        tvCode.setText("(+" + vo.getClearCode() + ")");
        tvName.setText(vo.getName());
        return rowView;
    }

    public void setCountries(List<MobileCode> countries) {
        // The list is held by reference, so changes the caller makes later appear after the next
        // notify.
        this.countries = countries;
        notifyDataSetChanged();
    }
}
