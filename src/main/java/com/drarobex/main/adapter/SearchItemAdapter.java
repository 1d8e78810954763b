/*
 * Shows search suggestion strings, bolding the first place each one contains the current keyword,
 * and starts a search with a row's text when it is tapped. The first row gets extra handling: a
 * trailing string resource is grayed and left out of the text that is searched.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.abglvcha.main.R;
import com.drarobex.main.View.SearchView;
import com.drarobex.main.adapter.holder.SearchItemHolder;

import java.util.List;

import unnamed.AppHelper;

public class SearchItemAdapter extends RecyclerView.Adapter<SearchItemHolder> {
    public Context context;
    public LayoutInflater inflater;
    /**
     * Raw list; each element is cast to String when bound.
     */
    public List items;
    public String keyword;

    public SearchItemAdapter(Context context, List items, String keyword) {
        this.context = context;
        this.items = items;
        this.keyword = keyword;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(SearchItemHolder holder, int position) {
        String text = (String) items.get(position);
        SpannableString style = new SpannableString(text);
        // indexOf finds only the first, case-sensitive match, e.g. keyword "ab" in "xab ab" bolds
        // characters 1 to 3 exclusive; an empty keyword matches at 0 with a zero-length span.
        int index = text.indexOf(keyword);
        if (index != -1) {
            StyleSpan ss = new StyleSpan(Typeface.BOLD);
            style.setSpan(ss, index, index + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (position == 0) {
            //第一个查询时
            String ext = context.getString(R.string.search_ext);
            // The grayed suffix stays visible, but the text passed to the click is cut before it,
            // e.g. "foo" followed by the suffix searches for "foo".
            index = text.indexOf(ext);
            if (index > -1) {
                ForegroundColorSpan span = new ForegroundColorSpan(AppHelper.getColor(R.color.gray_color));
                style.setSpan(span, index, index + ext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text = text.substring(0, index);
            }
        }
        holder.textView.setText(style);
        // The lambda needs an effectively final copy because text may have been reassigned above.
        String finalText = text;
        holder.itemView.setOnClickListener(v -> openSearchResult(finalText, v));
    }

    public final void openSearchResult(String text, View v) {
        // The adapter's context must be an Activity, or this cast fails on click.
        SearchView.startSearch((Activity) context, text);
    }

    @Override
    public SearchItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SearchItemHolder(inflater.inflate(R.layout.search_item_layout, parent, false));
    }

    public void setKeyword(String keyword) {
        // Only stores the keyword; rows restyle once they are bound again.
        this.keyword = keyword;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


}
