/*
 * Looks up the text view of a search suggestion row once, so the adapter can bind the text of a
 * recycled row without looking it up again.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abglvcha.main.R;

/**
 * One row of search suggestions (search_item_layout).
 */
public class SearchItemHolder extends RecyclerView.ViewHolder {
    public TextView textView;

    public SearchItemHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.search_item_text);
    }
}
