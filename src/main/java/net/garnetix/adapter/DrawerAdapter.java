/*
 * Drives a navigation drawer built from Partition entries. getItemViewType returns a layout
 * resource id for each entry, onCreateViewHolder inflates that id and picks the matching holder,
 * and onBindViewHolder fills it. A user header row shows either the signed-in profile from
 * Preferences or a login prompt. Ordinary rows show an icon, a name, an optional badge and a money
 * amount, and the row at selectedPosition is highlighted. Every holder passes the tap position and
 * the partition id to the DrawerClickListener.
 */
package net.garnetix.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.listener.DrawerClickListener;
import net.garnetix.model.AppUser;
import net.garnetix.model.Partition;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.FormatUtils;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Partition> partitions = new ArrayList<>();
    /**
     * Index into partitions of the highlighted row. It starts at 0, so the first entry is
     * highlighted until setSelection is called.
     */
    private Integer selectedPosition;
    private final DrawerClickListener listener;

    public DrawerAdapter(DrawerClickListener listener) {
        this.listener = listener;
        this.selectedPosition = 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view type is itself a layout resource id, so it is inflated directly and then
        // compared against the known layouts.
        View itemView = inflater.inflate(viewType, parent, false);
        if (viewType == R.layout.list_item_drawer_simple) {
            return new ViewHolderItem(itemView);
        } else if (viewType == R.layout.list_item_drawer_user) {
            return new ViewHolderUser(itemView);
        } else if (viewType == R.layout.list_item_drawer_business) {
            return new ViewHolderBusiness(itemView);
        } else if (viewType == R.layout.list_item_drawer_change_lang) {
            return new ViewHolderLang(itemView);
        }
        return null;
    }

    /**
     * Dispatches on the holder's class. Each holder class matches one layout, so the class tells
     * which fields exist to fill.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Partition item = partitions.get(position);
        if (holder instanceof ViewHolderUser) {
            setupUserHolder((ViewHolderUser)holder);
        } else if (holder instanceof ViewHolderItem) {
            setupSimpleItemHolder((ViewHolderItem)holder, position, item);
        } else if (holder instanceof ViewHolderBusiness) {
            ((ViewHolderBusiness) holder)
                    .itemView.setBackgroundColor(position == selectedPosition ? Garnetix.getClr(R.color.drawer_selected_color) : Garnetix.getClr(R.color.white));
        }  else if (holder instanceof ViewHolderLang) {
            ViewHolderLang viewHolderLang = (ViewHolderLang) holder;
            Preferences.getInstance().getAppLang();
            int res = R.drawable.lang_rus;
            viewHolderLang.langIcon.setImageResource(res);
        }
    }

    private void setupSimpleItemHolder(ViewHolderItem holder, int position, Partition item) {
        // The Integer field is unboxed for this comparison, so values are compared, not
        // references.
        boolean isSelected = position == selectedPosition;
        holder.itemView.setBackgroundColor(isSelected ? Garnetix.getClr(R.color.drawer_selected_color) : Garnetix.getClr(R.color.white));
        holder.icon.setBackground(Garnetix.getImage(item.getImageID()));
        // One specific app id gets a fixed text color; every other id uses the theme's body text
        // color.
        if (Garnetix.getAppId().equals("garnetix.medway")) {
            holder.text.setTextColor(Color.parseColor("#4F4D4D"));
        } else {
            holder.text.setTextColor(Garnetix.getClr(R.color.body_text_1));
        }

        holder.text.setText(item.getName());
        // Entries accepted by isMainPartition get a bold light sans-serif face, and the rest get
        // the normal weight of the same family.
        holder.text.setTypeface(Typeface
                .create("sans-serif-light", isMainPartition(item) ? Typeface.BOLD : Typeface.NORMAL));
        // The share and language ids show the divider view; every other id hides it, which clears
        // a divider left over from recycling.
        if (item.getID() == DrawerActivity.SHARE || item.getID() == DrawerActivity.LANG) {
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            holder.separator.setVisibility(View.GONE);
        }
        // Both badges are set on every bind, so a recycled holder never keeps an earlier row's
        // badge or amount.
        setupBadge(holder, item);
        setupAmountBadge(holder, item);
    }

    private void setupAmountBadge(ViewHolderItem holder, Partition item) {
        // Only a positive amount is shown; zero or a negative value hides the view.
        if (item.getAmountBadge() > 0) {
            holder.amount.setVisibility(View.VISIBLE);
            // The pattern has no fraction digits, so any fraction is rounded away. Example: an
            // amount of 1250 with ISO code USD shows 1250, a space, then the default locale's
            // symbol for that currency.
            DecimalFormat decimalFormat = new DecimalFormat("##");

            // Currency.getInstance throws for an ISO code it does not recognise, so every item
            // with a positive amount needs a valid code.
            Currency currency = Currency.getInstance(item.getIso());

            String money = decimalFormat.format(item.getAmountBadge()) + " " +
                    currency.getSymbol();
            holder.amount.setText(money);
        } else {
            holder.amount.setVisibility(View.GONE);
        }
    }

    private boolean isMainPartition(Partition item) {
       // Eight ids count as main sections; any other id, such as USER or SHARE, returns false.
       return item.getID() == DrawerActivity.CATALOG
               || item.getID() == DrawerActivity.ENTRIES
               || item.getID() == DrawerActivity.DISCOUNTS
               || item.getID() == DrawerActivity.MESSAGES
               || item.getID() == DrawerActivity.BOOK
               || item.getID() == DrawerActivity.BALANCE
               || item.getID() == DrawerActivity.BONUSES
               || item.getID() == DrawerActivity.DISCOUNT;
    }

    /**
     * Public hook for redrawing every row when data read during binding, such as the user details
     * in Preferences, has changed.
     */
    public void notifyChanged() {
        notifyDataSetChanged();
    }

    private void setupUserHolder(ViewHolderUser holder) {
        // Read on each bind, so signing in or out shows up on the next redraw without a new model.
        final boolean isAuthenticated = Preferences.getInstance().isUserAuthenticated();
        if (isAuthenticated) {
            setupIcon(holder);
        } else {
            // Clears the placeholder text and shows the login drawable. It also hides the phone
            // and settings icon, which are visible only in the signed-in branch.
            holder.userIcon.setText("");
            holder.icon.setImageResource(R.drawable.ic_menu_login);
            holder.userName.setText(Garnetix.getStr(R.string.login));
            holder.userPhone.setVisibility(View.GONE);
            holder.settingIcon.setVisibility(View.GONE);
            holder.userIcon.setBackground(Garnetix.getImage(R.drawable.ic_menu_login));
        }
    }

    private void setupIcon(ViewHolderUser holder) {
        AppUser user = Preferences.getInstance().getUser();
        // With no stored user the header keeps whatever it showed before.
        if (user == null) {
            return;
        }
        final String iconUrl = user.getIcon();
        // With no photo URL, the image is cleared with resource 0 and a round background carrying
        // text from getShortName takes its place.
        if (iconUrl == null) {
            holder.icon.setImageResource(0);
            holder.userIcon.setBackgroundResource(0);
            holder.userIcon.setBackground(createRoundAvatar());
            holder.userIcon.setText(createShortName());
            holder.userIcon.setVisibility(View.VISIBLE);
        } else {
            holder.userIcon.setVisibility(View.GONE);

            // The later displayer call replaces the earlier one on the builder, so the photo is
            // drawn as a circle with a white stroke scaled by screen density. It is cached both in
            // memory and on disk.
            ImageLoader.getInstance().displayImage(iconUrl,
                    holder.icon, new DisplayImageOptions.Builder()
                            .displayer(new SimpleBitmapDisplayer())
                            .cacheOnDisk(true)
                            .cacheInMemory(true)
                            .displayer(new CircleBitmapDisplayer(Garnetix.getClr(R.color.white), Garnetix
                                    .getDensity())).build());
        }
        // Runs for both the URL and the no-URL branch, so the phone, name and settings icon always
        // appear for a stored user.
        holder.settingIcon.setVisibility(View.VISIBLE);
        holder.userPhone.setVisibility(View.VISIBLE);
        holder.userPhone.setText(createFormattedPhone());
        holder.userName.setText(Preferences.getInstance().getUserName());
    }

    private Drawable createRoundAvatar() {
        return Garnetix.getImage(R.drawable.bkg_user_icon);
    }

    private String createShortName() {

        return FormatUtils.getShortName(Preferences.getInstance().getUserName(), 2);
    }

    private String createFormattedPhone() {
        return FormatUtils.getUIPhone(Preferences.getInstance().getUserPhone());
    }

    private void setupBadge(ViewHolderItem holder, Partition item) {
        // TextUtils.isEmpty catches null and "", and the literal "0" also hides the badge. Any
        // other string, such as "12", is shown as is on the accent background; "00" counts as
        // other.
        if (TextUtils.isEmpty(item.getBadgeValue())) {
            holder.badge.setVisibility(View.GONE);
        } else if (item.getBadgeValue().equals("0")) {
            holder.badge.setVisibility(View.GONE);
        } else {
            holder.badge.setBackground(createBadgeBackground(R.color.theme_accent_2));
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(item.getBadgeValue());
        }
    }

    private Drawable createBadgeBackground(int colorId) {
        GradientDrawable background = new GradientDrawable();
        // Density times 360 exceeds any badge size, so the rounded corners meet and the ends come
        // out fully rounded whatever the text width.
        background.setCornerRadius(Garnetix.getDensity() * 360);
        background.setColor(Garnetix.getClr(colorId));
        return background;
    }

    @Override
    public int getItemViewType(int position) {
        Partition item = partitions.get(position);
        // USER and LANG entries get their own layouts; every other id maps to the simple row
        // layout.
        if (item.getID() == DrawerActivity.USER) {
            return R.layout.list_item_drawer_user;
        } else if (item.getID() == DrawerActivity.LANG) {
            return R.layout.list_item_drawer_change_lang;
        } else {
            return R.layout.list_item_drawer_simple;
        }
    }

    @Override
    public int getItemCount() {
        return partitions.size();
    }

    /**
     * Linear scan that returns the index of the first partition with the given id, or -1 when none
     * matches.
     */
    public int getPositionById(int id) {
        for (Partition partition : partitions) {
            if (partition.getID() == id) {
                return partitions.indexOf(partition);
            }
        }
        return -1;
    }

    public void setSelection(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getCurrentID() {
        // Precondition: selectedPosition must be a valid index of the current list, or get throws.
        Partition partition = partitions.get(selectedPosition);
        return partition.getID();
    }

    /**
     * Stores the list by reference and keeps selectedPosition, so after a new model the highlight
     * may fall on a different entry.
     */
    public void setModel(ArrayList<Partition> model) {
        this.partitions = model;
        notifyDataSetChanged();
    }

    /**
     * Also used for the badge and amount fields above; amount is public while the other views are
     * private.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Holds the same view that the superclass keeps in its own itemView field.
         */
        private final View itemView;
        private final View separator;
        private final TextView badge;
        public TextView amount;
        private final ImageView icon;
        private final TextView text;

        ViewHolderItem(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.itemView = itemView;
            separator = itemView.findViewById(R.id.divider);
            badge = (TextView) itemView.findViewById(R.id.badge_id);
            icon = (ImageView) itemView.findViewById(R.id.drawer_icon);
            text = (TextView) itemView.findViewById(R.id.main_text);
            amount = (TextView) itemView.findViewById(R.id.tv_amount);
        }

        @Override
        public void onClick(View v) {
            // The partition is looked up at click time, so the reported id matches the row's
            // current position even after inserts or removals.
            Partition item = partitions.get(getAdapterPosition());
            listener.onDrawerItemClicked(v, getAdapterPosition(), item.getID());
        }
    }

    class ViewHolderBusiness extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewHolderBusiness(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Partition item = partitions.get(getAdapterPosition());
            listener.onDrawerItemClicked(v, getAdapterPosition(), item.getID());
        }
    }

    class ViewHolderLang extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView langIcon;

        ViewHolderLang(View itemView) {
            super(itemView);
            langIcon = itemView.findViewById(R.id.drawer_lang_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Partition item = partitions.get(getAdapterPosition());
            listener.onDrawerItemClicked(v, getAdapterPosition(), item.getID());
        }
    }

    class ViewHolderUser extends RecyclerView.ViewHolder implements View.OnClickListener {


        private final ImageView icon;
        private final TextView userPhone;
        private final TextView userName;
        private final ImageView settingIcon;
        private final TextView userIcon;


        ViewHolderUser(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            userPhone = (TextView) itemView.findViewById(R.id.secondary_text);
            userName = (TextView) itemView.findViewById(R.id.main_text);
            settingIcon = (ImageView) itemView.findViewById(R.id.profile_icon);
            userIcon = (TextView) itemView.findViewById(R.id.user_icon);
        }

        @Override
        public void onClick(View v) {
            Partition item = partitions.get(getAdapterPosition());
            listener.onDrawerItemClicked(v, getAdapterPosition(), item.getID());
        }
    }
}
