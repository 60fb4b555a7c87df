/*
 * Lets the user pick the first day of the week as Monday, Sunday or the locale default, using
 * three checkboxes that act like a radio group. Views are found in onViewCreated, then
 * onActivityCreated wires listeners and checks the box matching the stored code in Preferences.
 * "Ready" saves the chosen code and returns to ProfileSettingsFragment with the toolbar shown.
 * Back returns without saving.
 */
package net.garnetix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import net.garnetix.R;
import net.garnetix.fragment.login.ProfileSettingsFragment;
import net.garnetix.preferences.Preferences;

public class ChangeStartOfWeekFragment
    extends ChildFragment implements View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

  private CheckBox
      cbMenuMonday,
      cbMenuSunday,
      cbMenuLocalDefault;

  private ImageButton btnNavBack;

  private TextView tvReady;

  private View fragmentView;

  @Override public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
    fragmentView = inflater.inflate(R.layout.dialog_change_calendar_day, container, false);
    return fragmentView;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    cbMenuMonday = fragmentView.findViewById(R.id.cb_menu_monday);
    cbMenuSunday = fragmentView.findViewById(R.id.cb_menu_sunday);
    cbMenuLocalDefault = fragmentView.findViewById(R.id.cb_local_default);
    btnNavBack = fragmentView.findViewById(R.id.btn_nav_back);
    tvReady = fragmentView.findViewById(R.id.tv_ready);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setListeners();
    restoreStatus();
  }

  // Start day codes: 0 = locale default, 1 = Monday, 2 = Sunday
  private void restoreStatus() {
    int currentDay = Preferences.getInstance().getCurrentStartDayOfWeek();
    // A stored code outside 0–2 leaves every box unchecked.
    switch (currentDay) {
      case 1:
        cbMenuMonday.setChecked(true);
        break;
      case 2:
        cbMenuSunday.setChecked(true);
        break;
      case 0:
        cbMenuLocalDefault.setChecked(true);
        break;
    }
  }

  /**
   * Switches to ProfileSettingsFragment, then dismissFragment switches to it again and shows the
   * toolbar.
   */
  public void onNavBackClick() {
    getContext().setFragment(new ProfileSettingsFragment(), new Bundle(), false);
    dismissFragment();
  }

  public void onAcceptChangesClick() {
    // Starts at 0, so if no box is checked the locale default is saved.
    int result = 0;
    if (cbMenuMonday.isChecked()) {
      result = 1;
    } else if (cbMenuSunday.isChecked()) {
      result = 2;
    } else if (cbMenuLocalDefault.isChecked()) {
      result = 0;
    }

    Preferences.getInstance().setStartDayOfWeek(result);

    dismissFragment();
  }

  public void dismissFragment() {
    getContext().setFragment(new ProfileSettingsFragment(), new Bundle(), false);
    getContext().showToolbar();
  }

  public void setListeners() {
    tvReady.setOnClickListener(this);
    btnNavBack.setOnClickListener(this);

    cbMenuSunday.setOnCheckedChangeListener(this);
    cbMenuMonday.setOnCheckedChangeListener(this);
    cbMenuLocalDefault.setOnCheckedChangeListener(this);
  }

  @Override public void onClick(View view) {
    if (view.getId() == R.id.btn_nav_back) {
      onNavBackClick();
    }
    if (view.getId() == R.id.tv_ready) {
      onAcceptChangesClick();
    }
  }

  /**
   * Acts only when a box becomes checked and unchecks the other two. Those uncheck events call
   * back here with the box unchecked and fall through. At most one box stays checked, but the user
   * can uncheck all three.
   */
  @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    if (compoundButton == cbMenuMonday && compoundButton.isChecked()) {
      cbMenuSunday.setChecked(false);
      cbMenuLocalDefault.setChecked(false);
    } else if (compoundButton == cbMenuSunday && compoundButton.isChecked()) {
      cbMenuMonday.setChecked(false);
      cbMenuLocalDefault.setChecked(false);
    } else if (compoundButton == cbMenuLocalDefault && compoundButton.isChecked()) {
      cbMenuMonday.setChecked(false);
      cbMenuSunday.setChecked(false);
    }
  }
}
