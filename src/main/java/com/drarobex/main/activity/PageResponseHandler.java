package com.drarobex.main.activity;

import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppHelper;
import unnamed.ResponseCallback;
import unnamed.WithdrawRecord;

/**
 * Parses one page of withdrawals into the activity's list, then redraws the list on the UI thread.
 */
public class PageResponseHandler implements ResponseCallback {
    public final PageLoadCallback callback;

    public PageResponseHandler(PageLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // A missing time or has_more falls back to 0 and false, which stops further paging.
        callback.activity.lastTime = json.optLong("time");
        callback.activity.hasMore = json.optBoolean("has_more");
        // A refresh replaces the list; any other page is appended to it.
        if (callback.refresh) {
            if (callback.activity.withdraws != null) {
                callback.activity.withdraws.clear();
            }
        }
        JSONArray array = json.optJSONArray("list");
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject w = array.optJSONObject(i);
                WithdrawRecord uw = new WithdrawRecord();
                uw.orderId = w.optString("wid");
                uw.channelType = w.optInt("channel_type");
                uw.account = w.optString("account");
                // payout details exist only for channel type 1
                if (uw.channelType == 1) {
                    uw.payMoney = w.optDouble("pay_money");
                    uw.payMoneyType = w.optInt("pay_money_type");
                    uw.payRate = w.optDouble("pay_rate");
                    uw.accountExt = w.optString("account_ext");
                }
                uw.status = w.optInt("status");
                uw.createTime = w.optLong("createtime");
                uw.money = w.optInt("money");
                callback.activity.withdraws.add(uw);
            }
        }
        // loading is cleared before the redraw is posted, so the scroll listener can ask for the
        // next page.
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
        Toast.makeText(callback.activity, error, Toast.LENGTH_SHORT).show();
        DrarobexWithdrawHistoryActivity.refreshList(callback.activity, refresh);
    }

}
