/*
 * Base for list tabs that show a synced list inside one SwipeRefreshLayout and an empty-state view
 * inside another. Both layouts share one refresh listener, which requests a manual sync of the
 * type each subclass gives through returnSyncType. Subclasses pass their loader's cursor to
 * doFinishedLoaderTask to switch between the two layouts. The host activity reports sync progress
 * through onSyncStatusChanged, which drives the spinners of both.
 */
package in.quasafen.ui.chat;

import android.accounts.Account;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import in.quasafen.NecessaryTaskActivity;
import in.quasafen.R;
import in.quasafen.sync.contacts.SyncHelper;
import in.quasafen.utils.AccountUtils;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.UIUtils;

import static in.quasafen.utils.LogUtils.LOGD;

/**
 * Abstract list fragment class used as a parent of other tabs.
 */
public abstract class BaseMtfFriendsFragment extends ListFragment implements ChatsActivity.onSyncStatusObserverListener {

    private static final String TAG = LogUtils.makeLogTag(BaseMtfFriendsFragment.class);

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Wraps the empty-state view, so pull-to-refresh still works when the list has no rows.
     */
    private SwipeRefreshLayout mNoContentSwipeRefreshLayout;

    View mViewNoMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends_mtf, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_friends_mtf_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        mNoContentSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_friends_mtf_no_content_refresh_layout);
        mNoContentSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        mViewNoMessage = view.findViewById(R.id.no_content_message_layout);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_dark, R.color.pink, R.color.blue_dark, R.color.pink);
        mNoContentSwipeRefreshLayout.setColorSchemeResources(R.color.blue_dark, R.color.pink, R.color.blue_dark, R.color.pink);

        // A blank footer 100 pixels tall, not selectable, leaves space below the last row;
        // AbsListView.LayoutParams takes pixels, not dp.
        View v = new View(getActivity());
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 100));
        getListView().addFooterView(v, null, false);

    }

    private final SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Check for the active account, and if available, queue up a sync request.
                    final Account activeAccount = AccountUtils.getActiveAccount(getActivity());
                    // initSyncObserverHandler runs before the sync request, so a
                    // NecessaryTaskActivity host can watch the sync this starts; other hosts skip
                    // it.
                    Activity a = getActivity();
                    if (a instanceof NecessaryTaskActivity)
                        ((NecessaryTaskActivity) a).initSyncObserverHandler();
                    LOGD(TAG, "Requesting manual data refresh." + returnSyncType());
                    // activeAccount is passed on as returned, including when no account is active.
                    SyncHelper.requestManualSync(activeAccount, returnSyncType());
                }
            };

    /**
     * Shows the list or the no-content view; returns true when there is no data.
     */
    public boolean doFinishedLoaderTask(Cursor cursor, int drawableResId, int titleResId, int explainResId) {

        // isEmpty stays true unless the cursor has at least one row. A null cursor and a zero-row
        // cursor are handled the same way: the list layout is hidden, and the empty-state view
        // shows the given drawable, title and explanation.
        boolean isEmpty = true;
        if (cursor == null) {
            LOGD(TAG, "Cursor is null");
            mSwipeRefreshLayout.setVisibility(View.GONE);
            mNoContentSwipeRefreshLayout.setVisibility(View.VISIBLE);
            UIUtils.setNoMessageViewVisibility(mViewNoMessage, true, drawableResId, titleResId, explainResId);
        } else if (cursor.getCount() < 1) {
            LOGD(TAG, "Cursor is <1");
            mSwipeRefreshLayout.setVisibility(View.GONE);
            mNoContentSwipeRefreshLayout.setVisibility(View.VISIBLE);
            UIUtils.setNoMessageViewVisibility(mViewNoMessage, true, drawableResId, titleResId, explainResId);
        } else {
            LOGD(TAG, "Cursor size is" + cursor.getCount());
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mNoContentSwipeRefreshLayout.setVisibility(View.GONE);
            // The zero resource ids are passed only because the message view is being hidden.
            UIUtils.setNoMessageViewVisibility(mViewNoMessage, false, 0, 0, 0);
            isEmpty = false;
        }
        return isEmpty;
    }

    /**
     * Sync type for this tab, handed to SyncHelper on each manual refresh.
     */
    public abstract int returnSyncType();

    @Override
    public void onSyncStatusChanged(boolean syncing) {

        // Both layouts stay null until onViewCreated runs, so a status change that arrives earlier
        // is ignored.
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(syncing);
        if (mNoContentSwipeRefreshLayout != null)
            mNoContentSwipeRefreshLayout.setRefreshing(syncing);
    }
}
