/*
 * Shows one company's dashboard. It loads the company by id from the server, turns each top-level
 * key of the response into a widget through the factory, and lists those widgets in a RecyclerView
 * below a header with logo, address, schedule and client balances. Listener objects built in
 * onCreate send widget clicks to child screens through the wrapper's setFragment, passing the
 * loaded company or its id in a Bundle. Results from those screens come back through
 * onActivityResult. The company field stays null until the response is parsed, and most navigation
 * methods read it, so they depend on that load having finished.
 */
package net.garnetix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.DashboardAdapter;
import net.garnetix.data.model.ClientInfo;
import net.garnetix.dialog.CallDialog;
import net.garnetix.dialog.DeleteDialog;
import net.garnetix.dialog.entry.PreCreateEntryDialog;
import net.garnetix.factory.CompanyWidgetFactory;
import net.garnetix.fragment.dashboard.ExamplesFragment;
import net.garnetix.fragment.discount.DiscountFragment;
import net.garnetix.fragment.review.AddReviewFragment;
import net.garnetix.fragment.review.ReviewsFragment;
import net.garnetix.fragment.service.ServiceDescriptionFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.fragment.worker.WorkersFragment;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.fragment.wrapper.DiscountWrapper;
import net.garnetix.fragment.wrapper.WorkerWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.company.CollectionClickListener;
import net.garnetix.listener.company.ItemClickListener;
import net.garnetix.listener.company.LinkClickListener;
import net.garnetix.listener.company.MoreClickListener;
import net.garnetix.listener.company.ReviewClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.listener.dashboard.ExamplesClickListener;
import net.garnetix.model.Company;
import net.garnetix.model.Currency;
import net.garnetix.model.Review;
import net.garnetix.ui.certificates.template.CertificateTemplateFragment;
import net.garnetix.ui.certificates.templates.CertificateTemplatesFragment;
import net.garnetix.util.CreateDialogUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.FormatUtils;
import net.garnetix.util.StringUtils;
import net.garnetix.view.company.DashboardWidget;
import net.garnetix.view.company.DescriptionWidget;
import net.garnetix.view.company.ReviewsWidget;
import net.garnetix.view.company.ServicesWidget;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Company screen hosted in a wrapper. It is also the click listener for the header's retry, map,
 * call, write and record buttons.
 */
public class CompanyFragmentV2 extends ChildFragment implements View.OnClickListener {
    /**
     * Widgets built from the server response. Items are only appended, in the order the response
     * keys are iterated, and the whole list is then passed to the adapter.
     */
    private final ArrayList<DashboardWidget> widgets = new ArrayList<>();
    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Title taken from the "title" argument and reapplied to the activity on every resume.
     */
    private String name;
    private View fragmentView;
    /**
     * Loaded company, or null before the first successful response. Because the field outlives the
     * view, onViewCreated reuses it instead of fetching again when the view is recreated.
     */
    private Company company;
    /**
     * From the "certificate" argument. When true, the drawer stays enabled even in multi mode.
     */
    private boolean isFromCertificatePayment = false;

    /**
     * Maps a response key to a dashboard widget and hands it the listener list from initCallback.
     */
    private CompanyWidgetFactory factory;
    /**
     * Holds the widget created in the current iteration of the response loop. It is only read
     * inside that loop.
     */
    private DashboardWidget dashboardWidget;
    private DashboardAdapter adapter;
    /**
     * Company id from the "bsID" argument, sent as company_id in the load request.
     */
    private int id;
    /**
     * Review chosen for deletion. It is kept between the confirmation dialog and the DELETE_RESULT
     * branch of onActivityResult, which reads it when sending the removal query.
     */
    private Review deletedReview;

    /**
     * The drawer is disabled only when the wrapper is in multi mode and the screen was not opened
     * from certificate payment. The title is set again here, so returning from a child screen
     * restores the company name.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (((CompanyWrapper) getWrapper()).isMultiMode() && !isFromCertificatePayment) {
            ((GarnetixActivity) getContext()).disableDrawer();
        } else {
            ((GarnetixActivity) getContext()).enableDrawer();
        }
        getContext().setCurrentTitle(name);
    }

    /**
     * Factory, adapter and arguments are set up once per fragment instance, before any view
     * exists, so they survive view recreation. getArguments() must be non-null here. A missing
     * "bsID" reads as 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        factory = new CompanyWidgetFactory(initCallback());
        adapter = new DashboardAdapter();
        id = getArguments().getInt("bsID");
        name = getArguments().getString("title");
        isFromCertificatePayment = getArguments().getBoolean("certificate");
    }

    /**
     * Collects six listeners, each a different DashboardEvent subtype, into the one list the
     * factory receives.
     */
    private ArrayList<DashboardEvent> initCallback() {
        ArrayList<DashboardEvent> callback = new ArrayList<>();
        callback.add(createItemClick());
        callback.add(createMoreClick());
        callback.add(createLinkClick());
        callback.add(createCollectionClickListener());
        callback.add(createExampleClick());
        callback.add(createReviewClick());
        return callback;
    }

    /**
     * Adding a review goes through an auth check. Deleting asks for confirmation first. Tapping a
     * review opens the full list scrolled to that position.
     */
    private ReviewClickListener createReviewClick() {
        return new ReviewClickListener() {
            @Override
            public void addReview() {
                createReview();
            }

            @Override
            public void onDeleteClicked(Review review) {
                deleteReview(review);
            }

            @Override
            public void onItemClicked(int position) {
                startReviews(position);
            }
        };
    }

    /**
     * Opens the tapped link in a web view pushed onto the wrapper.
     */
    private LinkClickListener createLinkClick() {
        return link -> {
            Bundle args = new Bundle();
            args.putString("link", link);
            getWrapper().setFragment(new SimpleWebViewFragment(), args, true);
        };
    }

    /**
     * Reads the company's id and currency, so it works only after the company has loaded.
     */
    private ExamplesClickListener createExampleClick() {
        return () -> {
            Bundle bundle = new Bundle();
            bundle.putInt("bsID", company.getId());
            bundle.putParcelable("currency", company.getCurrency());
            getWrapper().setFragment(new ExamplesFragment(), bundle, true);
        };
    }

    /**
     * Passes the tapped position and the whole image list, so the album viewer can open on the
     * tapped picture.
     */
    private CollectionClickListener createCollectionClickListener() {
        return (clicked, albums) -> {
            Bundle args = new Bundle();
            args.putInt("clicked_pos", clicked);
            args.putParcelableArrayList("images_list", albums);
            getWrapper().setFragment(new AlbumFragment(), args, true);
        };
    }

    /**
     * Dispatches on the widget tag with equals, and tags that match none of the four are ignored.
     * Here clicked is the item id, not a position. For example, tag "WorkersWidget" with clicked 7
     * opens the worker screen with master_id 7.
     */
    private ItemClickListener createItemClick() {
        return (clicked, widgetTag) -> {
            if (widgetTag.equals("DiscountsWidget")) {
                Bundle args = new Bundle();
                args.putInt("discount_id", clicked);
                getWrapper().setFragment(new DiscountFragment(), args, true);
            }

            if (widgetTag.equals("WorkersWidget")) {
                startWorker(clicked);
            }

            if (widgetTag.equals("ServicesWidget")) {
                startServiceInfo(clicked);
            }

            if (widgetTag.equals("CertificatesWidget")) {
                Bundle args = new Bundle();
                args.putParcelable("beauty_shop", company);
                args.putInt("certificate_id", clicked);
                getWrapper().setFragment(new CertificateTemplateFragment(), args, true);
            }
        };
    }

    /**
     * Opens one worker. The screen receives the full company together with the worker id.
     */
    public void startWorker(int clicked) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("beauty_shop", company);
        bundle.putInt("master_id", clicked);
        getWrapper().setFragment(new WorkerWrapper(), bundle, true);
    }

    /**
     * Handles a widget's "more" action by opening the full list for that tag. For reviews, the
     * list starts at position 0.
     */
    private MoreClickListener createMoreClick() {
        return widgetTag -> {
            if (widgetTag.equals("DiscountsWidget")) {
                startDiscounts();
            }

            if (widgetTag.equals("WorkersWidget")) {
                startWorkers();
            }

            if (widgetTag.equals("ServicesWidget")) {
                startServices();
            }

            if (widgetTag.equals("ReviewsWidget")) {
                startReviews(0);
            }

            if (widgetTag.equals("CertificatesWidget")) {
                startCertificates();
            }
        };
    }

    /**
     * Opens the certificate template list with the full company attached.
     */
    private void startCertificates() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("beauty_shop", company);
        getWrapper().setFragment(new CertificateTemplatesFragment(), bundle, true);
    }

    /**
     * ReviewsFragment gets the company id, name, address and origin image along with the position
     * to show first.
     */
    private void startReviews(int clicked) {
        Bundle bundle = new Bundle();
        bundle.putInt("bsID", company.getId());
        bundle.putString("name", company.getName());
        bundle.putInt("position", clicked);
        bundle.putString("name", company.getName());
        bundle.putString("address", company.getAddress());
        bundle.putString("image", company.getOrigin());
        getWrapper().setFragment(new ReviewsFragment(), bundle, true);
    }

    private void startWorkers() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("beauty_shop", company);
        getWrapper().setFragment(new WorkersFragment(), bundle, true);
    }

    /**
     * The services list needs only the company id.
     */
    private void startServices() {
        Bundle bundle = new Bundle();
        bundle.putInt("bsID", company.getId());
        getWrapper().setFragment(new ServicesFragment(), bundle, true);
    }

    /**
     * Opens discounts with drawer_state false, telling the discount wrapper not to show the
     * drawer.
     */
    private void startDiscounts() {
        DiscountWrapper fragment = new DiscountWrapper();
        Bundle bundle = new Bundle();
        bundle.putInt("bsID", company.getId());
        bundle.putBoolean("drawer_state", false);
        getWrapper().setFragment(fragment, bundle, true);
    }

    /**
     * Keeps the inflated view in fragmentView, because the callbacks and response handlers look
     * views up through it later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return fragmentView = inflater.inflate(R.layout.fragment_company,
                container, false);
    }

    /**
     * Wires the widget list and header buttons. Nested scrolling is turned off, so the list
     * scrolls with its parent instead of on its own. The data branch fetches on first creation and
     * only rebuilds the header when a company is already held.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = fragmentView.findViewById(R.id.company_widgets);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        Button recordButton = fragmentView.findViewById(R.id.record_button);
        recordButton.setBackground(GarnetixUtils.createBackground(Garnetix
                .getClr(R.color.record_button), 80, 0));
        fragmentView.findViewById(R.id.map_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.call_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.write_button).setOnClickListener(this);
        recordButton.setOnClickListener(this);
        if (company == null) {
            execute();
        } else {
            setupViews();
        }
    }

    /**
     * Posts the companyData query with the company id. Retry calls this again after an error.
     */
    private void execute() {
        new OkHttpQuery(Queries.companyData(), createCompanyListener(),
                createPost(), fragmentView).execute();
    }

    /**
     * Rebuilds the options menu now that company is set, shows the company layout and fills the
     * header.
     */
    private void setupViews() {
        getContext().supportInvalidateOptionsMenu();
        fragmentView.findViewById(R.id.company_layout).setVisibility(View.VISIBLE);
        setupContentViews();
    }

    /**
     * Form body with a single field. For example, id 42 is sent as company_id=42.
     */
    private RequestBody createPost() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("company_id", String.valueOf(id));
        return params.build();
    }

    /**
     * Parses the company response into the company field, the activity and the widget list, then
     * shows the screen. Errors show the error view, whose retry button calls execute.
     */
    private HttpResponseListener createCompanyListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response)
                    throws JSONException {
                // The response can arrive after the fragment is detached. Without this check,
                // getContext and the view lookups below would fail.
                if (!isAdded()) {
                    return;
                }

                JSON jsonObject = new JSON(response.getJSONObject("data"));
                company = new Company(jsonObject, false);

                if (getContext() instanceof GarnetixActivity) {
                    ((GarnetixActivity) getContext())
                            .setCompany(company);
                }

                // Each key of the data object may become one widget. Keys with null values are
                // skipped, and so are keys the factory returns null for.
                for (String key : jsonObject.keys()) {
                    if (jsonObject.getString(key) == null) {
                        continue;
                    }

                    dashboardWidget = factory.createWidget(key,
                            getContext());

                    if (dashboardWidget == null) {
                        continue;
                    }

                    // A description widget takes its text from the parsed company, not from the
                    // key's value. It is added only when the company has a description.
                    if (dashboardWidget instanceof DescriptionWidget) {
                        ((DescriptionWidget) dashboardWidget)
                                .setDescription(company.getDescription());
                        if (company.getDescription() == null) {
                            continue;
                        }
                        widgets.add(dashboardWidget);
                        continue;
                    }

                    if (dashboardWidget instanceof ServicesWidget) {
                        ((ServicesWidget) dashboardWidget)
                                .setCurrency(company.getCurrency());
                    }

                    if (dashboardWidget instanceof ReviewsWidget) {
                        ((ReviewsWidget) dashboardWidget).setRating(company.getRating());
                    }

                    // A key's value is either a bare array, used as the model directly, or an
                    // object with "total" and "list". For example, {"total":12,"list":[three
                    // items]} gives a count of 12 with three items shown. An object without "list"
                    // leaves the widget out.
                    JSONArray array = jsonObject.getArray(key);
                    if (array == null) {
                        JSON object = jsonObject.getJSONObject(key);
                        int total = object.getInt("total");
                        JSONArray list = object.getArray("list");

                        if (list == null) {
                            continue;
                        }

                        dashboardWidget.setCount(total);
                        dashboardWidget.setModel(list);
                    } else {
                        dashboardWidget.setModel(array);
                    }

                    widgets.add(dashboardWidget);
                }

                // Shows the app, via the activity, once the company data has been processed.
                if (getContext() instanceof GarnetixActivity) {
                    ((GarnetixActivity) getContext()).showApp();
                }

                // When the response has no "reviews" key, a reviews widget is still appended at
                // the end. It gets no model or rating here.
                if (!jsonObject.contains("reviews")) {
                    widgets.add(factory.createWidget("reviews", getContext()));
                }

                // Hands the adapter the complete list only after the loop, so partial results are
                // never shown.
                adapter.setItems(widgets, true);

                setupViews();
            }

            @Override
            public void onError(String msg, int code) {
                // Shows the error view and a toast with the message. The company stays null, so
                // the header is not filled.
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
                Garnetix.showToast(msg);
            }
        };
    }

    /**
     * Builds a rounded selector for the write and call buttons, with a corner radius of 4 scaled
     * by screen density. StateListDrawable matches states in the order they are added, so the
     * pressed entry must come before the empty catch-all set.
     */
    public StateListDrawable createBackground() {
        int color = Garnetix.getClr(R.color.white_30);
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadius(Garnetix.getDensity() * 4);
        pressed.setColor(FormatUtils.alpha(100, color));
        pressed.setColor(color);
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed.mutate());
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(Garnetix.getDensity() * 4);
        gradientDrawable.setColor(FormatUtils.alpha(100, color));
        gradientDrawable.setColor(color);
        drawable.addState(new int[]{}, gradientDrawable.mutate());
        return drawable;
    }

    private void setupContentViews() {
        // Each button gets its own drawable, because one StateListDrawable instance tracks the
        // pressed state of one view.
        fragmentView.findViewById(R.id.write_button).setBackground(createBackground());
        fragmentView.findViewById(R.id.call_button).setBackground(createBackground());
        ImageView logo = fragmentView.findViewById(R.id.logo);
        // The logo is loaded asynchronously from the company's origin URL with the app's logo
        // options.
        ImageLoader.getInstance().displayImage(company.getOrigin(), logo,
                Garnetix.getLogoOptions());
        ((TextView) fragmentView.findViewById(R.id.worker_address))
                .setText(company.getAddress());
        ((TextView) fragmentView.findViewById(R.id.schedule))
                .setText(company.isWorker() ? Garnetix
                        .getStr(R.string.individual_worker) : company.getSchedule());

        // Client balances come last because setupClientInfo hides the block when the company has
        // no client info.
        setupClientInfo();
    }

    /**
     * Each filled field shows a value line above a label line, with only the value styled. For
     * example, a bonus of "150" becomes "150", a newline, then the my-bonuses label, with the
     * first three characters styled.
     */
    private void setupClientInfo() {
        ClientInfo clientInfo = company.getClientInfo();
        if (clientInfo != null) {
            TextView tvBonus = fragmentView.findViewById(R.id.tv_bonus);
            TextView tvBalance = fragmentView.findViewById(R.id.tv_balance);
            TextView tvCashback = fragmentView.findViewById(R.id.tv_cashback);

            String bonus = StringUtils.getDecimalFormat(clientInfo.getBonus().getBalance());
            String balance = StringUtils.getDecimalFormat(clientInfo.getBalance());
            // Cashback reads as the "before" string, a space, then the percent. For example, a
            // cashback of 5 gives "<before> 5%", where %% prints a literal percent sign.
            String cashback = String.format("%s %s%%", getString(R.string.before), clientInfo.getBonus().getCashback());

            if (!TextUtils.isEmpty(bonus)) {
                tvBonus.setText(getSpannableString(bonus + '\n' + getString(R.string.company_my_bonuses), bonus.length()));
            }

            if (!TextUtils.isEmpty(balance)) {
                tvBalance.setText(getSpannableString(balance + '\n' + getString(R.string.company_my_balance), balance.length()));
            }

            if (!TextUtils.isEmpty(cashback)) {
                tvCashback.setText(getSpannableString(cashback + '\n' + getString(R.string.company_my_cashback), cashback.length()));
            }
        } else {
            fragmentView.findViewById(R.id.rl_client_info).setVisibility(View.GONE);
        }
    }

    /**
     * Applies bold, 1.2 times size and black color to characters 0 up to length. Text after that
     * keeps the TextView's own style.
     */
    private SpannableString getSpannableString(String text, int length) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, length, 0);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, length, 0);

        return spannableString;
    }

    /**
     * Each click matches at most one id, so the separate if checks act as a switch.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry_button) {
            execute();
        }

        if (v.getId() == R.id.call_button) {
            showPhones(v);
        }

        if (v.getId() == R.id.write_button) {
            startChat();
        }

        if (v.getId() == R.id.map_button) {
            startMap();
        }

        if (v.getId() == R.id.record_button) {
            startRecord();
        }
    }

    /**
     * Results from child screens arrive here by request code. For the review codes, data must be
     * non-null and carry a "review" extra. The company rating is updated before the adapter, so
     * widgets redrawn from the result see the new rating.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AddReviewFragment.ADD_REVIEW_CODE) {
            Review review = data.getParcelableExtra("review");
            company.addRating(review.getRating());
            adapter.performActivityResult(requestCode, data);
        }

        if (requestCode == ReviewsFragment.DELETE_REVIEW) {
            Review review = data.getParcelableExtra("review");
            company.removeRating(review.getRating());
            adapter.performActivityResult(requestCode, data);
        }

        if (requestCode == GarnetixActivity.SERVICES_OR_WORKER) {
            startEntryByServicesOrWorker(data);
        }

        if (requestCode == ServicesFragment.SERVICES_CODE) {
            startEntryActivity(data);
        }

        if (requestCode == ServicesFragment.SERVICE_INFO) {
            startServiceInfo(data);
        }

        // deletedReview was set by deleteReview before the confirmation dialog opened. The query
        // shows the removing-review progress text while it runs.
        if (requestCode == DeleteDialog.DELETE_RESULT) {
            new OkHttpQuery(Queries.removeReview(deletedReview.getId()), getContext(),
                    createDeleteReviewResponse(), null,
                    getString(R.string.removing_review)).execute();
        }
    }

    /**
     * On success, sends a DELETE_REVIEW result with the review and bsID into the host activity's
     * onActivityResult. This reuses the path that deletions made from the reviews list follow.
     * Errors toast only when a message exists.
     */
    private HttpResponseListener createDeleteReviewResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                Intent intent = new Intent();
                intent.putExtra("review", deletedReview);
                intent.putExtra("bsID", getArguments().getInt("bsID"));
                getContext().onActivityResult(ReviewsFragment.DELETE_REVIEW, Activity.RESULT_OK, intent);
            }

            @Override
            public void onError(String msg, int code) {
                if (msg != null) {
                    Garnetix.showToast(msg);
                }
            }
        };
    }

    /**
     * Variant for a service chosen in another screen. The currency comes from the result, and the
     * service id defaults to 0 when missing.
     */
    private void startServiceInfo(Intent data) {
        Currency currency = data.getParcelableExtra("currency");
        int service_id = data.getIntExtra("service_id", 0);
        ServiceDescriptionFragment fragment = new ServiceDescriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("service_id", service_id);
        bundle.putInt("bsID", company.getId());
        bundle.putBoolean("is_worker", company.isWorker());
        bundle.putParcelable("currency", currency);
        getWrapper().setFragment(fragment, bundle, true);
    }

    /**
     * Variant for a tap on the services widget. It uses the loaded company's currency.
     */
    private void startServiceInfo(int clicked) {
        ServiceDescriptionFragment fragment = new ServiceDescriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("service_id", clicked);
        bundle.putInt("bsID", company.getId());
        bundle.putBoolean("is_worker", company.isWorker());
        bundle.putParcelable("currency", company.getCurrency());
        getWrapper().setFragment(fragment, bundle, true);
    }

    /**
     * Reuses the incoming intent as the entry launch. It adds the company and starts it with the
     * same request code, 2002, as the other entry launches.
     */
    private void startEntryByServicesOrWorker(Intent data) {
        data.putExtra("beauty_shop", company);
        getActivity().startActivityForResult(data, 2002);
    }

    /**
     * The master id starts as the company's own worker id when the company is a single worker, and
     * a non-zero master_id from the result overrides it. For example, worker id 5 with result 9
     * gives 9, and with result 0 gives 5. A missing discount_id is sent as 0.
     */
    private void startEntryActivity(Intent data) {
        Intent intent = new Intent(getActivity(), EntryActivity.class);
        intent.putExtra("beauty_shop", company);
        if (company.isWorker()) {
            intent.putExtra("master_id", company.getWorkerID());
        }
        intent.putExtra("discount_id", data.getIntExtra("discount_id", 0));
        int master_id = data.getIntExtra("master_id", 0);
        if (master_id != 0) {
            intent.putExtra("master_id", master_id);
        }
        intent.putParcelableArrayListExtra("services", data.getParcelableArrayListExtra("services"));
        getActivity().startActivityForResult(intent, 2002);
    }

    /**
     * Auth is checked before the null check, so an unauthenticated tap still goes through
     * checkAuth even before loading. A worker company opens the entry screen directly, and other
     * companies get a pre-entry dialog first.
     */
    private void startRecord() {
        if (!GarnetixUtils.checkAuth(getChildFragmentManager())) {
            return;
        }

        if (company == null) {
            return;
        }

        if (company.isWorker()) {
            Intent intent = new Intent(getContext(), EntryActivity.class);
            intent.putExtra("beauty_shop", company);
            intent.putExtra("master_id", company.getWorkerID());
            getContext().startActivityForResult(intent, 2002);
        } else {
            DialogFragment dialogFragment = new PreCreateEntryDialog();
            dialogFragment.show(getChildFragmentManager(), "PreCreateEntryDialog");
        }
    }

    /**
     * One menu item per company phone, titled with its display format.
     */
    private void showPhones(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        for (String aPhone : company.getPhone()) {
            popupMenu.getMenu().add(FormatUtils.getUIPhone(aPhone));
        }
        popupMenu.setOnMenuItemClickListener(createPopupClick());
        popupMenu.show();
    }

    /**
     * The tapped item's title, in display format, is the number handed to CallDialog. Returning
     * true marks the click as handled.
     */
    protected PopupMenu.OnMenuItemClickListener createPopupClick() {
        return item -> {
            String phone = item.getTitle().toString();
            CallDialog callDialog = new CallDialog();
            callDialog.setPhone(phone);
            callDialog.show(getActivity().getSupportFragmentManager(),
                    "CallDialog");
            return true;
        };
    }

    /**
     * Opens the map through the activity's setFragment rather than the wrapper, passing the
     * company's marker and name.
     */
    public void startMap() {
        Bundle args = new Bundle();
        args.putParcelable("mapViewSaveState", company.getMarker());
        args.putString("name", company.getName());

        getContext().setFragment(new MapFragment(), args, true);
    }

    /**
     * Requires auth, then lets CreateDialogUtil build a dialog for the company. The chat opens
     * without a transition. The context check covers a callback that fires after the fragment has
     * detached.
     */
    private void startChat() {
        if (!GarnetixUtils.checkAuth(getChildFragmentManager())) {
            return;
        }

        CreateDialogUtil dialogUtil = new CreateDialogUtil(company);
        dialogUtil.createDialog();
        dialogUtil.setDialogListener(args -> {
            if (getContext() == null) {
                return;
            }
            getWrapper().setFragmentWithoutTransition(new ChatWrapper(), args,
                    true);
        });
    }

    /**
     * Remembers the review and asks for confirmation. A confirmed dialog is handled in
     * onActivityResult under DeleteDialog.DELETE_RESULT, which sends the removal query.
     */
    private void deleteReview(Review review) {
        deletedReview = review;
        DeleteDialog dialog = new DeleteDialog();
        dialog.setHeader(Garnetix.getStr(R.string.attention));
        dialog.setMessage(Garnetix.getStr(R.string.hint_delete_review));
        dialog.show(getChildFragmentManager(), "DeleteDialog");
    }

    /**
     * Requires auth. The add-review screen gets the company id from the arguments, so it does not
     * depend on the company having loaded.
     */
    private void createReview() {
        if (!GarnetixUtils.checkAuth(getChildFragmentManager())) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("bsID", getArguments().getInt("bsID"));
        getWrapper().setFragment(new AddReviewFragment(), bundle, true);
    }

    /**
     * Disposes the composite disposable when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disposable.dispose();
    }
}
