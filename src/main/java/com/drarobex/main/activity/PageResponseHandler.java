/*
 * Turns a parsed page reply into WithdrawRecord objects on the history activity. onSuccess stores
 * the cursor and has_more, clears the list on a refresh, appends each item and ends loading. It
 * then redraws the list on the UI thread with the same refresh flag. onFailure ends loading, shows
 * the server's error text and redraws in the same way.
 */
package com.drarobex.main.activity;

import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppHelper;
import unnamed.ResponseCallback;
import unnamed.WithdrawRecord;

public class PageResponseHandler implements ResponseCallback {
    public final PageLoadCallback callback;

    public PageResponseHandler(PageLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // optLong and optBoolean give 0 and false when the key is missing, so a reply without
        // has_more stops further paging.
        callback.activity.lastTime = json.optLong("time");
        callback.activity.hasMore = json.optBoolean("has_more");
        // A refresh empties the list first so the new page replaces it; later pages are appended.
        if (callback.refresh) {
            if (callback.activity.withdraws != null) {
                callback.activity.withdraws.clear();
            }
        }
        JSONArray array = json.optJSONArray("list");
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                WithdrawRecord record = new WithdrawRecord();
                record.orderId = item.optString("wid");
                record.channelType = item.optInt("channel_type");
                record.account = item.optString("account");
                // payout details exist only for channel type 1
                if (record.channelType == 1) {
                    // For other types these fields keep their defaults, which the detail screen
                    // does not show.
                    record.payMoney = item.optDouble("pay_money");
                    record.payMoneyType = item.optInt("pay_money_type");
                    record.payRate = item.optDouble("pay_rate");
                    record.accountExt = item.optString("account_ext");
                }
                record.status = item.optInt("status");
                record.createTime = item.optLong("createtime");
                // Stored in hundredths; the detail screen divides by 100.0 for display.
                record.money = item.optInt("money");
                callback.activity.withdraws.add(record);
            }
        }
        // Cleared before the redraw is posted, so the next scroll can ask for another page when
        // hasMore is true.
        callback.activity.loading = false;
        final boolean refresh = callback.refresh;
        AppHelper.runOnUiThread(() -> {
            refreshAfterLoad(refresh);
        });
    }

    @Override
    public void onFailure(int code, String error) {
        // Shows the server error as a toast and redraws the list with the items it already has;
        // loading ends, so the next scroll asks for the page again.
        callback.activity.loading = false;
        final boolean refresh = callback.refresh;
        AppHelper.runOnUiThread(() -> {
            showErrorAndRefresh(error, refresh);
        });
    }

    private void refreshAfterLoad(boolean refresh) {
        DrarobexWithdrawHistoryActivity.refreshList(callback.activity, refresh);
    }

    public final void showErrorAndRefresh(String error, boolean refresh) {
        // The server's error text is shown as it is, and the list is then redrawn from the rows it
        // already has.
        Toast.makeText(callback.activity, error, Toast.LENGTH_SHORT).show();
        DrarobexWithdrawHistoryActivity.refreshList(callback.activity, refresh);
    }

}
