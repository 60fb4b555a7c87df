/*
 * Shows the details of one Entry passed in the "entry" argument: the company logo over a blurred
 * copy of it, the company name and address, the date, the worker, the services with their total
 * cost, the comment and the remind label. onActivityCreated reads the argument and then fills the
 * views in a fixed order, so entry must be set before any setup method or click handler runs.
 * Button clicks open a phone menu, a chat, the company page or the map, or start EntryActivity to
 * move or repeat the entry. onActivityResult turns returned request codes into a delete notice or
 * a back-stack pop.
 */
package net.garnetix.fragment.entry;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.StickyServicesAdapter;
import net.garnetix.dialog.CallDialog;
import net.garnetix.dialog.CancelEntryDialog;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.MapFragment;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.listener.AnimateFirstDisplayListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Company;
import net.garnetix.model.Currency;
import net.garnetix.model.Entry;
import net.garnetix.util.BlurExecutor;
import net.garnetix.util.CreateDialogUtil;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.FormatUtils;

public class EntryFragment extends ChildFragment implements View.OnClickListener {
    /**
     * Read from the arguments in onActivityCreated; every setup method and handler below
     * dereferences it.
     */
    private Entry entry;
    private View fragmentView;
    /**
     * Created in onCreateView but filled only in setupContentViews, once entry is known.
     */
    private StickyServicesAdapter adapter;

    @Override
    public void onResume() {
        // Runs on each resume, so the title and the disabled drawer are set again every time the
        // fragment returns to the foreground.
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.entry_summary));
        getContext().disableDrawer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_entry, container, false);
        adapter = new StickyServicesAdapter(createItemClickListener());
        adapter.setInfoVisible(false);
        return fragmentView;
    }

    /**
     * Row taps in the service list go to an empty listener, so they do nothing on this screen.
     */
    private SimpleItemClickListener createItemClickListener() {
        return (view, position) -> {
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must come first, because every setup call below reads entry.
        entry = getArguments().getParcelable("entry");
        setupBeautyShopArea();
        setupButton();
        setupNoteField();
        setupContentViews();
    }

    private void setupBeautyShopArea() {
        ImageView beautyShopLogo = fragmentView.findViewById(R.id.logo);
        // The company origin is both the logo source here and the input of the blurred background
        // below.
        ImageLoader.getInstance().displayImage(entry.getCompany().getOrigin(), beautyShopLogo, Garnetix.getLogoOptions());

        getTextView(R.id.beauty_shop_name).setText(entry.getCompany().getName());
        getTextView(R.id.beauty_shop_address).setText(entry.getCompany().getAddress());

        ImageView logoBackground = fragmentView.findViewById(R.id.logo_background);
        // A fresh BlurExecutor is made for each call, bound to the background view and given the
        // same origin as the logo.
        BlurExecutor blurExecutor = new BlurExecutor(logoBackground);
        blurExecutor.execute(entry.getCompany().getOrigin());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the state gathered so far into a new Bundle and nests it under mapViewSaveState
        // before the superclass adds its own state.
        Bundle bundle = new Bundle(outState);
        outState.putBundle("mapViewSaveState", bundle);

        super.onSaveInstanceState(outState);
    }

    private void setupButton() {
        // FutureEntries passes past as true and PastEntries passes false. Move and cancel
        // therefore both show for entries opened from the future list and are both hidden
        // otherwise.
        boolean past = getArguments().getBoolean("past");
        fragmentView.findViewById(R.id.move_button).setVisibility(past ? View.VISIBLE : View.GONE);
        fragmentView.findViewById(R.id.cancel_button).setVisibility(!past ? View.GONE : View.VISIBLE);

        fragmentView.findViewById(R.id.map_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.write_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.call_button).setOnClickListener(this);

        // Tapping the blurred logo background opens the company page.
        fragmentView.findViewById(R.id.logo_background).setOnClickListener(this);
        fragmentView.findViewById(R.id.move_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.cancel_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.map_button).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is tested. DELETE_CODE sends the delete notice, and 1220, the code
        // startMoveEntry uses, pops this screen.
        if (requestCode == DELETE_CODE)
            delete();
        if (requestCode == 1220)
            popBackStack();
    }

    @Override
    public void onClick(View v) {
        // Each id matches at most one branch, so one click runs one action.
        if (v.getId() == R.id.move_button) move();
        if (v.getId() == R.id.retry_button) repeat();
        if (v.getId() == R.id.cancel_button) showCancelDialog();
        if (v.getId() == R.id.logo_background) openBeautyShop();
        if (v.getId() == R.id.map_button) startMap();
        if (v.getId() == R.id.write_button) startChat();
        if (v.getId() == R.id.call_button) showPhones(v);
    }

    private void showPhones(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        // Menu titles are the formatted phones, and createPopupClick passes the title on, so
        // CallDialog receives the formatted form rather than the raw value.
        for (String phone : entry.getCompany().getPhone())
            popupMenu.getMenu().add(FormatUtils.getUIPhone(phone));
        popupMenu.setOnMenuItemClickListener(createPopupClick());
        popupMenu.show();
    }

    protected PopupMenu.OnMenuItemClickListener createPopupClick() {
        return item -> {
            phoneClick(item.getTitle().toString());
            // Returning true marks the click as handled.
            return true;
        };
    }

    private void phoneClick(String phone) {
        CallDialog callDialog = new CallDialog();
        callDialog.setPhone(phone);
        callDialog.show(getActivity().getSupportFragmentManager(), "CallDialog");
    }

    private void setupContentViews() {
        // DateUtil builds one label from the begin and end times.
        String date = DateUtil.formatDateForEntry(entry.getTimeBegin(), entry.getTimeEnd());
        ((TextView) fragmentView.findViewById(R.id.entry_date)).setText(date);

        ((TextView) fragmentView.findViewById(R.id.worker_category)).setText("");

        RecyclerView recyclerView = fragmentView.findViewById(R.id.services);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the currency before the services and is attached to the list only after
        // both are set.
        adapter.setCurrency(entry.getCurrency());
        adapter.setAll(entry.getServices());
        recyclerView.setAdapter(adapter);

        getTextView(R.id.service_cost).setText(generateCost());
        getTextView(R.id.worker_name).setText(entry.getMasterName());

        // The cancel label is only made visible here and is never hidden.
        if (entry.isDeleted())
            getTextView(R.id.cancel_text).setVisibility(View.VISIBLE);
        fragmentView.findViewById(R.id.choose_reminder).setVisibility(View.GONE);
        getTextView(R.id.worker_category).setText(entry.getCategory());
        // getRemind is divided by 60 with integer division before the label lookup; for example,
        // 150 gives 2.
        getTextView(R.id.notification_text).setText(GarnetixUtils.getRemindLabelByValue(entry.getRemind() / 60));

        ImageView workerIcon = fragmentView.findViewById(R.id.worker_icon);
        ImageLoader.getInstance().displayImage(entry.getWorkerImage(), workerIcon, Garnetix.getRoundOptions(), new AnimateFirstDisplayListener());
        // When the company itself is a worker, the separate worker area is hidden.
        if (entry.getCompany().isWorker())
            fragmentView.findViewById(R.id.worker_area).setVisibility(View.GONE);
    }

    /**
     * Sums the cost of every service and appends the currency abbreviation, with the from_ot
     * string in front if any service is floating. For costs 500 and 700 with one floating item,
     * the result is that prefix, then 1200, then the abbreviation. With no services it is 0 and
     * the abbreviation.
     */
    private String generateCost() {
        Currency currency = entry.getCurrency();
        ArrayList<CategoryService> services = entry.getServices();
        boolean isFloating = false;
        int totalCost = 0;
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).isFloating())
                isFloating = true;
            totalCost += services.get(i).getCost();
        }

        String abbr = currency.getAbbr();
        return isFloating ? Garnetix.getStr(R.string.from_ot) + " " + totalCost + " " + abbr : totalCost + " " + abbr;
    }

    private void setupNoteField() {
        // Only a null comment keeps the block hidden; an empty string still shows it, with no
        // text.
        if (entry.getComment() != null) {
            fragmentView.findViewById(R.id.comment).setVisibility(View.VISIBLE);
            getTextView(R.id.comment_text).setText(entry.getComment());
        }
    }

    /**
     * Casts without checking, so the id must belong to a TextView in fragment_entry.
     */
    private TextView getTextView(int id) {
        return (TextView) fragmentView.findViewById(id);
    }

    /**
     * This narrows getContext() to GarnetixActivity. It returns null while the fragment is detached.
     */
    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }

    public void showCancelDialog() {
        // Shown on the child fragment manager, so the dialog belongs to this fragment rather than
        // to the activity.
        CancelEntryDialog dialog = new CancelEntryDialog();
        dialog.setHeader(getString(R.string.attention));
        dialog.setMessage(getString(R.string.cancel_entry_message, entry.getCompany().getName(), DateUtil.createUiDate(entry.getTimeBegin())));
        dialog.show(getChildFragmentManager(), "CancelEntryDialog");
    }

    /**
     * Uses its parameter, not the field; repeat passes the field. Request code 2002 is the one
     * FutureEntries answers with a reload.
     */
    public void startRetryEntry(Entry entry) {
        int workerID = entry.getWorkerID();
        Intent intent = new Intent(getContext(), EntryActivity.class);
        intent.putExtra("master_id", workerID);
        intent.putParcelableArrayListExtra("services", entry.getServices());
        intent.putExtra("create_mode", EntryActivity.RETRY_MODE);
        intent.putExtra("beauty_shop", entry.getCompany());
        // Started from the activity, so the result reaches the activity first.
        getActivity().startActivityForResult(intent, 2002);
    }

    public void startMoveEntry(Entry entry) {
        Intent intent = new Intent(getContext(), EntryActivity.class);
        // Unlike a retry, the move sends the entry's id as entry_id and puts MOVE_MODE under both
        // mode and create_mode.
        intent.putExtra("entry_id", entry.getId());
        intent.putExtra("master_id", entry.getWorkerID());
        intent.putExtra("mode", EntryActivity.MOVE_MODE);
        intent.putExtra("services", entry.getServices());
        intent.putExtra("beauty_shop", entry.getCompany());
        intent.putExtra("create_mode", EntryActivity.MOVE_MODE);
        // Code 1220 is handled here by popping the back stack and in FutureEntries by replacing
        // the moved entry.
        getActivity().startActivityForResult(intent, 1220);
    }

    public void delete() {
        // The id travels in an Intent to EntriesFragment through the wrapper, tagged
        // MANUALLY_DELETE with result code -1.
        Intent intent = new Intent();
        intent.putExtra("entry_id", entry.getId());
        getWrapper().sendResultToTarget(EntriesFragment.class, EntriesFragment.MANUALLY_DELETE, -1, intent);
    }

    public void repeat() {
        startRetryEntry(entry);
    }

    public void move() {
        startMoveEntry(entry);
    }

    private void startChat() {
        CreateDialogUtil dialogUtil = new CreateDialogUtil(entry.getCompany());
        // The listener is set after createDialog. The callback checks getContext because the
        // fragment may be detached by the time it fires.
        dialogUtil.createDialog();

        dialogUtil.setDialogListener(bundle -> {
            if (getContext() == null)
                return;
            getContext().setFragmentWithoutTransition(new ChatWrapper(), bundle, true);
        });
    }

    private void openBeautyShop() {
        // The company page opens with the company name as its title and the company id under bsID.
        Bundle bundle = new Bundle();
        Company company = entry.getCompany();

        bundle.putString("title", company.getName());
        bundle.putInt("bsID", company.getId());

        getContext().setFragmentWithoutTransition(new CompanyWrapper(), bundle, true);
    }

    public void startMap() {
        Bundle bundle = new Bundle();
        // The company marker is passed under mapViewSaveState, the same key that
        // onSaveInstanceState writes.
        bundle.putParcelable("mapViewSaveState", entry.getCompany().getMarker());
        bundle.putString("name", entry.getCompany().getName());

        // Unlike chat and the company page, the map uses setFragment, not
        // setFragmentWithoutTransition.
        getContext().setFragment(new MapFragment(), bundle, true);
    }

    /**
     * Request code for a confirmed delete; FutureEntries compares against the same value.
     */
    public static final int DELETE_CODE = 333;
}
