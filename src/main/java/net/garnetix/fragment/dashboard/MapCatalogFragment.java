/*
 * Shows companies from the fragment arguments both as a horizontal pager of cards and as markers
 * on a Google map, and keeps the two in step. Turning a page or tapping a marker goes through
 * changePosition, which finds the company index by matching marker positions, restores the old
 * marker's icon and highlights the new one; selectedPos and clickedMapItem hold that shared
 * selection. Markers exist only after onMapReady, so a page chosen earlier is only stored and is
 * applied there. Card buttons open the company, a route in a navigation app, or a popup menu whose
 * actions need the user to be signed in.
 */
package net.garnetix.fragment.dashboard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.CompanyPagerAdapter;
import net.garnetix.dialog.entry.PreCreateEntryDialog;
import net.garnetix.fragment.LocationFragment;
import net.garnetix.fragment.review.AddReviewFragment;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Company;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.CreateDialogUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.PermissionUtils;

public class MapCatalogFragment extends LocationFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener {

    //views
    private View fragmentView;
    protected MapView mapView;
    protected GoogleMap map;
    /**
     * Zoom level for every camera move to a company; the find-me button moves the camera without
     * changing zoom.
     */
    protected float zoom = 14;
    private ViewPager pager;

    //data
    private ArrayList<Company> companies = new ArrayList<>();
    /**
     * Index into companies of the highlighted company; it starts at 0, so the first company is
     * centred when the map opens unless a page was chosen earlier.
     */
    private int selectedPos;
    /**
     * Marker currently drawn with the active icon; null until the first selection.
     */
    private Marker clickedMapItem;
    /**
     * Marker for the user's own position, added in onMapReady only when there is at least one
     * company, and moved by onLocationChange.
     */
    private Marker meMarker;

    //adapters
    private CompanyPagerAdapter adapter;
    /**
     * Map markers in the same order as companies, so an index found in companies also picks the
     * matching marker here; filled by writeToMap.
     */
    private final ArrayList<Marker> markers = new ArrayList<>();

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        // The map view is resumed before super, and the side drawer is disabled while this screen
        // is shown.
        mapView.onResume();
        ((GarnetixActivity)getContext()).disableDrawer();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created once per fragment instance, before any view exists; the companies are handed to
        // it later in setupPager.
        adapter = new CompanyPagerAdapter(createItemClick());
    }


    private SimpleItemClickListener createItemClick(){
        // One listener serves every card: the clicked view's id picks the action and position
        // picks the company in companies.
        return (v, position) -> {
            if (v.getId() == R.id.popup){
                popupClick(v, position);
            }else if (v.getId() == R.id.route_button){
                startRoute(companies.get(position));
            }else {
                Company company = companies.get(position);
                Bundle args = new Bundle();
                args.putString("title", company.getName());
                args.putInt("bsID", company.getId());
                // Opens the company screen with the company name as title and its id under "bsID",
                // without a transition animation.
                getWrapper().setFragmentWithoutTransition(new CompanyWrapper(), args, true);
            }
        };
    }

    private void popupClick(View v, int position){
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.catalog_item_menu, popupMenu.getMenu());
        // The listener is built for this company now, so the menu acts on the card that was
        // tapped.
        popupMenu.setOnMenuItemClickListener(createPopupClick(companies.get(position)));
        popupMenu.show();
    }

    private void startRoute(Company company){
        // A geo URI with a 0,0 centre and a query of the form "lat,lng (name)" asks a map app for
        // a labelled point at the company's marker, for example "geo:0,0?q=55.75,37.61 (Name)".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + company.getMarker().getPosition().latitude
                + "," +company.getMarker().getPosition().longitude+ " (" + company.getName() + ")"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            Garnetix.showToast("Не установлено ни одного приложения для навигации");
        }
    }

    protected PopupMenu.OnMenuItemClickListener createPopupClick(Company company){
        return item -> {
            // Without auth the click is reported as not handled and no action runs.
            if (!GarnetixUtils.checkAuth(getChildFragmentManager()))
                return false;

            // The three item ids are checked independently; true is returned whenever auth passed,
            // even for an id that matches none of them.
            if (item.getItemId() == R.id.entry){
                startEntry(company);
            }

            if (item.getItemId() == R.id.add_review){
                startAddReview(company);
            }

            if (item.getItemId() == R.id.write){
                startChat(company);
            }
            return true;
        };
    }

    private void startEntry(Company company){
        // A worker company goes straight to EntryActivity with its worker id as master and request
        // code 2002; any other company first gets a dialog that receives it as a parcelable.
        if (company.isWorker()){
            Intent intent = new Intent(getContext(), EntryActivity.class);
            intent.putExtra("beauty_shop", company);
            intent.putExtra("master_id", company.getWorkerID());
            getContext().startActivityForResult(intent, 2002);
            return;
        }
        PreCreateEntryDialog createEntry = new PreCreateEntryDialog();
        Bundle args = new Bundle();
        args.putParcelable("beauty_shop", company);
        createEntry.setArguments(args);
        createEntry.show(getChildFragmentManager(), "PreCreateEntryDialog");
    }

    private void startAddReview(Company company){
        Bundle args = new Bundle();
        args.putInt("bsID", company.getId());
        AddReviewFragment addReview = new AddReviewFragment();
        // Setting this fragment as target with ADD_REVIEW_CODE lets the review screen deliver its
        // result back here.
        addReview.setTargetFragment(this, AddReviewFragment.ADD_REVIEW_CODE);
        getWrapper().setFragment(addReview, args, true);
    }

    private void startChat(Company company){
        CreateDialogUtil createDialogUtil = new CreateDialogUtil(company);
        createDialogUtil.createDialog();
        createDialogUtil.setDialogListener(args -> {
            // The dialog callback can arrive after this fragment has been detached, when
            // getContext() is null; then nothing is opened.
            if (getContext() == null){
                return;
            }
            getWrapper().setFragmentWithoutTransition(new ChatWrapper(), args, true);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_catalog_map, container, false);
        mapView = fragmentView.findViewById(R.id.map);

        // The map's own state is kept in a nested bundle under "mapViewSaveState", written in
        // onSaveInstanceState, and handed to MapView.onCreate, which has to run before the map
        // view is used.
        Bundle mapViewSaveState = null;
        if (savedInstanceState != null) {
            mapViewSaveState = savedInstanceState.getBundle("mapViewSaveState");
        }
        mapView.onCreate(mapViewSaveState);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The companies list is rebuilt from the "companies" argument before setupPager hands it
        // to the adapter, so pager pages and later markers share one index order.
        removeAds(getArguments().getParcelableArrayList("companies"));
        pager = fragmentView.findViewById(R.id.company_pager);
        fragmentView.findViewById(R.id.find_me_button).setOnClickListener(this);
        // With clipToPadding off and equal side padding, neighbouring cards show at the edges; the
        // page margin spaces them.
        pager.setClipToPadding(false);
        setupPager();

        // Without Play services the map is never requested, so map stays null and no markers are
        // drawn; the pager still works.
        if (Garnetix.isPlayServicesAvailable(getActivity())){
            mapView.getMapAsync(this);
        }
    }

    private void setupPager(){
        int margin = (int) Garnetix.getDimen(R.dimen.horizontal_margin);
        pager.setPageMargin((int) Garnetix.getDimen(R.dimen.middle_margin));
        pager.setPadding(margin, 0, margin, 0);
        adapter.setCompanies(companies);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Before the map is ready, or without Play services, there are no markers yet;
                // onMapReady then selects this company.
                if (map == null) {
                    selectedPos = position;
                    return;
                }
                // Once the map exists, the page's company marker is highlighted and the camera
                // animates to it at the set zoom.
                LatLng point = companies.get(position).getMarker().getPosition();
                changePosition(point);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, zoom));
            }
        });
    }

    private void removeAds(ArrayList<Parcelable> parcelables){
        // Only Company entries are kept, so positions can differ from the argument list: [Company
        // A, other item, Company B] becomes [A, B].
        companies = new ArrayList<>();
        for (int i = 0; i < parcelables.size(); i++){
            if (!(parcelables.get(i) instanceof Company)){
                continue;
            }
            companies.add((Company) parcelables.get(i));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.find_me_button){
            // Without a location fix there is nothing to move to.
            if (myLastLocation == null){
                return;
            }
            LatLng location = new LatLng(myLastLocation.getLatitude(), myLastLocation.getLongitude());
            map.animateCamera(CameraUpdateFactory.newLatLng(location));
        }
        if (view.getId() == R.id.error_view){
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
        }
    }

    @Override
    public LatLng getLastKnownLocation(){
        // The last location comes from stored preferences rather than a fresh fix.
        return Preferences.getInstance().getLastGeoPoint();
    }

    @Override
    public void onLastLocationDetected(LatLng latLng) {

    }

    @Override
    public void onLocationChange(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Updates before onMapReady has added the marker are ignored.
        if (meMarker != null)
            meMarker.setPosition(latLng);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The pager follows the tapped marker; returning true marks the click as handled, so the
        // map's default marker behaviour does not run.
        int pos = changePosition(marker.getPosition());
        pager.setCurrentItem(pos);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(),zoom));
        return true;
    }

    private int changePosition(LatLng position){
        int index = findPositionByMarker(position);
        if (clickedMapItem != null)
            clickedMapItem.setIcon(BitmapDescriptorFactory.fromResource(companies.get(selectedPos).isVip() ? R.drawable.icon_point_vip : R.drawable.icon_point));
        // A point matching no company (-1) leaves selectedPos unchanged, though the old marker has
        // already lost its highlight. Example: moving from index 1 to 3 resets marker 1's icon,
        // sets selectedPos to 3 and highlights markers[3].
        if (index >= 0){
            selectedPos = index;
            clickedMapItem = markers.get(index);
            clickedMapItem.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_point_active));
        }
        return index;
    }


    /**
     * Linear search comparing each company's marker position with the point; the first exact match
     * wins, so two companies at the same point resolve to the lower index.
     */
    private int findPositionByMarker(LatLng position){
        if (position == null)
            return -1;
        for (int i = 0; i < companies.size(); i++){
            if (companies.get(i).getMarker().getPosition().equals(position))
                return i;
        }
        return -1;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMarkerClickListener(this);
        detectLastLocation(Preferences.getInstance().getCity().getValue());
        // Markers have to exist before changePosition below, which reads them by index.
        writeToMap();
        // With no companies there is nothing to centre on, and the user's own marker is not added
        // either.
        if (companies.isEmpty())
            return;
        // selectedPos may already have been set by the pager before the map was ready; the camera
        // jumps there without animation.
        MarkerOptions opt = companies.get(selectedPos).getMarker();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(opt.getPosition(), zoom));
        changePosition(opt.getPosition());

        meMarker = map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_point_me))
                .position(Preferences.getInstance().getLastGeoPoint()));
    }

    private void writeToMap(){
        mapView.setVisibility(View.VISIBLE);
        // markers is cleared before the null check, so with no map it ends up empty.
        markers.clear();
        if (map == null)
            return;
        for(int i = 0; i < companies.size(); i++){
            Company company = companies.get(i);
            // One marker per company in list order, keeping markers[i] paired with companies[i].
            markers.add(map.addMarker(company.getMarker()));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location permission request is handled, and only it is passed on to super.
        if (requestCode == LOCATION_PERMISSION){
            if (PermissionUtils.isLocationGranted()){
                map.setMyLocationEnabled(true);
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The nested bundle starts as a copy of outState's current contents; the map view then
        // writes its state into it, and onCreateView reads it back under the same key.
        Bundle mapViewSaveState = new Bundle(outState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        mapView.onSaveInstanceState(mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map view is destroyed with the fragment's view, because onCreateView makes a new one
        // each time.
        mapView.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful SERVICES_OR_WORKER result's intent is started again through getContext()
        // with request code 2002; it is dropped if the fragment is detached.
        if (resultCode == Activity.RESULT_OK && requestCode == GarnetixActivity.SERVICES_OR_WORKER){
            if (getContext() == null)
                return;
            getContext().startActivityForResult(data, 2002);
        }
    }
}
