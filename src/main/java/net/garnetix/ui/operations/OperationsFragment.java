/*
 * Screen that pages through one company's bonus or balance operations using an MVP split.
 * newInstance stores the company id, title, operation type and currency code in the arguments.
 * onCreate reads them to build the adapter and presenter, and onCreateView then wires both into
 * the list. When the Paging helper asks for more rows, the presenter fetches them and calls back
 * updateView, updatePaging and the empty-view methods. The toolbar menu sends the company id and
 * title through the presenter back to openCompanyFragment.
 */
package net.garnetix.ui.operations;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.Operation;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.custom.Paging;

public class OperationsFragment extends BaseMvpFragment implements OperationsMvpView, Toolbar.OnMenuItemClickListener {

    /**
     * Argument keys are private, so newInstance is the only way to supply the id, currency code,
     * type and title that onCreate, setUp and the menu handler read back.
     */
    private static final String ARGUMENT_ID = "ARGUMENT_ID";
    private static final String ARGUMENT_ISO = "ARGUMENT_ISO";
    private static final String ARGUMENT_TYPE = "ARGUMENT_TYPE";

    private static final String ARGUMENT_TITLE = "ARGUMENT_TITLE";

    private OperationsPresenter<OperationsMvpView> mPresenter;
    private OperationsAdapter mAdapter;
    private Paging mPaging;

    RecyclerView mRecyclerView;

    TextView mEmptyTextView;

    public static OperationsFragment newInstance(final String companyId, final String companyTitle,
                                                 final String type, final String iso) {
        Bundle args = new Bundle();
        args.putString(OperationsFragment.ARGUMENT_ID, companyId);
        args.putString(OperationsFragment.ARGUMENT_ISO, iso);
        args.putString(OperationsFragment.ARGUMENT_TYPE, type);
        args.putString(OperationsFragment.ARGUMENT_TITLE, companyTitle);
        OperationsFragment fragment = new OperationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getContext() != null) {
            // The toolbar and title are set again on every resume so that they are restored after
            // returning from another screen. A missing or empty title leaves the current one in
            // place.
            getContext().showToolbar();
            disableNavigationDrawer();

            Bundle args = this.getArguments();
            if (args != null) {
                String title = args.getString(ARGUMENT_TITLE);
                if (!TextUtils.isEmpty(title)) {
                    getContext().setCurrentTitle(title);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created and attached before any loading starts, so view callbacks from
        // its requests have a target. onDestroy detaches it again.
        mPresenter = new OperationsPresenter<>();
        mPresenter.onAttach(this);

        final Bundle args = getArguments();
        if (args != null) {
            final String companyId = args.getString(ARGUMENT_ID);
            final String iso = args.getString(ARGUMENT_ISO);
            final String type = args.getString(ARGUMENT_TYPE);

            // The adapter is built whenever arguments exist, even without a company id, so setUp
            // can always attach it to the list.
            mAdapter = new OperationsAdapter(type, iso);

            // Paging and presenter setup depend on a non-empty company id. Without one, mPaging
            // stays null, setUp skips binding it, and nothing is ever requested.
            if (!TextUtils.isEmpty(companyId)) {
                mPresenter.init(companyId, type);
                mPaging = new Paging() {
                    @Override
                    public void onLoadMore(int requestLimit, int requestOffset) {
                        mPresenter.loadOperations(requestLimit, requestOffset);
                    }
                };
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_operations, container, false);
        mRecyclerView = view.findViewById(R.id.rv_operations);
        mEmptyTextView = view.findViewById(R.id.tv_empty);
        setUp();
        return view;
    }

    /**
     * Runs from onCreateView, after onCreate has prepared mAdapter and mPaging. The empty message
     * matches the adapter's layout choice: "bonus" gets the bonus text and any other non-empty
     * type gets the balance text.
     */
    private void setUp() {
        Bundle args = getArguments();
        if (args != null) {
            final String type = args.getString(ARGUMENT_TYPE);
            if (!TextUtils.isEmpty(type)) {
                if (type.equals("bonus")) {
                    mEmptyTextView.setText(R.string.bonuses_operations_empty);
                } else {
                    mEmptyTextView.setText(R.string.balance_operations_empty);
                }
            }
        }
        mRecyclerView.setAdapter(mAdapter);
        if (mPaging != null) mPaging.bindRecyclerView(mRecyclerView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDetach();
    }

    @Override
    public void updateView(List<Operation> items) {
        // Receives the presenter's whole accumulated list, not just the latest page, and the
        // adapter replaces its contents with it.
        mAdapter.setItems(items);
    }

    @Override
    public void updatePaging(int currentItems) {
        // Passes the total number of rows loaded so far, so Paging can work out the next offset
        // from it.
        mPaging.updateState(currentItems);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getContext() != null) {
            // The fragment registers itself as the click listener on the shared toolbar each time
            // the menu is created, so onMenuItemClick receives the taps.
            getContext().getToolbar().setOnMenuItemClickListener(this);
            inflater.inflate(R.menu.operations_menu, menu);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_operation) {
            Bundle args = getArguments();
            if (args != null) {
                String companyId = args.getString(ARGUMENT_ID);
                String title = args.getString(ARGUMENT_TITLE);
                // The presenter immediately calls openCompanyFragment with the same values. The
                // click is reported as handled only when arguments exist.
                mPresenter.onMenuClicked(companyId, title);
                return true;
            }
        }
        return false;
    }

    @Override
    public void openCompanyFragment(String companyId, String companyTitle) {
        Bundle args = new Bundle();
        args.putString("title", companyTitle);
        // The company id must be a decimal integer string here, because Integer.parseInt throws
        // NumberFormatException for anything else.
        args.putInt("bsID", Integer.parseInt(companyId));
        getWrapper().setFragmentWithoutTransition(new CompanyWrapper(), args, true);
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
