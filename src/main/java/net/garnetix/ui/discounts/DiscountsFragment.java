/*
 * Screen listing discounts, acting as the view for DiscountsPresenter. The presenter and adapter
 * are created once in onCreate and kept until onDestroy. onCreateView rebuilds the RecyclerView,
 * attaches the same adapter and asks the presenter to load. Results arrive through updateView and
 * the empty-view calls, and a tapped discount opens a CompanyWrapper screen carrying its name and
 * numeric id.
 */
package net.garnetix.ui.discounts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.Discount;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.ui.base.BaseMvpFragment;

public class DiscountsFragment extends BaseMvpFragment implements DiscountsMvpView {

    private DiscountsAdapter mAdapter;
    private DiscountsPresenter<DiscountsMvpView> mPresenter;
    RecyclerView mRecyclerView;
    TextView mEmptyTextView;

    public static DiscountsFragment newInstance() {
        Bundle args = new Bundle();
        DiscountsFragment fragment = new DiscountsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Toolbar and title setup is skipped whenever getContext() returns null.
        if (getContext() != null) {
            getContext().showToolbar();
            getContext().setCurrentTitle(getString(R.string.discounts_title));
            enableNavigationDrawer();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new DiscountsPresenter<>();
        mPresenter.onAttach(this);
        // Only the position is passed on; the presenter looks the discount up in its own list.
        mAdapter = new DiscountsAdapter((view, position) -> mPresenter.onDiscountClicked(position));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sale, container, false);
        mRecyclerView = view.findViewById(R.id.rv_discounts);
        mEmptyTextView = view.findViewById(R.id.tv_empty);
        setUp();
        return view;
    }

    private void setUp() {
        mRecyclerView.setAdapter(mAdapter);
        // init runs on every view creation, so a recreated view fetches the discounts again.
        mPresenter.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once detached, pending responses find isViewAttached() false and return early.
        mPresenter.onDetach();
    }

    @Override
    public void updateView(List<Discount> discounts) {
        mAdapter.setItems(discounts);
    }

    @Override
    public void openCompanyFragment(Discount discount) {
        Bundle bundle = new Bundle();
        bundle.putString("title", discount.getName());
        // parseInt throws NumberFormatException unless the id is decimal integer text such as
        // "123".
        bundle.putInt("bsID", Integer.parseInt(discount.getId()));
        getWrapper().setFragmentWithoutTransition(new CompanyWrapper(), bundle, true);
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
