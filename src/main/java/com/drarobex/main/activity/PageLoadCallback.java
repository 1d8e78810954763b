/*
 * Receives the result of one page request sent by loadPage and remembers the activity and whether
 * that request was a refresh. A response body goes to AppUtils.parseResponse with a
 * PageResponseHandler. A request failure ends loading, marks it as failed and redraws the list on
 * the UI thread. In both cases a refresh's loading dialog is dismissed.
 */
package com.drarobex.main.activity;

import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.HttpRequest;
import unnamed.HttpResponse;
import unnamed.LoadingDialog;
import unnamed.RequestListener;

public class PageLoadCallback implements RequestListener {
    public final DrarobexWithdrawHistoryActivity activity;
    public final boolean refresh;

    public PageLoadCallback(DrarobexWithdrawHistoryActivity activity, boolean refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    @Override
    public void onRequestResult(HttpResponse response, int status, Object data) {
        // 5: response received, 0: request failed
        switch (status) {
            case HttpRequest.STATUS_BODY: {
                if (refresh) {
                    LoadingDialog.dismiss();
                }
                // The body arrives as a String; PageResponseHandler updates the list and redraws
                // it.
                AppUtils.parseResponse((String) data, new PageResponseHandler(this));
                break;
            }
            case HttpRequest.STATUS_FAILED: {
                activity.loading = false;
                activity.loadFailed = true;
                if (refresh) {
                    LoadingDialog.dismiss();
                }
                AppHelper.runOnUiThread(() -> {
                    showEmptyState();
                });
                break;
            }
        }
    }

    private void showEmptyState() {
        // Passes false, so an existing adapter is kept and shows the error footer; with no rows
        // the empty text offers a retry.
        DrarobexWithdrawHistoryActivity.refreshList(activity, false);
    }

}
