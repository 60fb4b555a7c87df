/*
 * Phone-number input made of a spinner of country dialing codes, an edit text and an error label.
 * Codes come from the repository singleton at construction or from setCodes, and setCurrentCode
 * preselects the one whose tag matches the code saved in Preferences. Selecting a code records its
 * limits and caps the edit text length. validate checks the typed digits against that code, and
 * getPhoneNumber joins its clear code with them.
 */
package net.garnetix.ui.custom.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.data.Repository;
import net.garnetix.data.RepositoryImpl;
import net.garnetix.data.model.MobileCode;
import net.garnetix.preferences.Preferences;
import net.garnetix.view.SelectableSpinner;

public class PhoneView extends LinearLayout implements AdapterView.OnItemSelectedListener {

    private final Repository repository = RepositoryImpl.getInstance();
    private PhoneAdapter phoneAdapter;
    /**
     * Field initializers run before the constructor body, so this list is ready when the adapter
     * is filled below.
     */
    private List<MobileCode> codes = repository.getMobileCodes();

    private MobileCode checkedCode;
    private int checkedLimitMin;
    private int checkedLimitMax;

    private AppCompatEditText phoneEditText;
    private TextView phoneError;
    private SelectableSpinner countriesSpinner;

    public PhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(R.layout.phone_view, this);

        phoneEditText = view.findViewById(R.id.et_phone);
        // init adapter for country codes
        phoneAdapter = new PhoneAdapter(getContext());
        phoneAdapter.setCountries(codes);
        // init error text view
        phoneError = view.findViewById(R.id.tv_error);
        // init spinner and set phone adapter
        countriesSpinner = view.findViewById(R.id.spinner_countries);
        countriesSpinner.setOnItemSelectedListener(this);
        countriesSpinner.setAdapter(phoneAdapter);
        // request focus to the edit text
        phoneEditText.requestFocus();
        setCurrentCode();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes codes directly, relying on the adapter showing the same list, which
        // setCodes keeps in step.
        checkedCode = codes.get(position);
        checkedLimitMin = checkedCode.getLimit();
        // Typed input excludes the dialing code, so a limitMax of 12 with clear code "44" caps the
        // edit text at 10 characters.
        checkedLimitMax = checkedCode.getLimitMax() - checkedCode.getClearCode().length();
        // change limits for edit text
        phoneEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(checkedLimitMax)});
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

    public boolean validate() {
        if (phoneEditText.getText() != null) {
            if (phoneEditText.getText().length() == 0) {
                phoneError.setText(Garnetix.getStr(R.string.error_field_must_not_be_empty));
                phoneError.setVisibility(VISIBLE);
                return false;
            } else if (phoneEditText.getText().length() != checkedLimitMin) {
                phoneError.setText(Garnetix.getStr(R.string.error_phone_not_valid));
                phoneError.setVisibility(VISIBLE);
                return false;
            } else {
                phoneError.setVisibility(View.GONE);
                return true;
            }
        }
        // Null text counts as invalid without touching the error label.
        return false;
    }

    public void setCodes(List<MobileCode> codes) {
        this.codes = codes;
        this.phoneAdapter.setCountries(codes);
        setCurrentCode();
    }

    /**
     * return phone number
     */
    public String getPhoneNumber() {
        // Clear code then typed digits with no plus sign, e.g. "44" and "7911123456" give
        // "447911123456"; an empty code list gives "".
        if (phoneEditText.getText() != null && !codes.isEmpty())
            return checkedCode.getClearCode() + phoneEditText.getText().toString();
        return "";
    }

    private void setCurrentCode() {
        if (codes.isEmpty()) return;
        // set current country code
        String checkedCountryCode = Preferences.getInstance().getCheckedCountryCode();
        // With no match the first code is chosen; if several share the tag the last wins, since
        // the loop never breaks.
        int index = 0;
        for (int i = 0; i < codes.size(); i++)
            if (checkedCountryCode.equals(codes.get(i).getTag())) {
                index = i;
            }
        countriesSpinner.setSelection(index);
    }
}
