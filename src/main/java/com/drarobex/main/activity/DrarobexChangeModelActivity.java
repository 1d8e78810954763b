/*
 * Lets the user choose the connection model stored in NodeManager: 1 highlights the speed button,
 * 2 the safe button and 3 the app button. The screen also lists regions through RegionAdapter. One
 * click handler serves the three mode buttons, the app-chooser link and the title-bar help button.
 * A mode switch may disconnect, then calls setSelectModel and updateModeViews(true), which
 * recolours the buttons and slides the highlight. handleMessage refreshes the first region row's
 * hint text with the selected region name when message 1001 arrives.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;
import com.drarobex.main.adapter.RegionAdapter;

import unnamed.AppHelper;
import unnamed.MessageDialog;
import unnamed.NodeManager;
import unnamed.UserSession;

public class DrarobexChangeModelActivity extends BaseActivity {
    /**
     * Its first child row holds the hint text that handleMessage rewrites.
     */
    public RecyclerView regionRecyclerView;
    /**
     * Highlight that sits under the selected mode button, placed by layout rules or moved by
     * translationX.
     */
    public ImageView backgroundView;
    /**
     * Visible only in model 3; a tap opens DrarobexAppModeActivity to pick the apps.
     */
    public View appModeDownView;
    public TextView speedModeButton;
    public TextView appModeButton;
    public TextView safeModeButton;

    /**
     * The help button shares the mode listener; onModeButtonClick's title_bar_right_group case
     * shows the help dialog.
     */
    private void initTitleBar(View.OnClickListener listener) {
        LoopTitleBar titleBar = findViewById(R.id.change_model_title);
        titleBar.setTitle(R.string.change_model_activity_title);
        titleBar.setRightButton(R.drawable.change_model_help, 0, R.string.change_mode_help, listener);
    }

    /**
     * Dispatches on the clicked view's id. Each mode case does nothing when that model is already
     * selected, so repeated taps neither disconnect nor animate.
     */
    private void onModeButtonClick(View view) {
        switch (view.getId()) {
            case R.id.app_model_down: // 应用模式选择分流应用
                startActivity(new Intent(this, DrarobexAppModeActivity.class));
                return;
            case R.id.change_model_app_mode: // 应用模式
                if (NodeManager.getInstance().getSelectModel() != 3) {
                    if (UserSession.getInstance().getLoginMode() == 2) {
                        UserSession.getInstance().getLotteryDelay();
                    } else {
                        UserSession.getInstance().supportsChangeModel();
                        if (2 == 0) {
                            AppHelper.showLimitDialog(this);
                            return;
                        }
                    }
                    // Entering app mode drops any active connection and asks the user to
                    // reconnect, whatever the previous model was.
                    if (AppHelper.isConnected()) {
                        AppHelper.disconnect();
                        Toast.makeText(this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
                    }
                    NodeManager.getInstance().setSelectModel(3);
                    updateModeViews(true);
                }
                return;
            case R.id.change_model_safe_mode: // 安全模式
                if (NodeManager.getInstance().getSelectModel() != 2) {
                    if (UserSession.getInstance().getLoginMode() != 2 ||
                            UserSession.getInstance().getLotteryDelay() <= 0L) {
                        UserSession.getInstance().supportsChangeModel();
                        if (2 == 0) {
                            AppHelper.showLimitDialog(this);
                            return;
                        }
                    }
                    // Entering safe mode also drops an active connection, whatever the previous
                    // model was.
                    if (AppHelper.isConnected()) {
                        AppHelper.disconnect();
                        Toast.makeText(this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
                    }
                    NodeManager.getInstance().setSelectModel(2);
                    updateModeViews(true);
                }
                return;
            case R.id.change_model_speed_mode: // 加速模式
                if (NodeManager.getInstance().getSelectModel() != 1) {
                    // Entering speed mode disconnects only when connected while in app mode (3).
                    // From safe mode, or when not connected, it just shows speed_model_toast and
                    // leaves any connection up.
                    if (AppHelper.isConnected() && NodeManager.getInstance().getSelectModel() == 3) {
                        AppHelper.disconnect();
                        Toast.makeText(this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.speed_model_toast), Toast.LENGTH_SHORT).show();
                    }
                    NodeManager.getInstance().setSelectModel(1);
                    updateModeViews(true);
                }
                return;
            case R.id.title_bar_right_group: // 帮助对话框
                // The dialog is captured by its own positive-button listener so that tapping it
                // dismisses the dialog. The message resource is rendered as HTML.
                MessageDialog dialog = MessageDialog.create(this);
                dialog.setTitle(R.string.change_model_tips);
                dialog.setMessage(Html.fromHtml(getString(R.string.change_model_content)));
                dialog.setPositiveText(getString(R.string.app_make_sure));
                dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return;
            default:
                return;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any other message code goes to BaseActivity's handling.
        if (msg.what != 1001) {
            return super.handleMessage(msg);
        }
        // Only the first row is touched, and only while its hint is visible. When the list has no
        // children yet, the message is still consumed, with no change.
        if (regionRecyclerView != null && regionRecyclerView.getChildCount() > 0) {
            TextView hintText = regionRecyclerView.getChildAt(0)
                    .findViewById(R.id.change_model_item_hit);
            if (hintText.getVisibility() == View.VISIBLE) {
                hintText.setText(String.format(AppHelper.getString(R.string.change_model_activity_hit),
                        NodeManager.getInstance().getSelectedRegionName()));
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Result code 1 is set before anything else, so the caller receives it however this screen
        // is closed.
        setResult(1);
        setContentView(R.layout.activity_change_model);
        View.OnClickListener clickListener = this::onModeButtonClick;

        initTitleBar(clickListener);
        safeModeButton = findViewById(R.id.change_model_safe_mode);
        appModeButton = findViewById(R.id.change_model_app_mode);
        speedModeButton = findViewById(R.id.change_model_speed_mode);
        appModeDownView = findViewById(R.id.app_model_down);
        backgroundView = findViewById(R.id.change_model_background_view);

        safeModeButton.setOnClickListener(clickListener);
        appModeButton.setOnClickListener(clickListener);
        speedModeButton.setOnClickListener(clickListener);
        appModeDownView.setOnClickListener(clickListener);
        // Passing false places the highlight with layout rules. Before layout, the positions that
        // the animation branch reads are not yet known.
        updateModeViews(false);

        regionRecyclerView = findViewById(R.id.change_model_recycle_view);
        regionRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // RegionAdapter also receives the RecyclerView itself.
        regionRecyclerView.setAdapter(new RegionAdapter(this, regionRecyclerView));
    }

    /**
     * A model other than 1, 2 or 3 changes nothing. Without animation, RelativeLayout rules place
     * the highlight: right-aligned for 1, no horizontal rule for 2, centred for 3. With animation,
     * translationX becomes the button's x minus the highlight's layout left, so the shift is
     * relative to wherever the rules put it. Example: highlight laid out right-aligned at left
     * 480, then safe chosen with its button at x 0, gives translationX -480.
     */
    public final void updateModeViews(boolean showBackgroundAnimation) {
        int model = NodeManager.getInstance().getSelectModel();
        RelativeLayout.LayoutParams bgParams =
                (RelativeLayout.LayoutParams) backgroundView.getLayoutParams();

        if (model == 1) {
            appModeDownView.setVisibility(View.INVISIBLE);
            safeModeButton.setTextColor(AppHelper.getColor(R.color.black_color));
            appModeButton.setTextColor(AppHelper.getColor(R.color.black_color));
            speedModeButton.setTextColor(AppHelper.getColor(R.color.white_color));

            if (!showBackgroundAnimation) {
                bgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                bgParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                backgroundView.setLayoutParams(bgParams);
            } else {
                backgroundView.animate().setDuration(300L)
                        .translationX(speedModeButton.getX() - backgroundView.getLeft())
                        .start();
            }
        } else if (model == 2) {
            appModeDownView.setVisibility(View.INVISIBLE);
            safeModeButton.setTextColor(AppHelper.getColor(R.color.white_color));
            speedModeButton.setTextColor(AppHelper.getColor(R.color.black_color));
            appModeButton.setTextColor(AppHelper.getColor(R.color.black_color));

            if (!showBackgroundAnimation) {
                bgParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                bgParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                backgroundView.setLayoutParams(bgParams);
            } else {
                backgroundView.animate().setDuration(300L)
                        .translationX(safeModeButton.getX() - backgroundView.getLeft())
                        .start();
            }
        } else if (model == 3) {
            // The app-chooser link fades in over 400 ms only when switching interactively; on
            // first display it just appears.
            appModeDownView.setVisibility(View.VISIBLE);
            if (showBackgroundAnimation) {
                appModeDownView.setAlpha(0F);
                appModeDownView.animate().alpha(1F).setDuration(400L).start();
            }

            safeModeButton.setTextColor(AppHelper.getColor(R.color.black_color));
            appModeButton.setTextColor(AppHelper.getColor(R.color.white_color));
            speedModeButton.setTextColor(AppHelper.getColor(R.color.black_color));

            if (!showBackgroundAnimation) {
                bgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                bgParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                backgroundView.setLayoutParams(bgParams);
            } else {
                backgroundView.animate().setDuration(300L)
                        .translationX(appModeButton.getX() - backgroundView.getLeft())
                        .start();
            }
        }
    }
}
