package com.drarobex.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abglvcha.main.R;
import com.drarobex.main.adapter.holder.PromotionItemFooterHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import unnamed.PromotionDetail;

/**
 * Promotion income rows (view type 1) and one footer row (type 2) that shows loading, no more, or
 * a load error that retries when tapped.
 */
public class PromotionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList items = new ArrayList();
    public boolean hasMore;
    public View.OnClickListener retryListener;
    public boolean loadError = false;
    public boolean loadingMore = false;
    public Context context;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public PromotionListAdapter(Context context, ArrayList items, boolean hasMore, View.OnClickListener retryListener) {
        this.context = context;
        this.items.addAll(items);
        this.hasMore = hasMore;
        this.retryListener = retryListener;
    }

    public void setData(ArrayList items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public void setLoadError(boolean loadError) {
        this.loadError = loadError;
    }

    @Override
    public int getItemCount() {
        // As in WithdrawListAdapter: no footer only while more pages wait and nothing is loading.
        return hasMore && !loadingMore && !loadError ? items.size() : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.promotion_detail_item_layout, parent, false));
        }
        return new PromotionItemFooterHolder(LayoutInflater.from(context).inflate(R.layout.promotion_detail_item_footer_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) holder;
            PromotionDetail detail = (PromotionDetail) items.get(position);
            int label = detail.type == 2 ? R.string.proxy_income_detail
                    : detail.type == 3 ? R.string.rewards_income_detail : R.string.derect_income_detail;
            itemHolder.moneyText.setText(String.format(context.getString(label), detail.money / 100.0));
            itemHolder.titleText.setText(detail.orderType + " " + detail.ratio + "%");
            itemHolder.timeText.setText(dateFormat.format(detail.time));
        } else {
            TextView footerText = ((PromotionItemFooterHolder) holder).footerText;
            if (loadError) {
                footerText.setText(R.string.load_error);
                footerText.setOnClickListener(retryListener);
            } else {
                footerText.setOnClickListener(null);
                footerText.setText(loadingMore ? R.string.string_loading : R.string.app_no_more);
            }
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView moneyText;
        public TextView timeText;

        public ItemHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.promotion_item_title);
            moneyText = (TextView) itemView.findViewById(R.id.promotion_item_money);
            timeText = (TextView) itemView.findViewById(R.id.promotion_item_time);
        }
    }
}
