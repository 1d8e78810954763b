/*
 * Shows the settings screen, where one click listener sends the line, account-safety, password,
 * about and logout rows to their screens or actions. The account-safety and password rows need a
 * logged-in UserSession and otherwise show a toast. The logout row is hidden when no one is logged
 * in, and hidden again after a confirmed logout. onResume relabels the line hint from
 * NodeManager's node setting, so coming back from the node preference screen shows the current
 * choice.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.MessageDialog;
import unnamed.NodeManager;
import unnamed.UserSession;

public class DrarobexSettingActivity extends BaseActivity {
    public TextView lineHintText;
    public View.OnClickListener clickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_drarobex_setting);
        // Must run before the rows are wired, since each setOnClickListener call reads
        // clickListener at that moment and would otherwise get null.
        initClickListener();
        this.findViewById(R.id.setting_line).setOnClickListener(clickListener);
        this.findViewById(R.id.setting_account_safe).setOnClickListener(clickListener);
        this.findViewById(R.id.setting_change_password).setOnClickListener(clickListener);
        this.findViewById(R.id.setting_about).setOnClickListener(clickListener);

        if (!UserSession.getInstance().isLoggedIn()) {
            this.findViewById(R.id.setting_logout).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.setting_logout).setOnClickListener(clickListener);
        }
        // Assigned here because onResume, which runs after onCreate, writes to it.
        lineHintText = findViewById(R.id.setting_line_hit);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A setting of 1 shows the last-connected-line text and 2 shows the last-connected-region
        // text; any other value shows the best-line text.
        if (NodeManager.getInstance().getNodeSetting() == 1) {
            lineHintText.setText(R.string.last_connect_line);
        } else if (NodeManager.getInstance().getNodeSetting() == 2) {
            lineHintText.setText(R.string.last_connect_region);
        } else {
            lineHintText.setText(R.string.best_line);
        }
    }

    public void initClickListener() {
        clickListener = v -> handleClick(v);
    }


    /**
     * Dispatches by view id; an id that matches no row does nothing.
     */
    public final void handleClick(View view) {
        int id = view.getId();
        if (id == R.id.setting_line) {
            startActivity(new Intent(this, NodePreferenceSettingActivity.class));
        } else if (id == R.id.setting_account_safe) {
            if (!UserSession.getInstance().isLoggedIn()) {
                Toast.makeText(DrarobexSettingActivity.this, getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();

            } else {
                Intent intent = new Intent(this, DrarobexForgetPasswordActivity.class);
                intent.putExtra(DrarobexForgetPasswordActivity.EXTRA_ACCOUNT_SAFE, true);
                this.startActivity(intent);
            }
        } else if (id == R.id.setting_change_password) {
            if (!UserSession.getInstance().isLoggedIn()) {
                Toast.makeText(DrarobexSettingActivity.this, getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(this, DrarobexChangePasswordActivity.class));
            }
        } else if (id == R.id.setting_about) {
            startActivity(new Intent(this, DrarobexAboutActivity.class));
        } else if (id == R.id.setting_logout) {
            // The login is checked again at click time, since the session may have ended after the
            // row was wired.
            if (UserSession.getInstance().isLoggedIn()) {
                showLogoutDialog();
            }
        }
    }

    public final void showLogoutDialog() {
        MessageDialog dialog = MessageDialog.create(this);
        dialog.setTitle(R.string.my_fragment_logout_alert_title);
        dialog.setPositiveText(getString(R.string.my_fragment_logout_alert_logout));
        dialog.setMessage(R.string.my_fragment_logout_alert_content);
        dialog.setOnPositiveButtonClickListener(v -> onLogoutConfirmed(dialog, v));
        dialog.show();
    }

    /**
     * Hides the row after logout so it cannot be pressed again on this screen.
     */
    public final void onLogoutConfirmed(MessageDialog dialog, View v) {
        dialog.dismiss();
        UserSession.getInstance().logout();
        findViewById(R.id.setting_logout).setVisibility(View.GONE);
    }
}
