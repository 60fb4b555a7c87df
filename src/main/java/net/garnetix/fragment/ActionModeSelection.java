/*
 * Base for fragments that let the user select items in a list adapter and show a contextual action
 * mode on the activity toolbar. onCreate builds the list adapter, and onActivityCreated finds the
 * dim background and drop-down list inside fragmentView, which a subclass must assign before then.
 * showActionMode starts the mode once something is selected, and toggleSelection keeps the title
 * count current or finishes the mode at zero. Tapping the mode's custom view opens a drop-down
 * list over a dimmed background, filled by the subclass's adapter. Tapping the background, or
 * destroying the mode, animates the list away.
 */
package net.garnetix.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.RecyclerArrayAdapter;

@SuppressWarnings("all")
public abstract class ActionModeSelection<A extends RecyclerArrayAdapter, D extends RecyclerView.Adapter<RecyclerView.ViewHolder>>
    extends ChildFragment implements ActionMode.Callback, View.OnClickListener {

  /**
   * Set when the action mode's custom view is tapped; while it stays false, onDestroyActionMode
   * pops the back stack.
   */
  protected boolean actionClicked = false;

  protected LinearLayout darkBackground;

  protected ImageView spinnerImage;

  protected TextView title;

  protected View fragmentView;

  /**
   * Compared with the selected count in the animation helpers; each helper resets it to -1 before
   * returning.
   */
  protected int lastPosition = -1;

  protected ActionMode actionMode;

  /**
   * Gates the onDestroyActionMode() hook: onCreateActionMode sets it true, onPause sets it false,
   * and destroyManually sets it from its argument.
   */
  private boolean performDestroyCallback = true;

  /**
   * When true, onPause leaves a running action mode alone instead of finishing it.
   */
  private boolean destroyDisabled = false;

  protected A listAdapter;

  protected D dropDownAdapter;

  protected RecyclerView actionModeList;

  /**
   * The two ids are checked independently: the dim background closes the drop-down, and the action
   * button is handed to the subclass.
   */
  @Override public void onClick(View view) {
    if (view.getId() == R.id.dark_layout) {
      goneView();
    }
    if(view.getId() == R.id.action_next) {
      onNextClick();
    }
  }

  protected abstract void onNextClick();

  protected void showActionMode() {
    // The null check stops a second mode from starting, and with nothing selected no mode is
    // started.
    if (actionMode == null && listAdapter.getSelectedItems().size() > 0) {
      // title is assigned by onCreateActionMode while this call runs, so it is set before the next
      // line uses it.
      actionMode = getContext().getToolbar().startActionMode(ActionModeSelection.this);
      title.setText(createActionText(listAdapter.getSelectedCount()));
      actionMode.invalidate();
    }
  }

  private void goneView() {
    // Closing animations run only when the drop-down is on screen.
    if (actionModeList.isShown()) {
      setAnimationDown(actionModeList, listAdapter.getSelectedCount());
      setAnimationBackgroundOut(darkBackground, listAdapter.getSelectedCount());
      setAnimationRotate(spinnerImage, listAdapter.getSelectedCount());
    }
  }

  private void setAnimationDown(View v, int pos) {
    // Every helper here ends by resetting lastPosition to -1, so when it holds -1 on entry the
    // guard passes for any count of zero or more; for example, count 3 > -1 plays the animation.
    // The list is hidden whether or not it animated.
    if (pos > lastPosition) {
      Animation animation =
          AnimationUtils.loadAnimation(Garnetix.getAppContext(), R.anim.side_down);
      v.startAnimation(animation);
      lastPosition = pos;
    }
    actionModeList.setVisibility(View.INVISIBLE);
    lastPosition = -1;
  }

  protected void setAnimationBackground(View v, int pos) {
    if (pos > lastPosition) {
      Animation animation =
          AnimationUtils.loadAnimation(Garnetix.getAppContext(), R.anim.fadein);
      v.startAnimation(animation);
      lastPosition = pos;
    }
    lastPosition = -1;
  }

  protected void setAnimationBackgroundOut(View v, int pos) {
    if (pos > lastPosition) {
      Animation animation =
          AnimationUtils.loadAnimation(Garnetix.getAppContext(), R.anim.fadeout);
      v.startAnimation(animation);
      lastPosition = pos;
    }
    // The background hidden here is the darkBackground field, not the view passed in as v.
    darkBackground.setVisibility(View.INVISIBLE);
    lastPosition = -1;
  }

  protected void setAnimationRotate(View v, int pos) {
    if (pos > lastPosition) {
      Animation animation =
          AnimationUtils.loadAnimation(Garnetix.getAppContext(), R.anim.rotate);
      v.startAnimation(animation);
      lastPosition = pos;
    }
    lastPosition = -1;
  }

  protected void setAnimationRotateIn(View v, int pos) {
    if (pos > lastPosition) {
      Animation animation =
          AnimationUtils.loadAnimation(Garnetix.getAppContext(), R.anim.rotate_in);
      v.startAnimation(animation);
      lastPosition = pos;
    }
    lastPosition = -1;
  }

  private void setAnimationUp(View v, int pos) {
    if (pos > lastPosition) {
      Animation animation =
          AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
      v.startAnimation(animation);
      lastPosition = pos;
    }

    lastPosition = -1;
  }

  /**
   * Expects a running action mode, because actionMode is used without a null check.
   */
  protected void toggleSelection(int position) {
    listAdapter.toggleSelection(position);
    int count = listAdapter.getSelectedCount();
    if (count == 0) {
      // Finishing leads to onDestroyActionMode, which clears the selection and sets actionMode
      // back to null.
      actionMode.finish();
    } else {
      title.setText(createActionText(count));
      actionMode.invalidate();
    }
  }

  @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Inflated without a parent because the view becomes the action mode's custom view rather than
    // part of the fragment layout.
    View customView = LayoutInflater.from(getContext()).inflate(R.layout.action_mode, null);
    mode.setCustomView(customView);
    // Re-armed for each new mode, so the destroy hook runs even if an earlier onPause turned it
    // off.
    performDestroyCallback = true;
    title = customView.findViewById(R.id.title_action);
    TextView actionButton = customView.findViewById(R.id.action_next);
    actionButton.setText(getActionButtonText());
    spinnerImage = customView.findViewById(R.id.image_selected);
    // This generic text is shown only briefly: showActionMode replaces it with createActionText
    // right after the mode starts.
    title.setText(Garnetix.getStr(R.string.services_selected));
    customView.setOnClickListener(createActionModeClick());
    actionButton.setOnClickListener(this);
    return true;
  }

  private View.OnClickListener createActionModeClick() {
    // If the list is showing, onCreateDropDown still runs first and the closing animations then
    // hide it again. Otherwise the drop-down opens and the spinner rotates in.
    return view -> {
      actionClicked = true;
      if (actionModeList.isShown()) {
        onCreateDropDown(listAdapter.getSelectedCount());
        setAnimationDown(actionModeList, listAdapter.getSelectedCount());
        setAnimationBackgroundOut(darkBackground, listAdapter.getSelectedCount());
        setAnimationRotate(spinnerImage, listAdapter.getSelectedCount());
      } else {
        onCreateDropDown(listAdapter.getSelectedCount());
        setAnimationRotateIn(spinnerImage, listAdapter.getSelectedCount());
      }
    };
  }

  /**
   * A fresh drop-down adapter is created on every open and filled by the subclass through
   * setupAdapter(count). The list then slides up and the background fades in.
   */
  protected void onCreateDropDown(int count) {
    actionModeList.setBackgroundColor(Garnetix.getClr(R.color.transparent));
    actionModeList.setVisibility(View.VISIBLE);
    darkBackground.setVisibility(View.VISIBLE);
    dropDownAdapter = onCreateDropDownAdapter();
    actionModeList.setAdapter(dropDownAdapter);
    setupAdapter(count);
    setAnimationUp(actionModeList, count);
    setAnimationBackground(darkBackground, count);
  }

  protected abstract D onCreateDropDownAdapter();

  public abstract void setupAdapter(int count);

  public abstract String getActionButtonText();

  protected abstract A onCreateAdapter();

  protected abstract Spannable createActionText(int count);

  @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    return true;
  }

  @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    return false;
  }

  public A getListAdapter() {
    return listAdapter;
  }

  public D getDropDownAdapter() {
    return dropDownAdapter;
  }

  /**
   * The drop-down is closed and the selection cleared on every destroy. The back stack is popped
   * unless the custom view was tapped since onActivityCreated last reset actionClicked.
   */
  @Override public void onDestroyActionMode(ActionMode mode) {
    if (actionModeList.isShown()) {
      setAnimationDown(actionModeList, listAdapter.getSelectedCount());
      setAnimationBackgroundOut(darkBackground, listAdapter.getSelectedCount());
    }
    listAdapter.clearSelection();
    actionMode = null;
    if (!actionClicked) {
      getContext().getSupportFragmentManager().popBackStackImmediate();
      actionClicked = false;
    }
    if (performDestroyCallback) {
      onDestroyActionMode();
    }
  }

  /**
   * Clears the selection even when no mode is running, and always returns true. The argument
   * decides whether the destroy hook fires when finish triggers onDestroyActionMode.
   */
  protected boolean destroyManually(boolean performDestroyCallback) {
    this.performDestroyCallback = performDestroyCallback;
    if (actionMode != null) actionMode.finish();
    listAdapter.clearSelection();
    return true;
  }

  protected void enableDestroySelectionOnPause() {
    destroyDisabled = false;
  }

  protected void disableDestroySelectionOnPause() {
    destroyDisabled = true;
  }

  @Override public void onPause() {
    super.onPause();
    // After a pause the destroy hook is skipped, and the mode is finished unless
    // disableDestroySelectionOnPause was called.
    performDestroyCallback = false;
    if (actionMode != null && !destroyDisabled) actionMode.finish();
  }

  /**
   * Hook for subclasses, called from onDestroyActionMode(ActionMode) while performDestroyCallback
   * is true.
   */
  public void onDestroyActionMode() {
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter is created here so it exists before any view callback or selection call uses it.
    listAdapter = onCreateAdapter();
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    actionClicked = false;
    // fragmentView must already hold the inflated layout, or these lookups fail.
    darkBackground = fragmentView.findViewById(R.id.dark_layout);
    darkBackground.setOnClickListener(this);
    actionModeList = fragmentView.findViewById(R.id.action_list_content);
    actionModeList.setLayoutManager(new LinearLayoutManager(getContext()));
    // dropDownAdapter stays null here unless a subclass set it earlier; onCreateDropDown replaces
    // it each time the list opens.
    actionModeList.setAdapter(dropDownAdapter);
  }
}
