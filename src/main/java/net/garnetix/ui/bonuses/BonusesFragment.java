/*
 * Screen that lists the user's bonuses, built on BaseMvpFragment and driven by a BonusesPresenter.
 * The presenter and adapter are created in onCreate, and the presenter is attached before any view
 * exists. onCreateView inflates the layout, connects the adapter and asks the presenter to load,
 * and onDestroy detaches the presenter. The presenter answers through the BonusesMvpView methods
 * here. Adapter clicks come back through bonusesClickListener to the presenter, which either opens
 * the operations screen or fetches a company and shows the entry dialog.
 */
package net.garnetix.ui.bonuses;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.data.model.UserBonusesResponse.Bonuses;
import net.garnetix.dialog.entry.PreCreateEntryDialog;
import net.garnetix.model.Company;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.operations.OperationsFragment;

public class BonusesFragment extends BaseMvpFragment implements BonusesMvpView {

    public static BonusesFragment newInstance() {
        Bundle args = new Bundle();
        BonusesFragment fragment = new BonusesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private BonusesAdapter mAdapter;
    private BonusesPresenter<BonusesMvpView> mPresenter;

    RecyclerView mBonusesRecyclerView;
    TextView mEmptyTextView;

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar, title and drawer are set on every resume, so they are restored whenever
        // this screen becomes visible again.
        if (getContext() != null) {
            getContext().showToolbar();
            getContext().setCurrentTitle(getString(R.string.bonuses_title));
            enableNavigationDrawer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter lives as long as the fragment rather than its view, so it is attached here
        // and detached in onDestroy.
        mPresenter = new BonusesPresenter<>();
        mPresenter.onAttach(this);
        mAdapter = new BonusesAdapter(bonusesClickListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bonuses, container, false);
        mBonusesRecyclerView = v.findViewById(R.id.rv_bonuses);
        mEmptyTextView = v.findViewById(R.id.tv_empty);
        setUp();
        return v;
    }

    private void setUp() {
        mBonusesRecyclerView.setAdapter(mAdapter);
        // init runs each time the view is created, so recreating the view reloads the list.
        mPresenter.init();
    }

    @Override
    public void onDestroy() {
        // Detaching disposes the presenter's pending requests, so their callbacks find no attached
        // view.
        super.onDestroy();
        mPresenter.onDetach();
    }

    @Override
    public void updateView(List<Bonuses> newBonuses) {
        mAdapter.setItems(newBonuses);

        // showApp is called only for a GarnetixActivity host, and only once the data has arrived.
        if (getContext() != null && getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).showApp();
        }
    }

    @Override
    public void showEmptyView() {
        mEmptyTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyView() {
        mEmptyTextView.setVisibility(View.GONE);
    }

    @Override
    public void openOperationsFragment(Bonuses bonuses) {
        // Opens the operations list for this bonus, passing its id, its name, the type string
        // "bonus" and its currency ISO code.
        getWrapper().setFragment(OperationsFragment.newInstance(bonuses.getId(), bonuses.getName(), "bonus", bonuses.getCurrency().getIso()), null, true);
    }

    @Override
    public void showEntryDialog(Company company) {
        PreCreateEntryDialog dialog = new PreCreateEntryDialog();
        Bundle bundle = new Bundle();
        // The dialog gets the company as a Parcelable argument under the key "beauty_shop".
        bundle.putParcelable("beauty_shop", company);
        dialog.setArguments(bundle);
        dialog.show(getChildFragmentManager(), "PreCreateEntryDialog");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for SERVICES_OR_WORKER are handled: their data Intent is started again from
        // the host activity with its own request code. All other results are ignored.
        if (requestCode == GarnetixActivity.SERVICES_OR_WORKER && getActivity() != null)
            getActivity().startActivityForResult(data, 2002);
    }

    /**
     * Field initializers run before onCreate, so this listener already exists when the adapter is
     * created there. Each click is passed to the presenter unchanged.
     */
    private final BonusesClickListener bonusesClickListener = new BonusesClickListener() {
        @Override
        public void onBonusesClick(Bonuses bonuses) {
            mPresenter.onBonusesClicked(bonuses);
        }

        @Override
        public void onEntryClick(Bonuses bonuses) {
            mPresenter.onEntryClicked(bonuses);
        }
    };

    interface BonusesClickListener {
        void onBonusesClick(Bonuses bonuses);

        void onEntryClick(Bonuses bonuses);
    }
}
