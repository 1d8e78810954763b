package com.drarobex.main.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.abglvcha.main.R;
import com.drarobex.main.activity.DrarobexChangeModelActivity;
import com.drarobex.main.activity.MainActivity;

import unnamed.AppHelper;
import unnamed.NodeManager;
import unnamed.RequestCallback;
import unnamed.UserSession;

/**
 * The main tab: the line (region) in use with the connection mode, the connection state and the
 * connect button. The VPN permission is asked through the activity with request 102, so that
 * MainActivity's onActivityResult starts LchaService. The line group opens the mode and region
 * screen with request 101, whose result makes MainActivity refresh the lines.
 */
public class MainFragment extends BaseFragment {
    public TextView lineNameView;
    public TextView modelView;
    public TextView connectStateView;
    public TextView connectButton;
    /**
     * The uid whose line list was asked for.
     */
    public String linesUid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The regions, picks and mode saved by an earlier run. Loading resets the connection, so
        // it is skipped while a tunnel is using them.
        if (!AppHelper.isVpnRunning()) {
            NodeManager.getInstance().loadSettings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.main_fragment_layout, container, false);
        lineNameView = contentView.findViewById(R.id.main_fragment_line_name);
        modelView = contentView.findViewById(R.id.main_fragment_model);
        connectStateView = contentView.findViewById(R.id.main_fragment_connect_state);
        connectButton = contentView.findViewById(R.id.main_fragment_connect_button);
        contentView.findViewById(R.id.main_fragment_line_group).setOnClickListener(v -> openChangeModel());
        connectButton.setOnClickListener(v -> onConnectClick());
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLines();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A login or a start or stop of the tunnel may have happened on another screen.
        refreshUserData();
        updateConnectState();
    }

    /**
     * Connects when no tunnel runs, otherwise disconnects. Without a granted VPN permission the
     * system asks for it and MainActivity gets its answer as request 102; with the permission
     * already granted the activity gets the OK result at once, the same way.
     */
    public void onConnectClick() {
        Activity activity = getActivity();
        if (!AppHelper.isActivityValid(activity)) {
            return;
        }
        if (AppHelper.isVpnRunning()) {
            AppHelper.disconnect();
            updateConnectState();
            return;
        }
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            // Started on the activity, not the fragment, so the request code reaches
            // MainActivity unchanged.
            activity.startActivityForResult(intent, 102);
        } else {
            ((MainActivity) activity).onActivityResult(102, Activity.RESULT_OK, null);
        }
    }

    /**
     * The mode and region screen sets result 1, on which MainActivity calls refreshLines.
     */
    public void openChangeModel() {
        Activity activity = getActivity();
        if (!AppHelper.isActivityValid(activity)) {
            return;
        }
        activity.startActivityForResult(new Intent(activity, DrarobexChangeModelActivity.class), 101);
        activity.overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
    }

    /**
     * Shows the region in use and the connection mode.
     */
    public void refreshLines() {
        if (lineNameView == null) {
            return;
        }
        NodeManager nodeManager = NodeManager.getInstance();
        lineNameView.setText(nodeManager.getRegionName());
        int model = nodeManager.getSelectModel();
        modelView.setText(model == 2 ? R.string.vpnui_model_safe
                : model == 3 ? R.string.vpnui_model_app : R.string.vpnui_model_speed);
    }

    /**
     * The line list belongs to the user: it is asked for once for each user with a uid while the tab lives,
     * when the tab shows and on event 1000.
     */
    public void refreshUserData() {
        String uid = UserSession.getInstance().getUid();
        if (TextUtils.isEmpty(uid) || uid.equals(linesUid)) {
            return;
        }
        linesUid = uid;
        NodeManager.getInstance().requestNodeList(new RequestCallback() {
            @Override
            public void onSuccess() {
                refreshLines();
            }

            @Override
            public void onFailure(int code, String message) {
                // Asked again on the next refresh.
                linesUid = null;
                if (isAdded()) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Not running, running while the tunnel is not up yet, or connected. The button disconnects
     * whenever a tunnel runs.
     */
    public void updateConnectState() {
        if (connectStateView == null) {
            return;
        }
        if (AppHelper.isConnected()) {
            connectStateView.setText(R.string.vpnui_state_connected);
        } else if (AppHelper.isVpnRunning()) {
            connectStateView.setText(R.string.vpnui_state_connecting);
        } else {
            connectStateView.setText(R.string.vpnui_state_disconnected);
        }
        connectButton.setText(AppHelper.isVpnRunning() ? R.string.vpnui_disconnect : R.string.vpnui_connect);
    }
}
