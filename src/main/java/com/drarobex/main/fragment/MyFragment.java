/*
 * Builds the account tab: the user's name and ID, the invite ID, a dot on the customer service
 * row, and rows that open other screens. The three refresh methods read the session and the unread
 * flag and redraw their views. They run once when the view is made and again on each resume, and
 * they return early before the view exists. All nine rows share one click handler, which drops
 * repeated taps and taps on a closing activity, and sends a user who is not logged in to the login
 * screen for the account's own pages.
 */
package com.drarobex.main.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.abglvcha.main.R;
import com.drarobex.main.activity.DrarobexAppModeActivity;
import com.drarobex.main.activity.DrarobexIconMaskActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexLoginActivity;
import com.drarobex.main.activity.DrarobexPromotionManagerActivity;
import com.drarobex.main.activity.DrarobexSettingActivity;
import com.drarobex.main.activity.DrarobexWithdrawHistoryActivity;

import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.UserSession;

/**
 * Context: 我的页面。用户信息、邀请与推广服务、客服消息角标，以及各功能入口
 */
public class MyFragment extends BaseFragment {
    public TextView userNameView;
    public TextView userIdView;
    public View copyIdView;
    public TextView inviteCodeView;
    public View messageBadge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.my_fragment_layout, container, false);
        userNameView = contentView.findViewById(R.id.my_fragment_user_name);
        userIdView = contentView.findViewById(R.id.my_fragment_user_id);
        copyIdView = contentView.findViewById(R.id.my_fragment_copy_id);
        inviteCodeView = contentView.findViewById(R.id.my_fragment_invite_code);
        messageBadge = contentView.findViewById(R.id.my_fragment_service_red);
        // One listener serves every row, and onEntryClick tells the rows apart by view id.
        View.OnClickListener listener = v -> onEntryClick(v);
        // Every id here must exist in my_fragment_layout, or setOnClickListener below is called on
        // null.
        int[] entries = {R.id.my_fragment_user_group, R.id.my_fragment_copy_id, R.id.my_fragment_invite,
                R.id.my_fragment_promotion, R.id.my_fragment_withdraw_history, R.id.my_fragment_app_mode,
                R.id.my_fragment_icon_mask, R.id.my_fragment_service, R.id.my_fragment_setting};
        for (int id : entries) {
            contentView.findViewById(id).setOnClickListener(listener);
        }
        // Filled before the view is returned, so the first frame already shows the session.
        refreshUserInfo();
        refreshServiceInfo();
        refreshMessageBadge();
        return contentView;
    }

    /**
     * Login, logout and the session check happen on other screens, so the page reads the session
     * again whenever it comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshUserInfo();
        refreshServiceInfo();
        refreshMessageBadge();
    }

    public void refreshUserInfo() {
        // The views are null until onCreateView has run, so an earlier call does nothing.
        if (userNameView == null) {
            return;
        }
        UserSession session = UserSession.getInstance();
        if (session.isLoggedIn()) {
            userNameView.setText(session.getAccount());
            userIdView.setText(getString(R.string.my_fragment_user_id, String.valueOf(session.getUserId())));
            userIdView.setVisibility(View.VISIBLE);
            copyIdView.setVisibility(View.VISIBLE);
        } else {
            userNameView.setText(R.string.my_fragment_login);
            // A guest sees the login prompt in place of a name, and the ID and copy button are
            // hidden because there is no ID to copy.
            userIdView.setVisibility(View.GONE);
            copyIdView.setVisibility(View.GONE);
        }
    }

    /**
     * The invite row shows the user's invite ID once there is an account.
     */
    public void refreshServiceInfo() {
        if (inviteCodeView == null) {
            return;
        }
        if (UserSession.getInstance().isLoggedIn()) {
            inviteCodeView.setText(getString(R.string.invite_friend_my_id, String.valueOf(UserSession.getInstance().getInviteCode())));
        } else {
            // Clears an invite ID left from an earlier session after a logout.
            inviteCodeView.setText(null);
        }
    }

    /**
     * The customer service row carries a dot while a reply is unread.
     */
    public void refreshMessageBadge() {
        if (messageBadge == null) {
            return;
        }
        messageBadge.setVisibility(AppHelper.hasUnreadMessage() ? View.VISIBLE : View.GONE);
    }

    public final void onEntryClick(View v) {
        // A tap flagged by AppUtils.isDoubleClick is dropped, and so is any tap while the activity
        // is null, finishing or destroyed, since every branch needs a live activity.
        if (AppUtils.isDoubleClick() || !AppHelper.isActivityValid(getActivity())) {
            return;
        }
        int id = v.getId();
        // Read once per tap, because the branches below test it.
        boolean loggedIn = UserSession.getInstance().isLoggedIn();
        if (id == R.id.my_fragment_copy_id) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the same user id that the ID row shows, under the clip label "id".
            clipboard.setPrimaryClip(ClipData.newPlainText("id", String.valueOf(UserSession.getInstance().getUserId())));
            Toast.makeText(getActivity(), R.string.my_fragment_copy_id, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.my_fragment_service) {
            AppHelper.openCustomerService(getActivity());
            // openCustomerService clears the unread flag, so redrawing now hides the dot without
            // waiting for onResume.
            refreshMessageBadge();
        } else if (id == R.id.my_fragment_setting) {
            // Settings, app mode and icon mask are tested before the login branch, so they open
            // for guests too.
            startActivity(new Intent(getActivity(), DrarobexSettingActivity.class));
        } else if (id == R.id.my_fragment_app_mode) {
            startActivity(new Intent(getActivity(), DrarobexAppModeActivity.class));
        } else if (id == R.id.my_fragment_icon_mask) {
            startActivity(new Intent(getActivity(), DrarobexIconMaskActivity.class));
        } else if (id == R.id.my_fragment_user_group || !loggedIn) {
            // The account's own pages (invite, promotion, withdrawals) need a login first.
            if (!loggedIn) {
                // Example: a guest tapping the invite row lands in this branch because !loggedIn
                // holds, and gets the login screen in mode 1 instead of the invite screen. A
                // logged-in user tapping the user group also lands here, and nothing happens.
                startActivity(new Intent(getActivity(), DrarobexLoginActivity.class).putExtra(DrarobexLoginActivity.MODEL_EXTRA_KEY, 1));
            }
        } else if (id == R.id.my_fragment_invite) {
            // Reached only with a login, since every guest tap on these rows was caught by the
            // branch above.
            startActivity(new Intent(getActivity(), DrarobexInviteFriendActivity.class));
        } else if (id == R.id.my_fragment_promotion) {
            startActivity(new Intent(getActivity(), DrarobexPromotionManagerActivity.class));
        } else if (id == R.id.my_fragment_withdraw_history) {
            startActivity(new Intent(getActivity(), DrarobexWithdrawHistoryActivity.class));
        }
    }
}
