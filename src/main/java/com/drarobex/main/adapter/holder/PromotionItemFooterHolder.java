package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abglvcha.main.R;

/**
 * The footer row of the paged promotion and withdraw lists: loading, no more, or a tappable error.
 */
public class PromotionItemFooterHolder extends RecyclerView.ViewHolder {
    public TextView footerText;

    public PromotionItemFooterHolder(View itemView) {
        super(itemView);
        footerText = itemView.findViewById(R.id.promotion_footer_text);
    }
}
