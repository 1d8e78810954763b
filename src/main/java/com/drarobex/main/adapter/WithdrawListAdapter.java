/*
 * Lists withdrawal records followed by one footer row that reports loading, a load error with
 * retry, or the end of the list. Positions inside the item list use view type 1 and the position
 * after them uses type 2, which onCreateViewHolder maps to the item or footer holder. Callers
 * change state through setItems, setLoading and setLoadError, none of which notifies the adapter,
 * so the caller must refresh the list afterward. Tapping an item opens the detail activity with
 * its record as the "data" extra.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.abglvcha.main.R;
import com.drarobex.main.activity.DrarobexWithdrawDetailActivity;
import com.drarobex.main.adapter.holder.PromotionItemFooterHolder;
import com.drarobex.main.adapter.holder.WithdrawItemHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import unnamed.WithdrawRecord;

public class WithdrawListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor and setItems copy the caller's elements into this list, so later changes to
     * the caller's list do not show here.
     */
    public ArrayList items = new ArrayList();
    public boolean hasMore;
    public View.OnClickListener retryListener;
    public boolean loadError = false;
    public Context context;
    public boolean loading = false;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public WithdrawListAdapter(Context context, ArrayList items, boolean hasMore, View.OnClickListener retryListener) {
        this.context = context;
        this.items.addAll(items);
        this.hasMore = hasMore;
        this.retryListener = retryListener;
    }

    public void setLoadError(boolean loadError) {
        this.loadError = loadError;
    }

    public void setItems(ArrayList items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }


    @Override
    public int getItemCount() {
        // The footer is hidden only when more pages exist and nothing is loading or has failed,
        // e.g. 10 items with hasMore idle give 10 rows, while loading gives 11 with the footer
        // last.
        return hasMore && !loading && !loadError ? items.size() : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the items is the footer, type 2.
        return position < items.size() ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof WithdrawItemHolder) {
            WithdrawItemHolder itemHolder = (WithdrawItemHolder) holder;
            WithdrawRecord record = (WithdrawRecord) items.get(position);

            // Any channel type other than 1 falls back to the second method string.
            if (record.channelType == 1) {
                itemHolder.methodText.setText(R.string.usdt_method);
            } else {
                itemHolder.methodText.setText(R.string.alipay_method);
            }

            // money is kept in hundredths, e.g. 1250 is shown as "12.5".
            itemHolder.amountText.setText(String.valueOf(record.money / 100.0));

            // No case sets the text for a status outside 1 to 4, so the view keeps whatever it
            // showed before.
            switch (record.status) {
                case 1:
                    itemHolder.statusText.setText(R.string.processing);
                    break;
                case 2:
                    itemHolder.statusText.setText(R.string.processed);
                    break;
                case 3:
                    itemHolder.statusText.setText(R.string.verification_failed);
                    break;
                case 4:
                    itemHolder.statusText.setText(R.string.account_error);
                    break;
            }

            itemHolder.timeText.setText(dateFormat.format(record.createTime));

            // The record is stored as the tag so the shared click handler can read it back.
            itemHolder.itemView.setTag(record);
            itemHolder.itemView.setOnClickListener(v -> onItemClick(v));
        } else if (holder instanceof PromotionItemFooterHolder) {
            PromotionItemFooterHolder footerHolder = (PromotionItemFooterHolder) holder;

            // An error takes precedence over loading; the retry listener is attached only in the
            // error state and removed otherwise, so a recycled footer does not keep it.
            if (loadError) {
                footerHolder.footerText.setText(R.string.load_error);
                if (items != null) {
                    footerHolder.footerText.setOnClickListener(retryListener);
                }
            } else {
                footerHolder.footerText.setOnClickListener(null);
                if (loading) {
                    footerHolder.footerText.setText(R.string.string_loading);
                } else {
                    footerHolder.footerText.setText(R.string.app_no_more);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 builds an item holder; every other type builds the footer.
        if (viewType == 1) {
            return new WithdrawItemHolder(LayoutInflater.from(context).inflate(R.layout.withdraw_item_layout, parent, false));
        } else {
            return new PromotionItemFooterHolder(LayoutInflater.from(context).inflate(R.layout.promotion_detail_item_footer_layout, parent, false));
        }
    }

    public final void onItemClick(View view) {
        WithdrawRecord record = (WithdrawRecord) view.getTag();
        context.startActivity(new Intent(context, DrarobexWithdrawDetailActivity.class).putExtra("data", record));
    }
}
