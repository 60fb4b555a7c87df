/*
 * Base screen that applies a localized configuration before the activity is attached, shows errors
 * as snackbars and messages as toasts, and restarts the app at its main activity when it returns
 * from the background after too long. onPause starts the application's transition and background
 * timers, and onResume settles them again. On resume the application is asked whether it came back
 * from the background and whether the allowed time is over, and the activity then either restarts
 * or cancels the timer. The loading and token-expiry callbacks of MvpView do nothing here.
 */
package net.garnetix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.ui.base.MvpView;
import net.garnetix.util.LocaleHelper;

public abstract class BaseActivity extends NavigationActivity implements MvpView {

    static {
        // Runs once when the class loads, before any subclass inflates a layout, so
        // resource-referenced vector drawables work through AppCompat on older API levels.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        Garnetix application = (Garnetix) getApplication();

        // A restart needs both conditions; in every other case the timer started in onPause is
        // cancelled. stopActivityTransitionTimer runs after this check in both branches.
        if (application.fromBackground() && application.isPossibleTimeIsOver()) {
            restart();
        } else {
            application.cancelTimer();
        }

        application.stopActivityTransitionTimer();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // With a null context no localization is applied and super receives null as is. Otherwise
        // the localized context's configuration is set as an override, so this activity's
        // resources follow LocaleHelper's locale while the original context is the one attached.
        if (newBase != null) {
            Context localizedContext = LocaleHelper.attachBaseContext(newBase);
            Configuration config = localizedContext.getResources().getConfiguration();
            applyOverrideConfiguration(config);
        }
        super.attachBaseContext(newBase);
    }

    protected void restart() {
        // Starts the configured main activity in a new, cleared task and finishes this one with
        // transitions suppressed. This drops the whole back stack, not only this screen.
        Intent mStartActivity = new Intent(this, Garnetix.getConfig().getMainActivityClass());
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mStartActivity);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // On API levels above 17 the super call is skipped, so the framework saves no view or
        // fragment state here. Subclasses can still put their own values into outState.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Garnetix application = (Garnetix) getApplication();
        // Both timers start on every pause and are checked or cancelled in the next onResume.
        application.startActivityTransitionTimer();
        application.startTimer();
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void onError(@StringRes int resId) {
        onError(getString(resId));
    }

    @Override
    public void onError(String message) {
        // A null message falls back to the generic error string instead of reaching the snackbar.
        if (message != null) {
            showSnackBar(message);
        } else {
            showSnackBar(getString(R.string.error_something));
        }
    }

    @Override
    public void showMessage(String message) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.error_something),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void showMessage(int resId) {
        showMessage(getString(resId));
    }

    @Override
    public void openActivityOnTokenExpire() {
    }

    /**
     * Needs the content view to exist. The snackbar's text view is recoloured to the app's white
     * colour before showing.
     */
    private void showSnackBar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        TextView textView = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        snackbar.show();
    }


}
