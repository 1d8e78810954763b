/*
 * Finds the four text views of a withdraw row once, when the holder is made. Binding a recycled
 * row then only sets their text.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abglvcha.main.R;

/**
 * One withdraw_item_layout row: method, amount, status and time.
 */
public class WithdrawItemHolder extends RecyclerView.ViewHolder {
    public TextView methodText;
    public TextView amountText;
    public TextView statusText;
    public TextView timeText;

    public WithdrawItemHolder(View itemView) {
        super(itemView);
        // A layout without one of these ids leaves that field null, because findViewById returns
        // null for an id it does not find.
        methodText = itemView.findViewById(R.id.withdraw_item_method);
        amountText = itemView.findViewById(R.id.withdraw_item_amount);
        statusText = itemView.findViewById(R.id.withdraw_item_status);
        timeText = itemView.findViewById(R.id.withdraw_item_time);
    }
}
