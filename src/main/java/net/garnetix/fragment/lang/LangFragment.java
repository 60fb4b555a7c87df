/*
 * Shows a radio choice between English and Russian, preselected from the stored app language.
 * Checking the other button stores that language, updates the locale, and relaunches the
 * configured main activity in a new, cleared task. The current activity is finished, so the
 * screens are rebuilt in the new language.
 */
package net.garnetix.fragment.lang;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.fragment.BaseFragment;
import net.garnetix.preferences.Preferences;

/**
 * Choice of the app language. A new choice is stored and the main screen restarts in it.
 */
public class LangFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lang, container, false);
        RadioGroup group = view.findViewById(R.id.lang_group);
        // Any stored value other than "en", including none, shows Russian as checked.
        group.check("en".equals(Preferences.getInstance().getAppLang()) ? R.id.lang_en : R.id.lang_ru);
        // The listener is set after the initial check, so preselecting the stored language does
        // not trigger a restart.
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> changeLang(checkedId == R.id.lang_en ? "en" : "ru"));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.language));
    }

    private void changeLang(String lang) {
        Preferences.getInstance().setAppLang(lang);
        Garnetix.updateLocale();
        Intent intent = new Intent(getContext(), Garnetix.getConfig().getMainActivityClass());
        // CLEAR_TASK together with NEW_TASK removes the old activities that still show the
        // previous language.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getContext().finish();
    }
}
