/*
 * Shows the promotion earnings screen: summary amounts, a date-range filter, a withdraw dialog and
 * a paged list of promotion records loaded from the server. requestPromotions sends a page
 * request, and its PromotionPageCallback parses the reply into this activity's fields and list,
 * then posts updateViews to redraw. A load with init set resets the list and the period amounts; a
 * later page appends rows and starts from cursorTime, which the server returns with each reply.
 * The loading, loadFailed and hasMore flags are shared by the request, the callback and the scroll
 * listener, so scrolling asks for a page only while nothing is loading and more rows exist. A
 * successful withdrawal started from the dialog triggers a full reload.
 */
package com.drarobex.main.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;
import com.drarobex.main.adapter.PromotionListAdapter;
import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.HeaderUtils;
import unnamed.HttpCallback;
import unnamed.HttpRequest;
import unnamed.HttpResponse;
import unnamed.LoadingDialog;
import unnamed.OnDateSelectedListener;
import unnamed.PickerStyle;
import unnamed.PromotionDetail;
import unnamed.ResponseCallback;

public class DrarobexPromotionManagerActivity extends BaseActivity {

    public Button withdrawButton;
    /**
     * Used only by formatDate to build the range label, at day precision.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    public TextView dataContentText;
    public TextView currentIncomeText;
    public TextView balanceHintText;
    public TextView totalMoneyText;
    public TextView proxyMoneyText;
    public TextView registerNumText;
    public TextView headIncomeText;
    public TextView headDirectIncomeText;
    public TextView headProxyIncomeText;
    public TextView headRewardIncomeText;
    /**
     * The starting range runs from the start of today to now, and the date picker opens on it.
     */
    public long startTime = AppUtils.getTodayStartMillis();
    public long endTime = System.currentTimeMillis();
    /**
     * Stays true until the user picks a range or taps a quick button; while true, requests leave
     * the range to the server (see requestPromotions).
     */
    public boolean defaultRange = true;
    /**
     * Declared after endTime so its initializer copies that value. It is the end bound for the
     * next page and is replaced by the server's "time" after every successful reply.
     */
    public long cursorTime = endTime;
    public TextView noDetailView;
    public RecyclerView detailList;
    /**
     * Kept so that a new request can cancel the one before it.
     */
    public HttpRequest pendingRequest;
    /**
     * Null until the first successful reply; a full load clears it and a later page appends to it.
     */
    public ArrayList promotionList;
    /**
     * All money fields hold hundredths of the shown unit, because the views divide by 100.0: a
     * balance of 12340 shows as 123.4.
     */
    public int balance;
    /**
     * Withdrawal threshold, 20000 (shown as 200.0) until a reply replaces it; the withdraw button
     * is enabled only when balance reaches it.
     */
    public int minMoney = 20000;
    public int registerCount;
    public boolean hasMore = false;
    public int totalMoney;
    public int currentTotalMoney;
    public int proxyMoney;
    public int currentProxyMoney;
    public int rewardMoney;
    public int directMoney;
    public double usdtRate;
    /**
     * Bit flags from the reply: bit 1 offers the first withdrawal method and bit 2 the second, so
     * 3 shows both rows and 2 shows only the second.
     */
    public int payType;
    /**
     * loading blocks scroll-triggered pages while a request runs; loadFailed switches the list or
     * its footer to the error state.
     */
    public boolean loading = false;
    public boolean loadFailed = false;

    /**
     * defaultRange is cleared and the range is applied before loading, so getStartTime and
     * getEndTime return the picked bounds and the request carries them.
     */
    public OnDateSelectedListener dateSelectListener = new OnDateSelectedListener() {
        @Override
        public void onDateSelected(DateScrollerDialog dialog, long startTime, long endTime) {
            defaultRange = false;
            applyDateRange(startTime, endTime);
            loadPromotions(DrarobexPromotionManagerActivity.this, true, getStartTime(DrarobexPromotionManagerActivity.this),
                    getEndTime(DrarobexPromotionManagerActivity.this));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_manager);
        LoopTitleBar toolbar = findViewById(R.id.promotion_manager_tile);
        toolbar.setRightAction(0, R.string.withdraw_history, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DrarobexPromotionManagerActivity.this, DrarobexWithdrawHistoryActivity.class));
            }
        });
        withdrawButton = findViewById(R.id.promotion_withdraw_button);
        dataContentText = findViewById(R.id.promotion_data_content);
        currentIncomeText = findViewById(R.id.current_income);
        balanceHintText = findViewById(R.id.promotion_balance_hit);
        totalMoneyText = findViewById(R.id.promotion_total_money);
        proxyMoneyText = findViewById(R.id.promotion_proxy_money);
        registerNumText = findViewById(R.id.promotion_register_num);
        headIncomeText = findViewById(R.id.promotion_head_income);
        headDirectIncomeText = findViewById(R.id.promotion_head_direct_income);
        headProxyIncomeText = findViewById(R.id.promotion_head_proxy_income);
        headRewardIncomeText = findViewById(R.id.promotion_head_reward_income);
        // Shows the starting threshold of 200.0, which matches minMoney 20000 before any reply
        // arrives.
        balanceHintText.setText(String.format(getString(R.string.get_income_hit), 200.0));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.promotion_data_select_group:
                        // selectable range spans 100 years before and after now
                        DateScrollerDialog dateScrollerDialog = new DateScrollerDialog.Builder()
                                .setStyle(PickerStyle.YEAR_MONTH_DAY)
                                .setMaxTime(System.currentTimeMillis() + 3153600000000L)
                                .setMinTime(System.currentTimeMillis() - 3153600000000L)
                                .setRange(getStartTime(DrarobexPromotionManagerActivity.this),
                                        getEndTime(DrarobexPromotionManagerActivity.this))
                                .setListener(getDateSelectListener(DrarobexPromotionManagerActivity.this)).build();
                        if (dateScrollerDialog == null || dateScrollerDialog.isAdded()) {
                            return;
                        }
                        dateScrollerDialog.show(getSupportFragmentManager(), "year_month_day");
                        return;
                    case R.id.promotion_withdraw_button:
                        // A full-width dialog at the bottom of the screen that lists the
                        // withdrawal methods enabled in payType.
                        final Dialog dialog = new Dialog(DrarobexPromotionManagerActivity.this, R.style.dialog_default);
                        View accountDialog = LayoutInflater.from(DrarobexPromotionManagerActivity.this).inflate(R.layout.select_account_dialog_layout, null);
                        accountDialog.findViewById(R.id.select_method_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        ((TextView) accountDialog.findViewById(R.id.select_account_title)).setText(R.string.select_method);
                        // Each method row is shown only when its bit is set in payType.
                        if ((payType & 1) == 1) {
                            ((TextView) accountDialog.findViewById(R.id.first_pay_title)).setText(R.string.usdt_method);
                            ((TextView) accountDialog.findViewById(R.id.first_pay_title_hit)).setText(R.string.usdt_method_hit);
                            ((ImageView) accountDialog.findViewById(R.id.first_pay)).setImageResource(R.drawable.usdt_method_icon);
                            accountDialog.findViewById(R.id.first_pay_group).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Request code 1 is the one onActivityResult checks. Only this
                                    // path also passes usdtRate; the second method's intent does
                                    // not.
                                    startActivityForResult(new Intent(DrarobexPromotionManagerActivity.this, DrarobexGetIncomeActivity.class).putExtra(DrarobexGetIncomeActivity.MODEL_EXTRA, 1).putExtra(DrarobexGetIncomeActivity.MONEY_EXTRA, balance).putExtra(DrarobexGetIncomeActivity.USDT_RATE_EXTRA, usdtRate), 1);
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            accountDialog.findViewById(R.id.first_pay_group).setVisibility(View.GONE);
                        }
                        if ((payType & 2) == 2) {
                            ((ImageView) accountDialog.findViewById(R.id.second_pay)).setImageResource(R.drawable.alipay_method_icon);
                            ((TextView) accountDialog.findViewById(R.id.second_pay_title)).setText(R.string.alipay_method);
                            ((TextView) accountDialog.findViewById(R.id.second_pay_title_hit)).setText(R.string.alipay_method_hit);
                            accountDialog.findViewById(R.id.second_pay_group).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivityForResult(new Intent(DrarobexPromotionManagerActivity.this, DrarobexGetIncomeActivity.class).putExtra(DrarobexGetIncomeActivity.MODEL_EXTRA, 2).putExtra(DrarobexGetIncomeActivity.MONEY_EXTRA, balance), 1);
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            accountDialog.findViewById(R.id.second_pay_group).setVisibility(View.GONE);
                        }
                        // The third method row is hidden in every case.
                        accountDialog.findViewById(R.id.third_pay_group).setVisibility(View.GONE);
                        dialog.setContentView(accountDialog);
                        // The params are read after setContentView because the view was inflated
                        // with no parent and only gets layout params once the dialog attaches it.
                        // The width is then widened to the full screen width.
                        ViewGroup.LayoutParams params = accountDialog.getLayoutParams();
                        params.width = getResources().getDisplayMetrics().widthPixels;
                        accountDialog.setLayoutParams(params);
                        dialog.getWindow().setGravity(Gravity.BOTTOM);
                        dialog.show();
                        return;
                    case R.id.quick_month_group:
                        defaultRange = false;
                        // start of today minus 30 days
                        long monthStart = AppUtils.getTodayStartMillis() - 2592000000L;
                        long monthEnd = System.currentTimeMillis();
                        // The bounds are passed in directly, so the request does not depend on
                        // applyDateRange running first; applyDateRange then updates the label, the
                        // picker range and the cursor.
                        requestPromotions(true, monthStart, monthEnd);
                        applyDateRange(monthStart, monthEnd);
                        return;
                    case R.id.quick_week_group:
                        defaultRange = false;
                        // start of today minus 6 days
                        long weekStart = AppUtils.getTodayStartMillis() - 518400000L;
                        long weekEnd = System.currentTimeMillis();
                        requestPromotions(true, weekStart, weekEnd);
                        applyDateRange(weekStart, weekEnd);
                        return;
                    default:
                        return;
                }
            }
        };
        findViewById(R.id.quick_week_group).setOnClickListener(listener);
        findViewById(R.id.quick_month_group).setOnClickListener(listener);
        findViewById(R.id.promotion_data_select_group).setOnClickListener(listener);
        withdrawButton.setOnClickListener(listener);
        noDetailView = findViewById(R.id.promotion_no_detail_view);
        // The label reads as the whole period until a range is chosen.
        dataContentText.setText(R.string.app_all);
        detailList = findViewById(R.id.promotion_detail_list);
        detailList.setLayoutManager(new LinearLayoutManager(this));
        // Every amount shows 0 here because the fields start at 0; real values arrive with the
        // first reply through updateViews.
        currentIncomeText.setText(String.format("%.1f", balance / 100.0));
        totalMoneyText.setText(String.format("%.1f", totalMoney / 100.0));
        proxyMoneyText.setText(String.format("%.1f", proxyMoney / 100.0));
        registerNumText.setText(String.valueOf(registerCount));
        headIncomeText.setText(String.format(getString(R.string.income_money), currentTotalMoney / 100.0));
        headDirectIncomeText.setText(String.format(getString(R.string.derect_income_detail), directMoney / 100.0));
        headProxyIncomeText.setText(String.format(getString(R.string.proxy_income_detail), currentProxyMoney / 100.0));
        headRewardIncomeText.setText(String.format(getString(R.string.rewards_income_detail), rewardMoney / 100.0));
        // The first load has init set and uses the default range, so no bounds are sent.
        requestPromotions(true, startTime, cursorTime);
    }

    /**
     * Sets loading and clears loadFailed before sending, so the scroll listener does not fire
     * again in the meantime. Only init loads show the blocking loading dialog, and the callback
     * dismisses it. For example, after the week button defaultRange is false, and the params are
     * init=1, start_time and end_time as millisecond strings, and count=10; a default-range page
     * from scrolling sends only end_time set to cursorTime and count=10.
     */
    public final void requestPromotions(final boolean init, long start, long end) {
        this.loading = true;
        this.loadFailed = false;
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        Map<String, String> params = new ArrayMap<>();
        if (init) {
            params.put("init", "1");
            LoadingDialog.show(this, getText(R.string.string_loading), null);
        }
        // With the default range, a full load sends no bounds and the server chooses the period;
        // a later page sends only its cursor as the end bound.
        if (!defaultRange) {
            params.put("start_time", String.valueOf(start));
            params.put("end_time", String.valueOf(end));
        } else if (!init) {
            params.put("end_time", String.valueOf(end));
        }
        params.put("count", "10");
        pendingRequest = new HttpRequest();
        // The callback is given this load's init flag, which decides whether the reply resets the
        // list or appends to it.
        pendingRequest.setCallback(new PromotionPageCallback(this, init));
        pendingRequest.send(HeaderUtils.getPromotionUrl(), HeaderUtils.buildParams(params));
    }

    /**
     * Resets cursorTime to the end of the range so paging restarts from the top of the new range;
     * both ends of the label go through formatDate.
     */
    public final void applyDateRange(long start, long end) {
        this.startTime = start;
        this.endTime = end;
        this.cursorTime = end;
        this.dataContentText.setText(formatDate(this.startTime) + " " + getString(R.string.to) + " " + formatDate(this.endTime));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a withdrawal, balances change, so everything is reloaded with
        // init set.
        if (resultCode == RESULT_OK && requestCode == 1) {
            requestPromotions(true, startTime, endTime);
        }
    }

    /**
     * Redraws after a reply or a failure. With init set it also refreshes the header amounts and
     * the withdraw button, and drops the current adapter so a new one is built; otherwise an
     * existing adapter is updated in place. A null or empty list hides the list and shows either
     * the error text with a retry or the empty text.
     */
    public final void updateViews(boolean init) {
        if (init) {
            balanceHintText.setText(String.format(getString(R.string.get_income_hit), minMoney / 100.0));
            totalMoneyText.setText(String.format("%.1f", totalMoney / 100.0));
            proxyMoneyText.setText(String.format("%.1f", proxyMoney / 100.0));
            currentIncomeText.setText(String.format("%.1f", balance / 100.0));
            registerNumText.setText(String.valueOf(registerCount));
            headIncomeText.setText(String.format(getString(R.string.income_money), currentTotalMoney / 100.0));
            headDirectIncomeText.setText(String.format(getString(R.string.derect_income_detail), directMoney / 100.0));
            headProxyIncomeText.setText(String.format(getString(R.string.proxy_income_detail), currentProxyMoney / 100.0));
            headRewardIncomeText.setText(String.format(getString(R.string.rewards_income_detail), rewardMoney / 100.0));
            // For example, a balance of 19999 against a minMoney of 20000 disables the button and
            // uses the hint colour, while 20000 enables it with white text.
            withdrawButton.setEnabled(balance >= minMoney);
            if (!(balance >= minMoney)) {
                withdrawButton.setTextColor(AppHelper.getColor(R.color.prom_hit));
            } else {
                withdrawButton.setTextColor(AppHelper.getColor(R.color.white_color));
            }
        }
        RecyclerView.Adapter adapter = detailList.getAdapter();
        if (init) {
            // Setting this to null makes the branch below build a fresh adapter for a full reload.
            adapter = null;
        }
        if (promotionList == null || promotionList.size() == 0) {
            noDetailView.setVisibility(View.VISIBLE);
            if (this.loadFailed) {
                noDetailView.setText(R.string.load_error);
                noDetailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry repeats a full load from the current start time up to the
                        // cursor.
                        requestPromotions(true, startTime, cursorTime);
                    }
                });
            } else {
                noDetailView.setText(R.string.promotion_no_detail);
            }
            detailList.setVisibility(View.GONE);
            return;
        }
        noDetailView.setVisibility(View.GONE);
        detailList.setVisibility(View.VISIBLE);
        if (adapter == null) {
            // A click on the adapter's footer requests the next page from cursorTime, just as the
            // scroll trigger does.
            PromotionListAdapter promotionListAdapter = new PromotionListAdapter(this, promotionList, hasMore, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPromotions(false, startTime, cursorTime);
                }
            });
            detailList.setAdapter(promotionListAdapter);
        } else {
            PromotionListAdapter promotionAdapter = (PromotionListAdapter) adapter;
            // On a failed page the rows stay as they were and the footer switches to its error
            // state.
            if (loadFailed) {
                promotionAdapter.setLoadingMore(false);
                promotionAdapter.setLoadError(true);
            } else {
                promotionAdapter.setData(promotionList);
                promotionAdapter.setLoadingMore(false);
                promotionAdapter.setLoadError(false);
                promotionAdapter.hasMore = hasMore;
            }
            // Rows may have been added and the footer may come or go, so every row is refreshed.
            promotionAdapter.notifyDataSetChanged();
        }
        // Each redraw replaces the listener of the one before, so one scroll asks once.
        detailList.clearOnScrollListeners();
        detailList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                // Example: with 10 items and the last visible item at position 9, 10 − 9 = 1 < 2,
                // so scrolling down requests a page. No page is requested while one is loading,
                // after a failure, when no more pages exist, when scrolling up, or when the list
                // holds a single item.
                if ((totalItemCount - lastItemPosition) < 2 && !loading && hasMore && !loadFailed && dy > 0 && totalItemCount > 1) {
                    ((PromotionListAdapter) recyclerView.getAdapter()).setLoadingMore(true);
                    requestPromotions(false, startTime, cursorTime);
                }
            }
        });
    }

    /**
     * Formats with dateFormat, so the result is yyyy-MM-dd in the device's default time zone.
     */
    public String formatDate(long timeInMillis) {
        Date date = new Date(timeInMillis);
        return this.dateFormat.format(date);
    }

    /**
     * A static nested class, so it holds only the activity reference passed in, and init is fixed
     * for each request. It writes results straight into the activity's fields and posts every view
     * update through AppHelper.runOnUiThread.
     */
    public static class PromotionPageCallback implements HttpCallback {

        private final DrarobexPromotionManagerActivity activity;
        private final boolean init;

        public PromotionPageCallback(DrarobexPromotionManagerActivity activity, boolean init) {
            this.activity = activity;
            this.init = init;
        }

        @Override
        public void onResult(HttpResponse httpResponse, int status, Object data) {
            switch (status) {
                // A failure clears loading and sets loadFailed, then redraws without init, so the
                // header values stay and the list shows its error state.
                case HttpRequest.STATUS_FAILED:
                    activity.loading = false;
                    activity.loadFailed = true;
                    if (init) {
                        LoadingDialog.dismiss();
                    }
                    AppHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshViews();
                        }
                    });
                    break;
                // The body goes to AppUtils.parseResponse, which reports to onSuccess or onFailure
                // below.
                case HttpRequest.STATUS_BODY:
                    if (init) {
                        LoadingDialog.dismiss();
                    }
                    AppUtils.parseResponse((String) data, new PromotionResponseCallback());
                    break;
            }
        }

        public class PromotionResponseCallback implements ResponseCallback {

            @Override
            public void onSuccess(JSONObject object) {
                // The balance, the totals, the count and the threshold update on every reply; with
                // org.json, a missing key reads as 0.
                activity.balance = object.optInt("balance");
                activity.registerCount = object.optInt("reg_count");
                activity.totalMoney = object.optInt("total_money");
                activity.proxyMoney = object.optInt("proxy_money");
                activity.minMoney = object.optInt("min_money");
                // The period amounts, the pay methods and the rate are read only on a full load,
                // so later pages keep the values from that load.
                if (init) {
                    activity.currentTotalMoney = object.optInt("current_total_money");
                    activity.currentProxyMoney = object.optInt("current_proxy_money");
                    activity.directMoney = object.optInt("current_direct_money");
                    activity.rewardMoney = object.optInt("current_reward_money");
                    activity.payType = object.optInt("pay_type");
                    activity.usdtRate = object.optDouble("usdt_rate");
                }
                // The server's time becomes the end bound for the next page, and has_more decides
                // whether the scroll listener keeps asking for pages.
                activity.cursorTime = object.optLong("time");
                activity.hasMore = object.optBoolean("has_more");
                // A full load empties the existing list before adding rows, so rows from the
                // previous range are not kept.
                if (init) {
                    if (activity.promotionList != null) {
                        activity.promotionList.clear();
                    } else {
                        activity.promotionList = new ArrayList<>();
                    }
                }
                JSONArray listArray = object.optJSONArray("list");
                if (listArray != null && listArray.length() > 0) {
                    for (int i = 0; i < listArray.length(); i++) {
                        // A page that arrives before any full load still gets a list to append to.
                        if (activity.promotionList == null) {
                            activity.promotionList = new ArrayList<>();
                        }
                        JSONObject itemObject = listArray.optJSONObject(i);
                        PromotionDetail promotionDetail = new PromotionDetail();
                        promotionDetail.type = itemObject.optInt("type");
                        promotionDetail.orderType = itemObject.optString("order_type");
                        promotionDetail.orderTypeExt = itemObject.optInt("order_type_ext");
                        promotionDetail.ratio = itemObject.optInt("ratio");
                        promotionDetail.chargeNum = itemObject.optInt("chargeNum");
                        promotionDetail.isFirst = itemObject.optBoolean("isFirst");
                        promotionDetail.orderId = itemObject.optString("order_id");
                        promotionDetail.money = itemObject.optInt("money");
                        promotionDetail.time = itemObject.optLong("time");
                        activity.promotionList.add(promotionDetail);
                    }
                }
                // loading is cleared before the redraw is posted, so the new scroll listener is
                // able to request again.
                activity.loading = false;
                AppHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DrarobexPromotionManagerActivity.updateViewsStatic(activity, init);
                    }
                });
            }

            @Override
            public void onFailure(int error, String message) {
                // As for a failed request: loading ends and the error state offers a retry.
                activity.loading = false;
                activity.loadFailed = true;
                AppHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews();
                    }
                });
            }
        }

        /**
         * Redraws with init false; it runs after failures, so the header values stay and an
         * existing adapter shows its error footer.
         */
        public final void refreshViews() {
            DrarobexPromotionManagerActivity.updateViewsStatic(activity, false);
        }
    }

    /**
     * These static accessors and forwarders let the anonymous listeners reach the activity's state
     * and methods through an explicit activity instance.
     */
    public static OnDateSelectedListener getDateSelectListener(DrarobexPromotionManagerActivity activity) {
        return activity.dateSelectListener;
    }

    public static long getStartTime(DrarobexPromotionManagerActivity activity) {
        return activity.startTime;
    }

    public static long getEndTime(DrarobexPromotionManagerActivity activity) {
        return activity.endTime;
    }

    public static void loadPromotions(DrarobexPromotionManagerActivity activity, boolean init, long start, long end) {
        activity.requestPromotions(init, start, end);
    }

    public static void setDateRange(DrarobexPromotionManagerActivity activity, long start, long end) {
        activity.applyDateRange(start, end);
    }

    public static void updateViewsStatic(DrarobexPromotionManagerActivity activity, boolean init) {
        activity.updateViews(init);
    }
}
