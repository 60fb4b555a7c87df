/*
 * Shows one master of a chosen company: it loads the master's details by ID from the server, then
 * fills in the name, post, a photo with a blurred copy behind it, an optional description, a list
 * of popular services and a horizontal strip of work examples. The company comes from the
 * arguments in onCreate and the master ID in onActivityCreated. query then either reuses a worker
 * already loaded for that ID or sends a request whose listener builds worker and imagesURLs before
 * filling the views. Service taps and the record button start EntryActivity for booking, and
 * inside EntryActivity those booking paths do nothing. Description, gallery, service info and the
 * full service list replace the content through the wrapper.
 */
package net.garnetix.fragment.worker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.AlbumAdapter;
import net.garnetix.adapter.StickyServicesAdapter;
import net.garnetix.fragment.AlbumFragment;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.TextFragment;
import net.garnetix.fragment.service.ServiceDescriptionFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Company;
import net.garnetix.model.Currency;
import net.garnetix.model.ImagesURL;
import net.garnetix.model.Service;
import net.garnetix.model.Worker;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.BlurExecutor;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Информация о мастере выбранной компании
 */
public class WorkerFragment extends ChildFragment implements View.OnClickListener
{
    /** Список приоритетных услуг*/
    private StickyServicesAdapter adapter;

    /** Список с примерами работ*/
    private AlbumAdapter albumAdapter;

    /** Выбранная компания*/
    private Company company;

    /** Ид мастера*/
    private int workerID;

    /** Тут хранится информация о выбранном мастере*/
    private Worker worker;

    /**
     * Root view inflated in onCreateView; every later view lookup goes through it, so methods that
     * touch views only work after onCreateView has run.
     */
    private View fragmentView;
    /**
     * Gallery images of the loaded master, built by setupGallery; null until the first successful
     * response, and kept alongside worker when query skips the request.
     */
    private ArrayList<ImagesURL> imagesURLs;

    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        fragmentView = inflater.inflate ( R.layout.fragment_worker, container, false );
        return fragmentView;
    }

    @Override
    public void onResume ()
    {
        super.onResume ();
        // Drawer and title are reapplied on every resume, so they return after coming back from a
        // screen pushed on top; the drawer is disabled only when the host is a GarnetixActivity.
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext ()).disableDrawer ();
        }
        getContext ().setCurrentTitle ( Garnetix.getStr ( R.string.WORKER ) );
    }

    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        setHasOptionsMenu ( true );
        // The company must be in the arguments under "beauty_shop"; it is read here, before any
        // view exists, because the adapter currency set just below needs it.
        company = getArguments ().getParcelable ( "beauty_shop" );
        albumAdapter = new AlbumAdapter ( createAlbumClick () );
        adapter = new StickyServicesAdapter ( createServiceItemClick () );
        // Service info icons are hidden when this screen is shown inside EntryActivity.
        adapter.setInfoVisible ( !(getContext() instanceof EntryActivity ) );
        adapter.setCurrency ( company.getCurrency () );
    }

    /**
     * Клик по услуге
     */
    private SimpleItemClickListener createServiceItemClick ()
    {
        // Every tap first requires a logged-in user; position indexes worker.getPopularServices,
        // the same list handed to the adapter in setupPopularServices.
        return ( view, position ) -> {
            if ( !GarnetixUtils.checkAuth ( getChildFragmentManager () ) ) {
                return;
            }
            if ( view.getId () == R.id.info_icon ) {
                startServiceInfo ( worker.getPopularServices ().get ( position ).getID () );
            } else {
                // Inside EntryActivity a row tap does nothing, since the booking screen is already
                // the host.
                if ( getContext () instanceof EntryActivity ) return;
                Intent intent = new Intent ( getActivity (), EntryActivity.class );
                intent.putExtra ( "beauty_shop", company );
                intent.putExtra ( "master_id", workerID );
                // The tapped service is sent both as a single extra and as a one-element list
                // under "services".
                intent.putExtra ( "service", (Parcelable) worker.getPopularServices ().get ( position ) );
                ArrayList<Service> select = new ArrayList<> ();
                select.add ( worker.getPopularServices ().get ( position ) );
                intent.putParcelableArrayListExtra ( "services", select );
                getActivity ().startActivityForResult ( intent, 2002 );
            }
        };
    }

    /**
     * Rather than opening the description itself, it reports a SERVICE_INFO result carrying the
     * service ID and company currency to the wrapper; onActivityResult below handles that same
     * code by opening ServiceDescriptionFragment. With no wrapper the tap is dropped.
     */
    private void startServiceInfo ( int serviceId )
    {
        Intent data = new Intent ();
        data.putExtra ( "service_id", serviceId );
        data.putExtra ( "currency", company.getCurrency () );
        if (getWrapper () != null) {
            getWrapper ().onActivityResult (ServicesFragment.SERVICE_INFO, Activity.RESULT_OK, data);
        }
    }


    @Override
    public void onActivityCreated ( Bundle savedInstanceState )
    {
        super.onActivityCreated ( savedInstanceState );

        fragmentView.findViewById ( R.id.record_button ).setOnClickListener ( this );
        fragmentView.findViewById ( R.id.retry_button ).setOnClickListener ( this );

        if ( getContext () instanceof EntryActivity ) {
            fragmentView.findViewById ( R.id.record_button ).setVisibility ( View.GONE );
        }

        // Read on every activity creation, before query compares it with any worker already in
        // memory.
        workerID = getArguments ().getInt ( "master_id" );

        fragmentView.findViewById ( R.id.description_button ).setOnClickListener ( this );
        // The album grid gets its adapter before loading starts, so the response only has to hand
        // over the image list.
        setupAlbumGrid ();
        query ();
    }

    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent data )
    {
        // Only SERVICE_INFO is handled, and resultCode is not checked.
        if (requestCode == ServicesFragment.SERVICE_INFO) {
            startServiceInfo ( data );
        }
    }

    private void startServiceInfo ( Intent data )
    {
        Currency currency = data.getParcelableExtra ( "currency" );
        // Falls back to 0 when the extra is absent.
        int serviceId = data.getIntExtra ( "service_id", 0 );
        ServiceDescriptionFragment info = new ServiceDescriptionFragment ();
        Bundle bundle = new Bundle ();
        bundle.putInt ( "service_id",  serviceId );
        bundle.putInt ( "bsID", company.getId () );
        bundle.putBoolean ( "is_worker", company.isWorker () );
        bundle.putParcelable ( "currency", currency );
        getWrapper ().setFragment ( info, bundle, true );
    }

    @Override
    public void onClick ( View v )
    {
        // Separate ifs on the view ID; show_all_worker_services is given this listener in
        // setupPopularServices, not in onActivityCreated.
        if ( v.getId () == R.id.show_all_worker_services ) {
            startServicesFragment ();
        }
        if ( v.getId () == R.id.record_button ) {
            startRecord ();
        }
        if ( v.getId () == R.id.retry_button ) {
            // Retry hides the error view and sends the master request again directly, without the
            // cached-worker check in query.
            fragmentView.findViewById ( R.id.error_view ).setVisibility ( View.GONE );
            new OkHttpQuery (
                    Queries.getMasterInfo ( workerID, Preferences.getInstance ().getToken () ),
                    createWorkerListener (), fragmentView ).execute ();
        }
        if ( v.getId () == R.id.description_button ) {
            showDescriptionDialog ();
        }
    }

    /**
     * Reads worker, so it relies on the master having loaded; setupContentViews makes the
     * description button visible only when the master has a description.
     */
    private void showDescriptionDialog ()
    {
        Bundle bundle = new Bundle ();
        bundle.putString ( "text", worker.getDescription () );
        TextFragment textFragment = new TextFragment ();
        getWrapper ().setFragment ( textFragment, bundle, true );
    }

    private void startRecord ()
    {
        if ( !GarnetixUtils.checkAuth ( getChildFragmentManager () ) ) {
            return;
        }
        // As with a service tap, booking is not started again from inside EntryActivity.
        if ( getContext () instanceof EntryActivity ) return;
        Intent intent = new Intent ( getActivity (), EntryActivity.class );
        intent.putExtra ( "beauty_shop", company );
        intent.putExtra ( "master_id", workerID );
        // Request 2002, like the service tap, so the result reaches the activity.
        getActivity ().startActivityForResult ( intent, 2002 );
    }

    private void startServicesFragment ()
    {
        Bundle bundle = new Bundle ();
        bundle.putInt ( "bsID", company.getId () );
        bundle.putInt ( "master_id", worker.getID () );
        // Passes false under "visible" when hosted in EntryActivity and true otherwise, matching
        // setInfoVisible in onCreate.
        bundle.putBoolean ( "visible", !(getContext() instanceof EntryActivity) );
        ServicesFragment servicesFragment = new ServicesFragment ();
        getWrapper ().setFragment ( servicesFragment, bundle, true );
    }

    private void setupAlbumGrid ()
    {
        RecyclerView recyclerView = fragmentView.findViewById ( R.id.work_examples );
        recyclerView.setItemAnimator ( new DefaultItemAnimator () );
        // Work examples scroll sideways in a single row.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager ( getActivity (), LinearLayoutManager.HORIZONTAL, false );
        recyclerView.setLayoutManager ( mLayoutManager );
        recyclerView.setAdapter ( albumAdapter );
    }

    private SimpleItemClickListener createAlbumClick ()
    {
        return ( view, position ) -> {
            // Gallery taps are ignored in EntryActivity; otherwise AlbumFragment receives the
            // whole image list together with the tapped index.
            if ( getContext () instanceof EntryActivity ) return;
            Bundle bundle = new Bundle ();
            bundle.putInt ( "clicked_pos", position );
            bundle.putParcelableArrayList ( "images_list", imagesURLs );
            AlbumFragment albumFragment = new AlbumFragment ();
            getWrapper ().setFragment ( albumFragment, bundle, true );

        };
    }

    private void query ()
    {
        // When this instance still holds a worker from an earlier load and the ID matches, the
        // views are refilled from memory with no request; no worker yet or a different master ID
        // means a fresh request.
        if ( worker != null && (workerID == worker.getID ()) ) {
            setupContentViews ();
        } else {
            new OkHttpQuery (
                    Queries.getMasterInfo ( workerID, Preferences.getInstance ().getToken () ),
                    createWorkerListener (), fragmentView ).execute ();
        }
    }

    private HttpResponseListener createWorkerListener ()
    {
        return new HttpResponseListener () {
            @Override
            public void onAnswerReceived ( JSONObject body ) throws JSONException
            {
                // Фрагмент уже не прикреплён — выходим
                if ( !isAdded () ) return;
                // Everything sits under "data"; a missing key makes getJSONObject throw
                // JSONException, which this method declares.
                JSON data = new JSON ( body.getJSONObject ( "data" ) );
                worker = new Worker ( data, workerID );
                // The gallery must be parsed before setupContentViews, which calls isEmpty on
                // imagesURLs and would fail on null.
                setupGallery ( data );
                setupContentViews ();
                // The options menu, enabled in onCreate, is rebuilt now that the master is known.
                getContext ().supportInvalidateOptionsMenu ();
            }

            @Override
            public void onError ( String err, int errCode )
            {
                // The error view stays visible until the retry button hides it.
                fragmentView.findViewById ( R.id.error_view ).setVisibility ( View.VISIBLE );
            }
        };
    }

    private void setupGallery ( JSON data )
    {
        JSONArray gallery = data.getArray ( "gallery" );
        imagesURLs = new ArrayList<> ();
        // Each gallery entry becomes one ImagesURL in response order; an empty gallery gives an
        // empty list, which later hides the examples area.
        for ( int i = 0; i < gallery.size (); i++ ) {
            ImagesURL imagesURL = new ImagesURL ( gallery.getJSONObject ( i ) );
            imagesURLs.add ( imagesURL );
        }
    }

    /**
     * Заполнить данными элементы
     */
    private void setupContentViews ()
    {
        setupPopularServices ();
        // The worker view is made visible only here, once data is ready.
        fragmentView.findViewById ( R.id.worker_view ).setVisibility ( View.VISIBLE );

        TextView description = fragmentView.findViewById ( R.id.description );


        // Without a description, neither the text nor its button is touched.
        if ( worker.hasDescription () ) {
            fragmentView.findViewById ( R.id.description_button ).setVisibility ( View.VISIBLE );
            description.setText ( worker.getDescription () );
        }

        ((TextView) fragmentView.findViewById ( R.id.worker_name )).setText ( worker.getUsername () );


        ((TextView) fragmentView.findViewById ( R.id.worker_type )).setText ( worker.getPost () );

        setupImage ();


        // With no images the whole examples section is hidden; otherwise the album adapter
        // receives the list.
        if ( imagesURLs.isEmpty () ) {
            fragmentView.findViewById ( R.id.examples_area ).setVisibility ( View.GONE );
        } else {
            albumAdapter.setImagesURLs ( imagesURLs );
        }
    }

    /**
     * Заполнить данными изображение
     */
    private void setupImage ()
    {
        ImageView logo = fragmentView.findViewById ( R.id.logo );
        // The same thumbnail URL feeds two views: loaded as is into logo by ImageLoader, and
        // handed to BlurExecutor for logo_background.
        ImageLoader.getInstance ().displayImage ( worker.getThumb (), logo,
                Garnetix.getLogoOptions () );
        ImageView backgroundLogo = fragmentView.findViewById ( R.id.logo_background );
        BlurExecutor executor = new BlurExecutor ( backgroundLogo );
        executor.execute ( worker.getThumb () );
    }

    /**
     * Заполнить список услуг
     */
    private void setupPopularServices ()
    {
        RecyclerView recyclerView = fragmentView.findViewById ( R.id.services_list );
        // Nested scrolling is turned off so the list moves with the surrounding page rather than
        // scrolling on its own.
        recyclerView.setNestedScrollingEnabled ( false );
        recyclerView.setLayoutManager ( new LinearLayoutManager ( getContext () ) );
        ArrayList<CategoryService> popularServices = worker.getPopularServices ();
        adapter.setAll ( popularServices );
        recyclerView.setAdapter ( adapter );
        // The show-all link is hidden only when both parts are short: fewer than five popular
        // services and no gallery images. For example 3 services with 0 images hides it, while 3
        // services with 2 images, or 5 services with 0 images, keep it.
        if ( popularServices.size () < 5 ) {
            if ( imagesURLs.isEmpty () ) {
                fragmentView.findViewById ( R.id.show_all_worker_services ).setVisibility ( View.GONE );
            }
        }
        // The listener is attached even when the link has been hidden.
        fragmentView.findViewById ( R.id.show_all_worker_services ).setOnClickListener ( this );
    }
}
