/*
 * Lets the user pick which of nine launcher entries represents the app by enabling that entry's
 * component, disabling the one in use before and asking the launcher to refresh. The chosen item
 * id is kept in the selected_icon preference; id 0 is the WelcomeActivity entry and the default.
 * onCreate builds a three-column grid of tappable cells and marks the stored choice. If that
 * choice is not the default, it also activates a recovery button that switches back to id 0.
 * currentIcon, previousIcon and selectedCheckView track the choice and its check mark across
 * clicks.
 */
package com.drarobex.main.activity;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.IconItem;
import unnamed.PreferenceStore;

public class DrarobexIconMaskActivity extends BaseActivity {
    /**
     * Cells per grid row, and also each row's weight sum, so each cell takes one third of the
     * width.
     */
    public static int COLUMN_COUNT = 3;

    /**
     * Id of the chosen item, mirrored in the selected_icon preference.
     */
    public int selectedIconId;

    public ImageView selectedCheckView;

    public ViewGroup recoveryButton;

    public LinearLayout gridContainer;

    /**
     * Item whose component is in use; null if the stored id matched no item.
     */
    public IconItem currentIcon;

    /**
     * The choice before the latest click, whose component onIconSelected disables.
     */
    public IconItem previousIcon;

    public PackageManager packageManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_mask);

        gridContainer = findViewById(R.id.icon_mask_content);
        recoveryButton = findViewById(R.id.icon_mask_recovery_button);

        // Defaults to 0, the WelcomeActivity entry, when nothing has been stored.
        selectedIconId = PreferenceStore.getInstance().getInt("selected_icon", 0);

        packageManager = getApplicationContext().getPackageManager();

        // Shared by the click handlers: it is the entry turned off when no previous item is known,
        // and the one turned back on by recovery.
        ComponentName welcomeComponent = new ComponentName(getBaseContext(), "com.drarobex.main.activity.WelcomeActivity");

        List<IconItem> iconItems = new ArrayList<IconItem>();

        {//启动页
            // Item ids run from 0 to 8 in list order and become the cell view ids;
            // onRecoveryClicked relies on this to find the default cell by id 0.
            IconItem iconItem = new IconItem(this,
                    0,
                    R.drawable.loop_icon,
                    R.string.app_name,
                    "com.drarobex.main.activity.WelcomeActivity");

            iconItems.add(iconItem);
        }

        {//文件
            IconItem iconItem = new IconItem(this,
                    1,
                    R.drawable.icon_mask_file,
                    R.string.icon_mask_file,
                    "com.drarobex.main.file");
            iconItems.add(iconItem);
        }

        {//安全
            IconItem iconItem = new IconItem(this,
                    2,
                    R.drawable.icon_mask_safe,
                    R.string.icon_mask_safe,
                    "com.drarobex.main.safe");
            iconItems.add(iconItem);
        }

        {//邮箱
            IconItem iconItem = new IconItem(this,
                    3,
                    R.drawable.icon_mask_email,
                    R.string.icon_mask_email,
                    "com.drarobex.main.email");
            iconItems.add(iconItem);
        }

        {//收藏
            IconItem iconItem = new IconItem(this,
                    4,
                    R.drawable.icon_mask_favorites,
                    R.string.icon_mask_favorites,
                    "com.drarobex.main.favorites");
            iconItems.add(iconItem);
        }

        {//读取
            IconItem iconItem = new IconItem(this,
                    5,
                    R.drawable.icon_mask_read,
                    R.string.icon_mask_read,
                    "com.drarobex.main.read");
            iconItems.add(iconItem);
        }

        {//横幅
            IconItem iconItem = new IconItem(this,
                    6,
                    R.drawable.icon_mask_banner,
                    R.string.icon_mask_banner,
                    "com.drarobex.main.banner");
            iconItems.add(iconItem);
        }

        {//订单
            IconItem iconItem = new IconItem(this,
                    7,
                    R.drawable.icon_mask_oder,
                    R.string.icon_mask_oder,
                    "com.drarobex.main.oder");
            iconItems.add(iconItem);
        }

        {//地图
            IconItem iconItem = new IconItem(this,
                    8,
                    R.drawable.icon_mask_map,
                    R.string.icon_mask_map,
                    "com.drarobex.main.map");
            iconItems.add(iconItem);
        }



        // x counts the cells in the current row. With nine items, rows start at i 0, 3 and 6 and
        // are added after i 2, 5 and 8; setting x to -1 lets the loop's x++ bring it back to 0.
        int i, x;
        ViewGroup row = null;
        for (i = 0, x = 0; i < iconItems.size(); i++, x++) {
            if (x == 0) {
                row = createRowLayout();
            }
            final IconItem item = iconItems.get(i);
            View itemView = LayoutInflater.from(this).inflate(R.layout.icon_mask_grid_view_item, null, false);
            itemView.setId(item.id);

            ImageView checkBox = itemView.findViewById(R.id.icon_mask_grid_item_check);
            if (item.id == selectedIconId) {
                checkBox.setImageResource(R.drawable.node_background);
                selectedCheckView = checkBox;

                currentIcon = item;

                // The recovery button becomes clickable only when the stored id is not the default
                // and matches an item.
                if (selectedIconId != 0) {
                    // 恢复按钮可用
                    recoveryButton.setClickable(true);
                    recoveryButton.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                }
            } else {
                checkBox.setImageResource(0);
            }
            ImageView iconImage = itemView.findViewById(R.id.icon_mask_grid_item_img);
            iconImage.setBackgroundResource(item.iconRes);

            TextView nameText = itemView.findViewById(R.id.icon_mask_grid_item_name);
            nameText.setText(item.labelRes);

            // Zero width with weight 1 splits the row evenly, so a shorter last row keeps its
            // cells at one third width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            row.addView(itemView, params);
            if (x + 1 == COLUMN_COUNT || i == iconItems.size() - 1) {
                gridContainer.addView(row);
                x = -1;
                row = null;
            }
            // The tag carries the IconItem to onIconSelected.
            itemView.setTag(item);

            itemView.setOnClickListener(view -> {
                onIconSelected(welcomeComponent, view);
            });

        }

        // The recovery listener is attached only in this case; a choice made later on this screen
        // does not attach one.
        if (recoveryButton.isClickable()) {
            recoveryButton.setOnClickListener(view -> {
                onRecoveryClicked(welcomeComponent, view);
            });
        }
    }

    public final void disableComponent(ComponentName component) {
        // Skips the call when the component is already disabled; DONT_KILL_APP keeps the app's
        // process running after the change.
        if (packageManager.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            return;
        }
        packageManager.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public final void enableComponent(ComponentName component) {
        // The same check for the enabled state; a component in its default state is still set
        // explicitly.
        if (packageManager.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return;
        }
        packageManager.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public final LinearLayout createRowLayout() {
        LinearLayout row = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        row.setWeightSum(COLUMN_COUNT);
        params.topMargin = AppUtils.dpToPx(21);
        row.setLayoutParams(params);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    public final void onIconSelected(ComponentName welcomeComponent, View itemView) {
        // Tapping the cell that is already chosen returns early, leaving previousIcon equal to
        // currentIcon.
        previousIcon = currentIcon;

        currentIcon = (IconItem) itemView.getTag();

        if (currentIcon == previousIcon) {
            return;
        }

        ImageView checkBox = itemView.findViewById(R.id.icon_mask_grid_item_check);
        checkBox.setImageResource(R.drawable.node_background);
        if (selectedCheckView != null) {
            selectedCheckView.setImageResource(0);
        }
        selectedCheckView = checkBox;

        PreferenceStore.getInstance().putInt("selected_icon", currentIcon.id);

        selectedIconId = currentIcon.id;
        
        // The new entry is enabled before the old one is disabled, so at no point are both off.
        enableComponent(currentIcon.component);
        
        // With no previous item, the stored id matched no cell, so the default welcome entry is
        // the one turned off.
        if (previousIcon != null) {
            disableComponent(previousIcon.component);
        } else {
            disableComponent(welcomeComponent);
        }

        AppHelper.refreshLauncher();
    }

    public final void onRecoveryClicked(ComponentName welcomeComponent, View view) {
        // Null when the stored id matched no item, so there is no component to turn off. With the
        // default entry already current there is nothing to recover.
        if (currentIcon == null || currentIcon.id == 0) {
            return;
        }

        // As in onIconSelected, the default entry is enabled before the current one is disabled.
        PreferenceStore.getInstance().putInt("selected_icon", 0);

        selectedIconId = 0;

        enableComponent(welcomeComponent);
        disableComponent(currentIcon.component);

        // The default cell (view id 0) becomes the current one and takes the check mark.
        View defaultView = gridContainer.findViewById(0);
        currentIcon = (IconItem) defaultView.getTag();
        // selectedCheckView is set wherever currentIcon is, so it is not null here.
        selectedCheckView.setImageResource(0);
        selectedCheckView = defaultView.findViewById(R.id.icon_mask_grid_item_check);
        selectedCheckView.setImageResource(R.drawable.node_background);

        AppHelper.refreshLauncher();
    }
}
