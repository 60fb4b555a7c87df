/*
 * Lists all masters of one company and routes each tap either to booking or to that master's
 * detail screen. onActivityCreated reads the company from the arguments, wires the list and retry
 * button, and updateContent either shows a workerList kept from an earlier load or requests the
 * company's masters. The response rebuilds workerList and hands it to the adapter, and tap
 * positions are then used as indexes into workerList. Booking opens EntryActivity with request
 * code 2002, and details replace the content with WorkerWrapper.
 */
package net.garnetix.fragment.worker;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.AllWorkersAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.WorkerWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Company;
import net.garnetix.model.Worker;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkersFragment extends ChildFragment
{
    /**
     * Адаптер для списка мастеров
     */
    private AllWorkersAdapter allWorkersAdapter;

    /**
     * Заполненный список мастеров
     */
    private ArrayList<Worker> workerList;

    /**
     * Текущая компания
     */
    private Company beautyShop;
    /**
     * Root view from onCreateView; every view lookup in this class goes through it.
     */
    private View fragmentView;

    @Override
    public void onResume ()
    {
        super.onResume ();
        // Drawer and title are reapplied on each resume; the drawer is disabled only under
        // GarnetixActivity.
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext ()).disableDrawer ();
        }
        getContext ().setCurrentTitle ( Garnetix.getStr ( R.string.all_bs_masters ) );
    }

    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        // Created once per fragment instance, so the adapter outlives view recreation along with
        // workerList.
        allWorkersAdapter = new AllWorkersAdapter ( createWorkerClick () );
    }

    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        fragmentView = inflater.inflate ( R.layout.fragment_all_workers, container, false );
        return fragmentView;
    }

    private SimpleItemClickListener createWorkerClick ()
    {
        return ( view, position ) -> {
            // Tapping an ImageView inside a row starts booking; a tap on any other view opens the
            // master's details.
            if ( view instanceof ImageView ) {
                entryClick ( position );
            } else {
                itemClick ( position );
            }
        };
    }

    @Override
    public void onActivityCreated ( Bundle savedInstanceState )
    {
        super.onActivityCreated ( savedInstanceState );
        beautyShop = getArguments ().getParcelable ( "beauty_shop" );
        // Retry simply reruns the request.
        fragmentView.findViewById ( R.id.retry_button ).setOnClickListener ( view -> executeQuery () );
        setupWorkersList ();
        updateContent ();
    }

    private void updateContent ()
    {
        // workerList stays null until the first successful response, so a recreated view reuses
        // the earlier list without asking the server again.
        if ( workerList == null ) {
            executeQuery ();
        } else {
            fragmentView.findViewById ( R.id.all_workers ).setVisibility ( View.VISIBLE );
            allWorkersAdapter.setWorkerList ( workerList );
        }
    }

    private void executeQuery ()
    {
        new OkHttpQuery ( Queries.getBSWorkers ( beautyShop.getId () ),
                createWorkersResponse (), fragmentView ).execute ();
    }

    private HttpResponseListener createWorkersResponse ()
    {
        return new HttpResponseListener () {
            @Override
            public void onAnswerReceived ( JSONObject body ) throws JSONException
            {
                // The list is made visible before the data is parsed.
                fragmentView.findViewById ( R.id.all_workers ).setVisibility ( View.VISIBLE );
                JSONArray data = new JSONArray ( body.getJSONArray ( "data" ) );
                extractWorkersFromApi ( data );
            }

            @Override
            public void onError ( String err, int errCode )
            {
                // The toast is skipped when no message arrived; the error view is shown either
                // way.
                if ( err != null ) {
                    Garnetix.showToast ( err );
                }
                fragmentView.findViewById ( R.id.error_view ).setVisibility ( View.VISIBLE );
            }
        };
    }

    /**
     * Сформировать список мастеров
     */
    private void extractWorkersFromApi ( JSONArray list )
    {
        // Each response replaces the previous list with a new one rather than appending to it.
        workerList = new ArrayList<> ();
        for ( int i = 0; i < list.size (); i++ ) {
            Worker worker = new Worker ( list.getJSONObject ( i ) );
            workerList.add ( worker );
        }
        allWorkersAdapter.setWorkerList ( workerList );
    }

    /**
     * Установка списка мастеров
     */
    private void setupWorkersList ()
    {
        RecyclerView recyclerView = fragmentView.findViewById ( R.id.all_workers_list );
        recyclerView.setAdapter ( allWorkersAdapter );
        LinearLayoutManager layoutManager = new LinearLayoutManager ( getActivity () );
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator ();
        recyclerView.setLayoutManager ( layoutManager );
        if (!(getContext() instanceof EntryActivity)) {
            allWorkersAdapter.setCheckActivity ();
        }
        recyclerView.setItemAnimator ( defaultItemAnimator );
    }


    /**
     * Запустить запись к мастеру
     *
     * @param pos Позиция в списке
     */
    public void entryClick ( int pos )
    {
        // Booking requires login; the master ID is taken from workerList at the tapped position,
        // so the list must already have loaded.
        if ( !GarnetixUtils.checkAuth ( getChildFragmentManager () ) ) {
            return;
        }
        Intent intent = new Intent ( getActivity (), EntryActivity.class );
        intent.putExtra ( "beauty_shop", beautyShop );
        intent.putExtra ( "master_id", workerList.get ( pos ).getID () );
        getActivity ().startActivityForResult ( intent, 2002 );
    }

    /**
     * Открыть информацию о мастере
     *
     * @param pos Позиция в списке
     */
    public void itemClick ( int pos )
    {
        // The detail screen gets the company and master ID under "beauty_shop" and "master_id",
        // the same keys WorkerFragment reads from its arguments.
        Bundle bundle = new Bundle ();
        bundle.putParcelable ( "beauty_shop", beautyShop );
        bundle.putInt ( "master_id", workerList.get ( pos ).getID () );
        getWrapper ().setFragment ( new WorkerWrapper (), bundle, true );
    }
}
