/*
 * Shows the user's withdrawal history as a list loaded in pages of 10. loadPage sends the request,
 * and PageLoadCallback and PageResponseHandler write the shared public fields (withdraws,
 * lastTime, hasMore, loading, loadFailed). They then call refreshList on the UI thread, which
 * redraws the list or the empty text. A scroll near the end, the footer's load-more button or a
 * tap on the error text calls loadPage again, and each new request cancels the one before.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.adapter.WithdrawListAdapter;

import java.util.ArrayList;
import java.util.Map;

import unnamed.HeaderUtils;
import unnamed.HttpRequest;
import unnamed.LoadingDialog;

public class DrarobexWithdrawHistoryActivity extends BaseActivity {

    public RecyclerView list;

    public TextView emptyText;

    /**
     * Copied from the server's has_more; a false value stops scroll loading and is passed to the
     * adapter for its footer.
     */
    public boolean hasMore = false;

    /**
     * Paging cursor taken from each response's "time" and sent as end_time for the next page; a
     * refresh does not send it.
     */
    public long lastTime = 0;

    /**
     * True from loadPage until a callback clears it, so the scroll listener does not send a second
     * request meanwhile.
     */
    public boolean loading = false;

    /**
     * Set only when the request itself fails, and cleared by each loadPage; a server error
     * reported through onFailure leaves it false.
     */
    public boolean loadFailed = false;

    /**
     * Raw list of WithdrawRecord; the response handler clears or appends to it, and the same list
     * is handed to a new adapter.
     */
    public ArrayList withdraws = new ArrayList();

    /**
     * Kept so that the next loadPage can cancel it before it sends a new one.
     */
    public HttpRequest request;

    /**
     * Lets the callback classes reach the private renderList.
     */
    public static void refreshList(DrarobexWithdrawHistoryActivity activity, boolean refresh) {
        activity.renderList(refresh);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_history);
        emptyText = findViewById(R.id.withdraw_no_history_text);
        list = findViewById(R.id.withdraw_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The first load is a refresh, so lastTime 0 is not sent.
        loadPage(true, lastTime);
    }

    private void renderList(boolean refresh) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        if (refresh) {
            // A refresh drops the current adapter, so a new one is built below with the current
            // list and hasMore.
            adapter = null;
        }
        if (withdraws == null || withdraws.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            if (loadFailed) {
                emptyText.setText(R.string.load_error);
                // Tapping the error text starts a new refresh.
                emptyText.setOnClickListener(v -> onRetryClick(v));
            } else {
                emptyText.setText(R.string.withdraw_no_history);
            }
            list.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            // Reached on the first data or after a refresh.
            if (adapter == null) {
                adapter = new WithdrawListAdapter(this, withdraws, hasMore, v -> onLoadMoreClick(v));
                list.setAdapter(adapter);
            } else {
                // On a failed page the rows already shown stay, and the footer switches from
                // loading to error.
                if (loadFailed) {
                    ((WithdrawListAdapter) adapter).setLoading(false);
                    ((WithdrawListAdapter) adapter).setLoadError(true);
                } else {
                    ((WithdrawListAdapter) adapter).setItems(withdraws);
                    ((WithdrawListAdapter) adapter).setLoading(false);
                    ((WithdrawListAdapter) adapter).setLoadError(false);
                    ((WithdrawListAdapter) adapter).hasMore = hasMore;
                }
                // Rows may have been added and the footer may come or go, so every row is redrawn.
                adapter.notifyDataSetChanged();
            }
            // Each redraw replaces the listener of the one before, so one scroll asks once.
            list.clearOnScrollListeners();
            list.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastVisibleItemPosition = llm.findLastVisibleItemPosition();
                    int count = llm.getItemCount();
                    // load the next page when scrolling down near the end of the list
                    if ((count - lastVisibleItemPosition < 2) && !loading && hasMore && !loadFailed) {
                        // Only a downward scroll loads more, and the footer is set to loading
                        // before the request goes out.
                        if (dy > 0 && count > 1) {
                            ((WithdrawListAdapter) recyclerView.getAdapter()).setLoading(true);
                            loadPage(false, lastTime);
                        }
                    }
                }
            });
        }
    }

    private void onRetryClick(View v) {
        loadPage(true, lastTime);
    }

    /**
     * The footer's load-more button asks for the next page after the cursor.
     */
    private void onLoadMoreClick(View v) {
        loadPage(false, lastTime);
    }

    /**
     * Sets both flags before sending, so the scroll listener sees loading at once and a retry
     * starts with no error shown.
     */
    public final void loadPage(final boolean refresh, long time) {
        loading = true;
        loadFailed = false;
        if (request != null) {
            request.cancel();
        }
        Map<String, String> params = new ArrayMap<>();
        // Only a refresh shows the loading dialog (only a refresh dismisses it); later pages show
        // their progress in the list's footer.
        if (refresh) {
            LoadingDialog.show(this, getText(R.string.string_loading), null);
        }
        // A refresh sends no end_time; later pages send the cursor from the last response.
        if (!refresh) {
            params.put("end_time", String.valueOf(time));
        }
        // Page size is sent as text, as all params are.
        params.put("count", "10");
        request = new HttpRequest();
        // The callback carries the refresh flag, so the reply knows whether to dismiss the dialog
        // and clear the list.
        request.setListener(new PageLoadCallback(this, refresh));
        request.send(HeaderUtils.getWithdrawListUrl(), HeaderUtils.buildParams(params));
    }
}
