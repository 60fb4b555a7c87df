/*
 * Builds the navigation drawer menu as a list of Partition entries and keeps the badge values
 * shown on it. onCreate finds the drawer fragment, sets it up, wires the toolbar navigation button
 * and calls update(). update() rebuilds the whole list from the single flag, the sign-in state and
 * the app configuration, lets subclasses append items, and hands the list to the fragment. Badge
 * values are also kept in fields of this class, because update() recreates every Partition and
 * would otherwise lose them.
 */
package net.garnetix.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.DrawerAdapter;
import net.garnetix.fragment.NavigationDrawerFragment;
import net.garnetix.model.Partition;
import net.garnetix.preferences.Preferences;

public abstract class DrawerActivity extends BaseActivity {

    /**
     * Menu item IDs stored in each Partition and matched by the badge updates and by drawer
     * selection. Two items sharing an ID would both receive the same badge update.
     */
    public static final int CATALOG = 3;
    public static final int ENTRIES = 13;
    public static final int USER = 11;
    public static final int MESSAGES = 8;
    public static final int SHARE = 9;
    public static final int BOOK = 7;
    public static final int DISCOUNT = 5;
    public static final int BONUSES = 20;
    public static final int BALANCE = 21;
    public static final int LANG = 23;
    public static final int DISCOUNTS = 77;
    /**
     * True when the app serves a single company; update() then shows company and booking items
     * instead of catalog and discounts.
     */
    protected boolean single = false;
    protected ArrayList<Partition> partitions = new ArrayList<>();
    protected NavigationDrawerFragment drawerFragment;
    /**
     * Count badges start as the string "0" and are copied onto the fresh Partitions on each
     * update().
     */
    private String messagesBadge = String.valueOf(0);
    private String journalBadge = String.valueOf(0);
    /**
     * Amount badges start at 0 with a null currency code until updateAmountBadge supplies values.
     */
    private float bonusesBadge;
    private String bonusesIso;
    private float balanceBadge;
    private String balanceIso;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (!drawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            restoreActionBar();
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires a NavigationDrawerFragment with id navigation_drawer in R.layout.garnetix;
        // setUp() runs before update() uses it.
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        drawerFragment.setUp();

        // The toolbar navigation button toggles the drawer while the drawer is enabled, and acts
        // as back while it is disabled.
        toolbar.setNavigationOnClickListener(createDrawerClick());
        update();
    }

    private View.OnClickListener createDrawerClick() {
        return view -> {
            if (drawerFragment.isEnabled()) {
                if (drawerFragment.isDrawerOpen()) {
                    drawerFragment.close();
                } else {
                    drawerFragment.open();
                }
            } else {
                onBackPressed();
            }
        };
    }

    @Override
    public int getLayoutId() {
        return R.layout.garnetix;
    }

    /**
     * The list is rebuilt from scratch, so its order is the order of the add calls. For example, a
     * signed-out multi-company app gets user, catalog, discounts, entries and share, followed by
     * any subclass items. Signing in adds messages, balance and, depending on the app ID and
     * configuration, bonuses and discounts before share.
     */
    public void update() {
        partitions = new ArrayList<>();
        partitions.add(new Partition(getUserName(), USER));
        if (single) {
            partitions.add(new Partition(Garnetix.getStr(R.string.about_company), R.drawable.ic_menu_about_company, CATALOG));
            partitions.add(new Partition(Garnetix.getStr(R.string.book), R.drawable.ic_menu_entries, BOOK));
        } else {
            partitions.add(new Partition(Garnetix.getStr(R.string.catalog), R.drawable.ic_menu_catalog, CATALOG));
            partitions.add(new Partition(Garnetix.getStr(R.string.discounts), R.drawable.ic_menu_discounts, DISCOUNT));
        }
        partitions.add(new Partition(Garnetix.getStr(R.string.my_entries), R.drawable.menu_book, ENTRIES, journalBadge));
        if (Preferences.getInstance().isUserAuthenticated()) {
            partitions.add(new Partition(Garnetix.getStr(R.string.dialogs_title), R.drawable.ic_menu_chat, MESSAGES, messagesBadge));
        }
        // Bonuses are not shown in these applications
        if (Preferences.getInstance().isUserAuthenticated()
                && !Garnetix.getAppId().equals("garnetix.avtoshkolanv")
                && !Garnetix.getAppId().equals("garnetix.beautylab")) {
            partitions.add(new Partition(Garnetix.getStr(R.string.bonuses_title), R.drawable.ic_menu_bonuses, BONUSES, bonusesBadge, bonusesIso));
        }
        if (Preferences.getInstance().isUserAuthenticated()) {
            partitions.add(new Partition(Garnetix.getStr(R.string.balance_title), R.drawable.ic_menu_balance, BALANCE, balanceBadge, balanceIso));
        }

        // The discounts list needs a signed-in user, the configuration flag, and an app ID other
        // than the one excluded here.
        if (Preferences.getInstance().isUserAuthenticated()
                && !Garnetix.getAppId().equals("garnetix.avtoshkolanv")
                && Garnetix.getConfig().isShowDiscounts()) {
            partitions.add(new Partition(Garnetix.getStr(R.string.discounts_title), R.drawable.ic_menu_percent, DISCOUNTS));
        }

        partitions.add(new Partition(Garnetix.getStr(R.string.app_share), R.drawable.ic_menu_share, SHARE));
        // Subclass items come after all built-in ones, just before the list is handed to the
        // fragment.
        addCustomMenuItems(partitions);
        drawerFragment.setModel(partitions);
    }

    protected abstract void addCustomMenuItems(ArrayList<Partition> partitions);

    /**
     * Only BONUSES and BALANCE are handled. Any other id leaves the list unchanged, but the model
     * is still pushed to the fragment. Values go into the fields as well as onto the matching
     * Partition, so a later update() keeps them.
     */
    public void updateAmountBadge(int id, float amount, String iso) {
        for (Partition partition : partitions) {
            if (partition.getID() == id) {
                if (id == BONUSES) {
                    bonusesBadge = amount;
                    bonusesIso = iso;
                    partition.setAmountBadge(amount);
                    partition.setIso(iso);
                } else if (id == BALANCE) {
                    balanceBadge = amount;
                    balanceIso = iso;
                    partition.setAmountBadge(amount);
                    partition.setIso(iso);
                }
            }
        }

        drawerFragment.setModel(partitions);
    }

    /**
     * Shows the amount only when it is positive, with up to two decimals and the currency symbol
     * for the ISO code: 7.5 prints as "7.5" and 10.0 as "10", each followed by a space and the
     * symbol. Currency.getInstance throws for a null or unknown code.
     */
    private void setupAmountBadge(DrawerAdapter.ViewHolderItem viewHolder, Partition navDrawerItem) {
        if (navDrawerItem.getAmountBadge() > 0) {
            viewHolder.amount.setVisibility(View.VISIBLE);
            DecimalFormat df = new DecimalFormat("0.##");
            Currency currencyInstance = Currency.getInstance(navDrawerItem.getIso());
            String text = df.format(navDrawerItem.getAmountBadge()) + " " + currencyInstance.getSymbol();
            viewHolder.amount.setText(text);
        } else {
            viewHolder.amount.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the count for ENTRIES or MESSAGES so it survives the rebuild in update(). That
     * rebuild replaces the Partition changed here, so setBadge only lasts until then. If no item
     * with the id is in the list, such as MESSAGES while signed out, the count is not stored.
     */
    public void updateBadges(int badge, int id) {
        for (Partition partition : partitions) {
            if (partition.getID() == id) {
                if (id == ENTRIES) {
                    journalBadge = String.valueOf(badge);
                }
                if (id == MESSAGES) {
                    messagesBadge = String.valueOf(badge);
                }
                partition.setBadge(String.valueOf(badge));
            }
        }

        update();
    }

    /**
     * A signed-in user's stored name labels the first drawer item; otherwise it shows a sign-in
     * prompt.
     */
    private String getUserName() {
        return Preferences.getInstance().isUserAuthenticated() ? Preferences.getInstance().getUserName()
                : Garnetix.getStr(R.string.sign_in_to_account);
    }

    public void openDrawer() {
        drawerFragment.open();
    }

    public void hideToggle() {
        drawerFragment.hideToggle();
    }

    public void disableDrawer() {
        drawerFragment.disable();
    }

    public void enableDrawer() {
        drawerFragment.enable();
    }

    /**
     * Used while the drawer is closed, so the action bar shows this screen's title with the home
     * and up buttons enabled.
     */
    public void restoreActionBar() {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(currentTitle);
    }

    public boolean isSingle() {
        return single;
    }

    public NavigationDrawerFragment getDrawerFragment() {
        return drawerFragment;
    }
}
