/*
 * Shows the user's balances and opens the operations list for a balance when it is tapped, with a
 * BalancePresenter doing the loading. The presenter is attached and the adapter built in onCreate.
 * onCreateView binds the list and the empty view, then setUp hands the adapter to the list and
 * asks the presenter to load. Results come back through updateView and the empty-view methods, and
 * a tap goes from the adapter through the presenter back to openOperationsFragment.
 */
package net.garnetix.ui.balance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.Balance;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.operations.OperationsFragment;

public class BalanceFragment extends BaseMvpFragment implements BalanceMvpView {

    private BalanceAdapter mAdapter;

    private BalancePresenter<BalanceMvpView> mPresenter;

    RecyclerView mRecyclerView;
    TextView mEmptyTextView;

    /**
     * The arguments bundle is empty; it only gives the fragment a Bundle.
     */
    public static BalanceFragment newInstance() {
        Bundle args = new Bundle();
        BalanceFragment fragment = new BalanceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar and title are set only while getContext() is non-null.
        if (getContext() != null) {
            getContext().showToolbar();
            getContext().setCurrentTitle(getString(R.string.balance_title));
            enableNavigationDrawer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new BalancePresenter<>();
        mPresenter.onAttach(this);
        // The click passes only the position; the presenter maps it to a Balance.
        mAdapter = new BalanceAdapter((view, position) -> {
            mPresenter.onBalanceClicked(position);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_balance, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_balance);

        mEmptyTextView = (TextView) v.findViewById(R.id.tv_empty);

        // Runs after both views are found, because the presenter's results call back into them.
        // Every new view triggers a fresh load into the adapter kept from onCreate.
        setUp();

        return v;
    }

    private void setUp() {
        mRecyclerView.setAdapter(mAdapter);
        mPresenter.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with onAttach in onCreate, so the presenter stays attached from the fragment's
        // creation to its destruction.
        mPresenter.onDetach();
    }

    @Override
    public void updateView(List<Balance> balances) {
        mAdapter.setItems(balances);
    }

    @Override
    public void openOperationsFragment(Balance balance) {
        // Passes the balance's id, its name, the literal type "balance" and its currency ISO code;
        // getCurrency must not return null.
        getWrapper().setFragment(OperationsFragment.newInstance(balance.getId(), balance.getName(), "balance", balance.getCurrency().getIso()), null, true);
    }

    @Override
    public void showEmptyView() {
        mEmptyTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyView() {
        mEmptyTextView.setVisibility(View.GONE);
    }
}
