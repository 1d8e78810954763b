/*
 * Binds a selectable list of regions in which position 0 is an automatic entry with region id 0,
 * and each later position maps to regionIds[position - 1], read from the NodeManager singleton in
 * the constructor. Binding checks the row whose id equals the manager's selected region and
 * records that row in selectedPosition. A click stores the new id in the manager and restarts the
 * service when a connection is active. It then moves the check mark from the old row to the new
 * one, directly when the old holder is laid out and otherwise by asking for a rebind.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abglvcha.main.R;
import com.drarobex.main.LchaService;

import java.util.List;

import unnamed.AppHelper;
import unnamed.NodeManager;
import unnamed.AppUtils;
import unnamed.ImageLoader;
import unnamed.UserSession;

public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.RegionViewHolder> {
    public LayoutInflater inflater;
    public Context context;
    /**
     * Read once in the constructor and may be null, which getItemCount treats as having no regions
     * beyond the automatic row.
     */
    public Integer[] regionIds;
    /**
     * Position of the row currently drawn as checked, -1 until a bind or click sets it; the click
     * handler uses it to uncheck the previous row.
     */
    public int selectedPosition = -1;
    public RecyclerView recyclerView;

    public RegionAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.recyclerView = recyclerView;
        regionIds = NodeManager.getInstance().getRegionIds();
    }

    public static class RegionViewHolder extends RecyclerView.ViewHolder {
        public ImageView selectIcon;
        public ImageView image;
        public TextView title;
        public TextView hint;
        /**
         * Tracks whether this holder is drawn as checked; the click handler returns early when it
         * is true, so tapping the current choice does nothing.
         */
        public boolean selected;
        public View rootView;

        public RegionViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            selectIcon = itemView.findViewById(R.id.change_model_item_select);
            image = itemView.findViewById(R.id.change_model_item_img);
            title = itemView.findViewById(R.id.change_model_item_title);
            hint = itemView.findViewById(R.id.change_model_item_hit);
        }
    }

    @Override
    public void onBindViewHolder(RegionViewHolder holder, int position) {
        int regionId;
        // Row 0 is the automatic choice: it shows a hint formatted with the current region name
        // and uses id 0, so a selected region of 0 checks this row.
        if (position == 0) {
            holder.hint.setVisibility(View.VISIBLE);
            holder.hint.setText(String.format(AppHelper.getString(R.string.change_model_activity_hit), NodeManager.getInstance().getRegionName()));
            holder.image.setImageResource(R.drawable.region_auto);
            regionId = 0;
        } else {
            holder.hint.setVisibility(View.GONE);
            // Shifted by one for the automatic row, e.g. position 3 reads regionIds[2].
            regionId = regionIds[position - 1];
        }
        if (regionId == NodeManager.getInstance().getSelectRegion()) {
            holder.selectIcon.setImageResource(R.drawable.check_box_selected);
            holder.image.setBackgroundResource(R.drawable.node_background);
            holder.selected = true;
            selectedPosition = position;
        } else {
            // Holders are recycled, so the unchecked look and flag must be reset here or a reused
            // view would keep an earlier check.
            holder.selectIcon.setImageBitmap(null);
            holder.image.setBackgroundResource(R.drawable.node_background_not_auto);
            holder.selected = false;
        }
        // Only real regions load a remote image with a placeholder; row 0 keeps the local
        // automatic drawable set above.
        if (position != 0) {
            ImageLoader.with(holder.image).load(NodeManager.getInstance().getRegionUrl(regionId)).placeholder(R.drawable.region_default).into(holder.image);
        }
        holder.title.setText(NodeManager.getInstance().getRegionNameById(regionId));
        // The position is stored as a tag so the listener reads the position of the bound row when
        // the click happens.
        holder.rootView.setTag(position);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSession.getInstance().onUserAction();
                // this build always takes the region-switch branch
                if (2 == 2) {
                    // result is not used
                    if (UserSession.getInstance().getLotteryDelay() <= 0L) {
                    }
                    if (holder.selected) {
                        return;
                    }
                    int position = (int) v.getTag();
                    int regionId = 0;
                    if (position != 0) {
                        regionId = regionIds[position - 1];
                    }
                    // The new id is saved before the reconnect below starts, and before the rows
                    // are redrawn.
                    NodeManager.getInstance().setSelectRegion(regionId);
                    if (AppHelper.isConnected()) {
                        // restart the active connection with the new region
                        AppHelper.disconnect();
                        context.startService(new Intent(context, LchaService.class).setAction(LchaService.ACTION_START));
                    }
                    holder.selectIcon.setImageResource(R.drawable.check_box_selected);
                    holder.image.setBackgroundResource(R.drawable.node_background);
                    holder.selected = true;
                    // The old row may be off-screen, in which case no holder is found and
                    // notifyItemChanged rebinds it later, where the id comparison clears its
                    // check.
                    RegionViewHolder oldHolder = (RegionViewHolder) recyclerView.findViewHolderForLayoutPosition(selectedPosition);
                    if (oldHolder != null) {
                        oldHolder.selectIcon.setImageBitmap(null);
                        oldHolder.image.setBackgroundResource(R.drawable.node_background_not_auto);
                        oldHolder.selected = false;
                    } else {
                        notifyItemChanged(selectedPosition);
                    }
                    selectedPosition = position;
                    UserSession.getInstance().supportsChangeModel();
                    if (2 == 0) {
                        AppHelper.showLimitDialog((Activity) context);
                    }

                } else {
                    AppHelper.showLimitDialog((Activity) context);
                }
            }
        });

    }



    @Override
    public void onBindViewHolder(RegionViewHolder holder, int position, List<Object> payloads) {
        Log.d("TAG", "onBindViewHolder() called with: holder = [" + holder + "], position = [" + position + "], payloads = [" + payloads + "]");
       if (payloads.isEmpty()) {
           //payads.isempty
           onBindViewHolder(holder, position);
        } else {
            Bundle data = (Bundle) payloads.get(0);
           //如果data.containsKey
            if (data.containsKey("KEY_BOOLEAN")) {
                //data.getBoolean
                boolean selected = data.getBoolean("KEY_BOOLEAN");
               //再根据getBoolean设置holder.
                holder.selectIcon.setSelected(selected);
           }
       }
    }

    @Override
    public int getItemCount() {
        // One extra row for the automatic entry, so a null array still yields a count of 1 and,
        // for example, 5 ids yield 6 rows.
        if (regionIds == null) {
            return 1;
        }
        return regionIds.length + 1;
    }

    @Override
    public RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RegionViewHolder(inflater.inflate(R.layout.region_item_layout, parent, false));
    }
}
