/*
 * Shows one discount: its id comes from the arguments, its details from a single HTTP query, and
 * the answer fills a Discount model, an image gallery and a description that setupViews puts on
 * screen. The model and gallery are fields, so when the view is rebuilt the stored discount is
 * shown again without a new query. Buttons open the company's services, the company itself, the
 * full description, or a booking that needs sign-in. Results carrying the services screen's
 * request codes arrive in onActivityResult and lead to booking or to a service's description. The
 * toolbar menu shares the discount link.
 */
package net.garnetix.fragment.discount;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.IndicatorAdapter;
import net.garnetix.adapter.discount.DiscountImagesAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.TextFragment;
import net.garnetix.fragment.service.ServiceDescriptionFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Currency;
import net.garnetix.model.Discount;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountFragment extends ChildFragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener {

    //views
    private View fragmentView;

    //data
    private int discountId;
    //model
    private Discount discount;

    //adapters
    private DiscountImagesAdapter adapter;
    /**
     * Draws the dots under the image pager; its size follows the gallery and its selected position
     * follows the pager.
     */
    private IndicatorAdapter indicatorAdapter;

    //data
    private final ArrayList<String> gallery = new ArrayList<>();
    /**
     * Text from the answer's "description" field, shown on screen and passed on to TextFragment.
     */
    private String description;

    @Override
    public void onResume() {
        super.onResume();
        // The drawer is disabled only when hosted by GarnetixActivity; the title is set in either
        // case.
        if (getContext() instanceof GarnetixActivity)
            ((GarnetixActivity)getContext()).disableDrawer();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.discount));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_discount, container, false);
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The toolbar's item clicks are routed to onMenuItemClick before the menu is inflated into
        // it.
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.discount_menu, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Adapters are made once per fragment instance and attached to new views in setupWidgets.
        adapter = new DiscountImagesAdapter();
        indicatorAdapter = new IndicatorAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The id is read here and used by the query and by booking.
        discountId = getArguments().getInt("discount_id");
        Button button = fragmentView.findViewById(R.id.record_button);
        button.setBackground(GarnetixUtils.createBackground(Garnetix.getClr(R.color.theme_accent_2), 80, 0));
        button.setOnClickListener(this);
        fragmentView.findViewById(R.id.company_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.services_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.description_button).setOnClickListener(this);
        // Inside a company's own screen the button leading to that company is hidden.
        if (getWrapper() instanceof CompanyWrapper)
            fragmentView.findViewById(R.id.company_button).setVisibility(View.GONE);
        setupWidgets();
        // discount stays null until the answer arrives; a discount kept from an earlier view is
        // shown at once.
        if (discount == null)
            queryDiscountInfo();
        else
            setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The booking path needs sign-in, and a failed check drops the result; the result code is
        // not checked on either path.
        if (requestCode == ServicesFragment.SERVICES_CODE) {
            if (!GarnetixUtils.checkAuth(getChildFragmentManager()))
                return;
            startEntryActivity(data);
        }
        if (requestCode == ServicesFragment.SERVICE_INFO) {
            startServiceInfo(data);
        }
    }

    private void startServiceInfo(Intent data){
        // serviceID falls back to 0 when the extra is missing; the company id and worker flag come
        // from the loaded discount.
        Currency currency = data.getParcelableExtra("currency");
        int serviceID = data.getIntExtra("service_id", 0);
        ServiceDescriptionFragment fragment = new ServiceDescriptionFragment();
        Bundle args = new Bundle();
        args.putInt("service_id", serviceID);
        args.putInt("bsID", discount.getCompany().getId());
        args.putBoolean("is_worker", discount.getCompany().isWorker());
        args.putParcelable("currency", currency);
        getWrapper().setFragment(fragment, args, true);
    }

    private void startEntryActivity(Intent data){
        Currency currency = data.getParcelableExtra("currency");
        // The currency chosen on the services screen is written into the company before it goes to
        // EntryActivity.
        discount.getCompany().setCurrency(currency);
        Intent intent = new Intent(getActivity(), EntryActivity.class);
        intent.putExtra("discount_id", discountId);
        intent.putExtra("beauty_shop", discount.getCompany());
        // For a worker company the master id starts as its worker id; a non-zero "master_id" from
        // the result then replaces it. Example: worker id 7 with result master 12 sends 12, a
        // result of 0 keeps 7.
        if (discount.getCompany().isWorker())
            intent.putExtra("master_id", discount.getCompany().getWorkerID());
        int masterID = data.getIntExtra("master_id", 0);
        if (masterID != 0){
            intent.putExtra("master_id", masterID);
        }
        // The chosen services are passed on, and the activity starts booking with request code
        // 2002.
        intent.putParcelableArrayListExtra("services", data.getParcelableArrayListExtra("services"));
        getActivity().startActivityForResult(intent, 2002);
    }

    private void setupWidgets(){
        ViewPager pager = fragmentView.findViewById(R.id.discount_pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                // Keeps the dot indicator in step with the visible image.
                indicatorAdapter.setSelectedPosition(position);
            }
        });
        pager.setAdapter(adapter);
        RecyclerView recyclerView = fragmentView.findViewById(R.id.pager_dots);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(indicatorAdapter);
    }

    private void setupViews(){
        fragmentView.findViewById(R.id.discount_layout).setVisibility(View.VISIBLE);
        ((TextView)fragmentView.findViewById(R.id.name)).setText(discount.getName());
        // gallery already holds the discount icon first, so the pager shows it as the first image.
        adapter.setImages(gallery);
        // Dots appear only for more than one image; a discount with just its icon shows none.
        fragmentView.findViewById(R.id.pager_dots).setVisibility(gallery.size() > 1 ? View.VISIBLE : View.GONE);
        indicatorAdapter.setSize(gallery.size());
        ((TextView)fragmentView.findViewById(R.id.description)).setText(description);
        TextView discountValue = fragmentView.findViewById(R.id.discount_value);
        discountValue.setText(discount.getDiscountValue());
        // The background drawable resource is chosen by the Discount model.
        discountValue.setBackground(Garnetix.getImage(discount.getBackgroundRes()));
        setupDiscountDetails();
        setupCompany();
    }

    private void setupDiscountDetails(){
        ((TextView)fragmentView.findViewById(R.id.end_date)).setText(Html.fromHtml(Garnetix.getStr(R.string.discount_date, discount.getEndDate())));
        ((TextView)fragmentView.findViewById(R.id.records_count)).setText(Html.fromHtml(Garnetix.getStr(R.string.discount_entry, discount.getEntryCount())));
        ((TextView)fragmentView.findViewById(R.id.view_count)).setText(discount.getViewedCount());
    }

    private void setupCompany(){
        // The company icon is loaded asynchronously with rounded display options.
        ImageLoader.getInstance().displayImage(discount.getCompanyIcon(), ((ImageView)fragmentView.findViewById(R.id.company_icon)), Garnetix.getRoundOptions());
        ((TextView)fragmentView.findViewById(R.id.company_name)).setText(discount.getCompanyName());
        ((TextView)fragmentView.findViewById(R.id.company_address)).setText(discount.getAddress());
    }

    @Override
    public void onClick(View view) {
        // Each id is checked separately; a click matches at most one.
        if (view.getId() == R.id.services_button){
            startServices();
        }
        if (view.getId() == R.id.company_button) {
            startCompany();
        }
        if (view.getId() == R.id.record_button) {
            startRecord();
        }
        if (view.getId() == R.id.description_button){
            startDescription();
        }
    }

    private void startServices() {
        Bundle args = new Bundle();
        // The company's services are listed with this discount's id attached.
        args.putInt("bsID", discount.getCompanyId());
        args.putInt("discount_id", discount.getId());
        getWrapper().setFragment(new ServicesFragment(), args, true);
    }

    private void startCompany(){
        Bundle args = new Bundle();
        args.putString("title", discount.getCompanyName());
        args.putInt("bsID", discount.getCompanyId());
        getWrapper().setFragment(new CompanyWrapper(), args, true);
    }

    private void startDescription(){
        Bundle args = new Bundle();
        args.putString("text", description);
        getWrapper().setFragment(new TextFragment(), args, true);
    }

    private void startRecord(){
        // Booking needs sign-in; without it nothing starts.
        if (!GarnetixUtils.checkAuth(getChildFragmentManager()))
            return;
        Intent intent = new Intent(getContext(), EntryActivity.class);
        intent.putExtra("beauty_shop", discount.getCompany());
        intent.putExtra("discount_id", discount.getId());
        // A worker company books straight with its worker; any other opens EntryActivity in
        // FROM_SERVICE mode. Both use request code 2002.
        if (discount.getCompany().isWorker()){
            intent.putExtra("master_id", discount.getCompany().getWorkerID());
        }else{
            intent.putExtra("create_mode", EntryActivity.FROM_SERVICE);
        }
        getContext().startActivityForResult(intent, 2002);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Until the discount has come there is no link to share.
        if (discount == null)
            return false;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, discount.getLink());
        sendIntent.setType("text/plain");
        // A chooser lets the user pick the app that receives the plain-text link.
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
        // false is returned after sharing as well as when no discount is loaded.
        return false;
    }

    private void queryDiscountInfo(){
        new OkHttpQuery(Queries.discountInfo(discountId), createDiscountInfoListener(), fragmentView).execute();
    }

    private HttpResponseListener createDiscountInfoListener(){
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jAnswer) throws JSONException {
                // Everything is read from the "data" object of the answer.
                JSON answer = new JSON(jAnswer.getJSONObject("data"));

                discount = new Discount(answer);

                JSONArray jGallery = answer.getArray("gallery");

                // Gallery URLs are appended in answer order.
                for (int i = 0; i < jGallery.size(); i++){
                    gallery.add(jGallery.getString(i));
                }

                description = answer.getString("description");

                // Inserted at position 0 after the loop, so the icon comes before all gallery
                // images: ["a","b"] becomes [icon,"a","b"], three pages with dots shown.
                gallery.add(0, discount.getIcon());

                // Views are filled only after the model, gallery and description are all set.
                setupViews();
            }

            @Override
            public void onError(String answer, int code) {
                // The server's error text is shown as a toast; the code is not used.
                Garnetix.showToast(answer);
            }
        };
    }

}
