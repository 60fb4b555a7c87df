/*
 * Main host screen. On creation it records launch state, starts push-token registration, checks
 * the app version, and asks MainHelper whether the app serves one company or many. The helper
 * answers through the MainCallback methods. onSingleCompany and onMultiCompany set the mode,
 * rebuild the drawer, and then either act on a push in the launch intent or open the catalog.
 * Drawer selections arrive in drawerItemSelected, which maps each menu ID to a wrapper fragment or
 * action. Results from login, booking and transfer screens come back through onActivityResult. A
 * push broadcast receiver is registered in onResume and unregistered in onPause.
 */
package net.garnetix.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.data.network.CookieStorage;
import net.garnetix.data.network.SendDeviceTokenService;
import net.garnetix.dialog.GarnetixDialog;
import net.garnetix.dialog.GoToEntryDialog;
import net.garnetix.dialog.entry.PreCreateEntryDialog;
import net.garnetix.firebase.MigrateToFcmService;
import net.garnetix.fragment.BaseFragment;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.entry.EntriesWrapper;
import net.garnetix.fragment.lang.LangFragment;
import net.garnetix.fragment.login.ProfileSettingsFragment;
import net.garnetix.fragment.wrapper.BalanceWrapper;
import net.garnetix.fragment.wrapper.BonusesWrapper;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.fragment.wrapper.DashboardWrapper;
import net.garnetix.fragment.wrapper.DialogsWrapper;
import net.garnetix.fragment.wrapper.DiscountWrapper;
import net.garnetix.fragment.wrapper.DiscountsWrapper;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.MainCallback;
import net.garnetix.model.Company;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.CreateDialogUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.MainHelper;
import net.garnetix.util.PushManager;

public abstract class GarnetixActivity extends DrawerActivity implements MainCallback, View.OnClickListener {

    /**
     * Request code used when opening the login screen
     */
    public static final int AUTHORIZATION_CODE = 1;
    public static final int MULTI_ENTRY = 221;
    public static final int SERVICES_OR_WORKER = 2212221;
    /**
     * Same values as the DrawerActivity constants, so these names also match the drawer's
     * Partition IDs.
     */
    public static final int BONUSES = 20;
    public static final int BALANCE = 21;

    /**
     * Bundle key under which consumedIntent survives recreation, so a push in the launch intent is
     * acted on once.
     */
    private static final String CONSUMED_INTENT = "CONSUMED_INTENT";
    private MainHelper helper;
    private boolean consumedIntent;
    private PushManager pushManager;
    /**
     * Arguments for the next drawer selection, set by gotoEntries or selectMenuItem(int, Bundle).
     * drawerItemSelected clears them at its end, so they reach one screen only.
     */
    private Bundle pushBundle;
    /**
     * The company whose page, chat and booking screens open in single-company mode; set by
     * onSingleCompany or setCompany.
     */
    private Company company;
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty bundle or a missing params string drops the broadcast. Otherwise the params
            // JSON and the message go to PushManager while this screen is resumed.
            Bundle args = intent.getBundleExtra("extra");
            if (args.isEmpty()) return;
            String params = args.getString("params");
            if (params == null) return;
            pushManager.postPush(new JSON(params), args.getString("message"));
        }
    };

    public GarnetixActivity() {

    }

    public static Intent getStartIntent(Context context) {
        return new Intent(context, Garnetix.getConfig().getMainActivityClass());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Badge counts are queried only for a signed-in user; the journal and chat counts come
        // back in onBadgesReceived.
        if (Preferences.getInstance().isUserAuthenticated()) {
            helper.queryBadges();
        }
        // Registered as not exported, and paired with the unregister call in onPause.
        ContextCompat.registerReceiver(this, pushReceiver, new IntentFilter(Garnetix.getPushIntent()),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences.getInstance().setLaunchTimes();
        Preferences.getInstance().setStarted(true);
        GarnetixUtils.init(this);
        findViewById(R.id.go_to_garnetix).setOnClickListener(this);
        pushManager = new PushManager(this);
        helper = new MainHelper(this, this);
        helper.checkVersion();
        // Devices not yet registered with FCM are migrated by a service. Registered devices resend
        // their token only when the stored version differs from the running build. The version is
        // stored afterwards in both cases, so the next launch compares against this one.
        if (!Preferences.getInstance().isRegisterOnFcm()) {
            startService(new Intent(getApplicationContext(), MigrateToFcmService.class));
        } else {
            if (Garnetix.getVersionCode() != Preferences.getInstance().getCurrentVersion()) {
                SendDeviceTokenService.start();
            }
        }
        Preferences.getInstance().setCurrentVersion(Garnetix.getVersionCode());

        if (Preferences.getInstance().getUserId() == 0 || Preferences.getInstance().getUserEmail() == null) {
            Preferences.getInstance().isUserAuthenticated();
        }
        // User info is fetched only when signed in. The saved state goes to checkAppType, and the
        // mode callbacks receive a saved state bundle that they pass to openPush.
        if (Preferences.getInstance().isUserAuthenticated()) helper.getUserInfo();
        helper.checkAppType(savedInstanceState);
    }

    @Override
    public void onBadgesReceived(JSON data) {
        // The journal and chat counts feed the entries and messages items. Each updateBadges call
        // rebuilds the drawer, so the drawer is rebuilt twice here.
        int journalCount = data.getInt("journal");
        int chatCount = data.getInt("chat");
        updateBadges(journalCount, ENTRIES);
        updateBadges(chatCount, MESSAGES);
    }

    @Override
    public void onAccessDenied() {
        // Replaces the normal UI with the access-denied view, hides the splash through showApp,
        // and disables the drawer so it cannot be opened.
        findViewById(R.id.main_parent_view).setVisibility(View.GONE);
        getToolbar().setVisibility(View.GONE);
        findViewById(R.id.container).setVisibility(View.GONE);
        disableDrawer();
        showApp();
        findViewById(R.id.access_denied).setVisibility(View.VISIBLE);
    }

    @Override
    public void onLogout() {
        // Preferences are cleared before update(), so the rebuilt drawer reflects a signed-out
        // user. Cookies are cleared as well, and the catalog is selected.
        Preferences.getInstance().clearPreferences();
        update();
        CookieStorage.INSTANCE.clear();
        drawerFragment.selectPartitionByID(CATALOG);
    }

    /**
     * A saved state restores consumedIntent, so a recreated activity does not replay the launch
     * push. An unconsumed intent with an extra string runs the push's open action when its JSON
     * has key t, and is marked consumed either way. A null extra string returns without selecting
     * anything. In every other case the catalog is selected.
     */
    private void openPush(Bundle savedInstanceState, Intent intent) {
        if (savedInstanceState != null) {
            consumedIntent = savedInstanceState.getBoolean(CONSUMED_INTENT);
        }
        if (intent.hasExtra("extra") && !consumedIntent) {
            String params = intent.getStringExtra("extra");
            if (params == null) return;
            JSON json = new JSON(params);
            if (json.contains("t")) {
                pushManager.performOpenAction(json);
            }
            consumedIntent = true;
        } else {
            drawerFragment.selectPartitionByID(CATALOG);
        }
    }

    @Override
    public void onSingleCompany(Bundle savedInstanceState, Company company) {
        // single is set before update() so the drawer gets the company and booking items.
        single = true;
        this.company = company;
        update();
        openPush(savedInstanceState, getIntent());
    }

    @Override
    public void onMultiCompany(Bundle savedInstanceState) {
        update();
        single = false;
        openPush(savedInstanceState, getIntent());
    }

    public void showApp() {
        findViewById(R.id.main_parent_view).setVisibility(View.VISIBLE);
        findViewById(R.id.container_splash).setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after the super call, so the flag is saved even on API levels where BaseActivity
        // skips the framework's state.
        outState.putBoolean(CONSUMED_INTENT, consumedIntent);
    }

    public void gotoEntries(boolean isTracker) {
        // pushBundle is set before the selection, so drawerItemSelected passes the deleted flag to
        // the entries screen when it handles ENTRIES.
        clearBackStack();
        pushBundle = new Bundle();
        pushBundle.putBoolean("deleted", isTracker);
        drawerFragment.selectPartitionByID(ENTRIES);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.go_to_garnetix) {
            startGarnetix();
        }
    }

    private void startGarnetix() {
        // Launches the separate app by the package name checked here when it is installed;
        // otherwise shows GarnetixDialog.
        if (Garnetix.isAppInstalled("ru.garnetix")) {
            startActivity(getPackageManager().getLaunchIntentForPackage("ru.garnetix"));
        } else {
            new GarnetixDialog().show(getSupportFragmentManager(), "GarnetixDialog");
        }
    }

    public void selectMenuItem(int id) {
        drawerFragment.selectPartitionByID(id);
    }

    public void selectMenuItem(int id, Bundle bundle) {
        pushBundle = bundle;
        drawerFragment.selectPartitionByID(id);
    }

    /**
     * pushBundle, or an empty bundle when it is null, goes to the dashboard, entries, dialog list,
     * discount, bonuses and discounts screens. The balance and language screens always get an
     * empty bundle, and the profile screen gets null. pushBundle is cleared after every call,
     * whatever the item, and an unknown ID only clears it.
     */
    public void drawerItemSelected(int itemId) {
        if (itemId == USER) {
            openUser();
        } else if (itemId == CATALOG) {
            startMainFragment();
        } else if (itemId == MESSAGES) {
            startMessages();
        } else if (itemId == ENTRIES) {
            // The entries screen opens only when checkAuth, given the fragment manager, passes.
            if (GarnetixUtils.checkAuth(getSupportFragmentManager())) {
                EntriesWrapper fragment = new EntriesWrapper();
                setFragment(fragment, pushBundle == null ? new Bundle() : pushBundle, false);
            }
        } else if (itemId == SHARE) {
            // Share text combines the app name with the link supplied by the subclass.
            Garnetix.shareUserAction(Garnetix.getStr(R.string.hint_share, Garnetix.getStr(R.string.app_name), getLink()), this);
        } else if (itemId == BOOK) {
            startRecord();
        } else if (itemId == DISCOUNT) {
            DiscountWrapper fragment = new DiscountWrapper();
            setFragment(fragment, pushBundle == null ? new Bundle() : pushBundle, false);
        } else if (itemId == BONUSES) {
            BonusesWrapper fragment = new BonusesWrapper();
            setFragment(fragment, pushBundle == null ? new Bundle() : pushBundle, false);
        } else if (itemId == BALANCE) {
            BalanceWrapper fragment = new BalanceWrapper();
            setFragment(fragment, new Bundle(), false);
        } else if (itemId == DISCOUNTS) {
            DiscountsWrapper discountsWrapper = new DiscountsWrapper();
            setFragment(discountsWrapper, pushBundle == null ? new Bundle() : pushBundle, false);
        } else if (itemId == LANG) {
            LangFragment langFragment = new LangFragment();
            setFragment(langFragment, new Bundle(), false);
        }
        pushBundle = null;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    private void startMessages() {
        // In single-company mode, messages open a chat with the company directly instead of the
        // dialog list.
        if (single) {
            startChat(company);
        } else {
            DialogsWrapper dialogsWrapper = new DialogsWrapper();
            setFragment(dialogsWrapper, pushBundle == null ? new Bundle() : pushBundle, false);
        }
    }

    private void startMainFragment() {
        if (!single) {
            DashboardWrapper dashboardWrapper = new DashboardWrapper();
            setFragment(dashboardWrapper, pushBundle == null ? new Bundle() : pushBundle, false);
        } else {
            // Single mode opens the company page directly, passing its id, name and a single mode
            // flag, so company must already be set.
            Bundle bundle = new Bundle();
            bundle.putInt("bsID", company.getId());
            bundle.putString("title", company.getName());
            bundle.putString("mode", "single");
            CompanyWrapper companyWrapper = new CompanyWrapper();
            setFragment(companyWrapper, bundle, false);
        }
    }

    /**
     * Requires authentication. Once CreateDialogUtil reports a bundle for the dialog, the chat
     * screen opens without a transition.
     */
    private void startChat(Company beauty_shop) {
        if (!GarnetixUtils.checkAuth(getSupportFragmentManager())) return;
        CreateDialogUtil util = new CreateDialogUtil(beauty_shop);
        util.createDialog();
        util.setDialogListener(bundle -> setFragmentWithoutTransition(new ChatWrapper(), bundle, false));
    }

    private void startRecord() {
        if (!GarnetixUtils.checkAuth(getSupportFragmentManager())) return;

        // A worker company goes straight to EntryActivity with its worker id; otherwise
        // PreCreateEntryDialog is shown. Booking results use request code 2002, handled in
        // onActivityResult.
        if (company.isWorker()) {
            Intent intent = new Intent(GarnetixActivity.this, EntryActivity.class);
            intent.putExtra("beauty_shop", company);
            intent.putExtra("master_id", company.getWorkerID());
            startActivityForResult(intent, 2002);
        } else {
            startEntry();
        }
    }

    private void startEntry() {
        new PreCreateEntryDialog().show(getSupportFragmentManager(), "PreCreateEntryDialog");
    }

    /**
     * Adds the current company to a booking intent built elsewhere and uses the same request code
     * 2002.
     */
    public void startEntryByServicesOrWorker(Intent intent) {
        intent.putExtra("beauty_shop", company);
        startActivityForResult(intent, 2002);
    }

    private void openUser() {
        if (Preferences.getInstance().isUserAuthenticated()) {
            // Signed-in users get the profile settings screen; others go to login, whose result
            // returns under AUTHORIZATION_CODE.
            setFragment(new ProfileSettingsFragment(), null, false);
        } else {
            startLoginScreen();
        }
    }

    public void startLoginScreen() {
        startActivityForResult(new Intent(this, LoginActivity.class), AUTHORIZATION_CODE);
    }

    public void logout() {
        helper.logout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login returns are handled whatever the result code, so the drawer is rebuilt and the
        // catalog selected even when sign-in is cancelled.
        if (requestCode == AUTHORIZATION_CODE) {
            onPostAuthentication();
        }

        // A booking result with data, while entries is not the current item, offers a jump to
        // entries, clears a current company page, and may ask for a rating. Null data ends the
        // method.
        if (requestCode == 2002) {
            if (data == null) return;
            if (getDrawerFragment().getCurrentID() != ENTRIES) {
                new GoToEntryDialog().show(getSupportFragmentManager(), "GoToEntryDialog");
                WrapperFragment fragment = specifyCurrentWrapperFragment();
                if (fragment instanceof CompanyWrapper) {
                    fragment.onActivityResult(CompanyWrapper.CLEAR, Activity.RESULT_OK, null);
                }
                helper.detectNeedShowRateDialog();
            }
        }

        // RESULT_OK from request code 1220 shows a fixed toast, pops the top back stack entry, and
        // may ask for a rating.
        if (requestCode == 1220) {
            if (resultCode == Activity.RESULT_OK) {
                Garnetix.showToast("Запись успешно перенесена");
                getSupportFragmentManager().popBackStack();
                helper.detectNeedShowRateDialog();
            }
        }
    }

    /**
     * The drawer is rebuilt for the new sign-in state before the catalog is selected, then user
     * info is fetched.
     */
    public void onPostAuthentication() {
        update();
        drawerFragment.selectPartitionByID(CATALOG);
        helper.getUserInfo();
    }

    @Override
    public void onBackPressed() {
        // Fragments get the first chance to consume back. After that, an enabled but closed drawer
        // opens instead of leaving, while an open or disabled drawer lets the activity handle
        // back.
        if (!BaseFragment.handleBackPressed(getSupportFragmentManager())) {
            if (drawerFragment.isEnabled()) {
                if (drawerFragment.isDrawerOpen()) {
                    super.onBackPressed();
                } else {
                    drawerFragment.open();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(pushReceiver);
    }

    @Override
    public void onBonusBadgesReceived(float amount, String iso) {
        // Amount badges are handed to the drawer fragment with the bonuses or balance item ID.
        drawerFragment.updateAmountBadges(BONUSES, amount, iso);
    }

    @Override
    public void onBalanceBadgesReceived(float amount, String iso) {
        drawerFragment.updateAmountBadges(BALANCE, amount, iso);
    }

    /**
     * Link placed in the share text for the SHARE item.
     */
    protected abstract String getLink();

    protected String getPackage() {
        return null;
    }

}
