/*
 * Reuses WithdrawListAdapter's item list, footer row, date format and retry handling, and replaces
 * only the type-1 row. Each PromotionDetail fills a row with a label chosen by type, the amount,
 * the order type with its ratio, and the time. setData and setLoadingMore only forward to the
 * parent's setters.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abglvcha.main.R;

import java.util.ArrayList;

import unnamed.PromotionDetail;

/**
 * Promotion income rows (view type 1) and, as in WithdrawListAdapter, one footer row (type 2) that
 * shows loading, no more, or a load error that retries when tapped.
 */
public class PromotionListAdapter extends WithdrawListAdapter {

    public PromotionListAdapter(Context context, ArrayList items, boolean hasMore, View.OnClickListener retryListener) {
        super(context, items, hasMore, retryListener);
    }

    public void setData(ArrayList items) {
        setItems(items);
    }

    public void setLoadingMore(boolean loadingMore) {
        setLoading(loadingMore);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any other view type, such as the footer, gets the parent's holder.
        if (viewType == 1) {
            return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.promotion_detail_item_layout, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding is chosen by holder class. Only ItemHolder rows read items, and all other rows
        // bind through the parent.
        if (holder instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) holder;
            PromotionDetail detail = (PromotionDetail) items.get(position);
            // Type 2 gets the proxy label, type 3 the rewards label, and any other value the
            // direct label.
            int label = detail.type == 2 ? R.string.proxy_income_detail
                    : detail.type == 3 ? R.string.rewards_income_detail : R.string.derect_income_detail;
            // money is kept in hundredths and divided by 100.0 before it goes into the label's
            // format string. For example, 1250 is passed as 12.5.
            itemHolder.moneyText.setText(String.format(context.getString(label), detail.money / 100.0));
            // The order type, a space, then the ratio with a percent sign. For example, a ratio of
            // 15 ends in " 15%".
            itemHolder.titleText.setText(detail.orderType + " " + detail.ratio + "%");
            // Uses the parent's shared dateFormat.
            itemHolder.timeText.setText(dateFormat.format(detail.time));
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView moneyText;
        public TextView timeText;

        public ItemHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.promotion_item_title);
            moneyText = itemView.findViewById(R.id.promotion_item_money);
            timeText = itemView.findViewById(R.id.promotion_item_time);
        }
    }
}
