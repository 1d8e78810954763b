/*
 * Handles the invite-config reply by storing the server's hot_version and tips text in
 * PreferenceStore, where fetchInviteConfig and onCreate read them next time, then shows the tips
 * on the UI thread.
 */
package com.drarobex.main.activity;

import org.json.JSONObject;

import unnamed.AppHelper;
import unnamed.PreferenceStore;
import unnamed.ResponseCallback;

public class InviteConfigCallback implements ResponseCallback {

    private DrarobexInviteFriendActivity activity;

    public InviteConfigCallback(final  DrarobexInviteFriendActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onSuccess(JSONObject jsonObject) {
        // optString returns an empty string for a missing key, and that empty value is still
        // stored and shown.
        String hotVersion = jsonObject.optString("hot_version");
        PreferenceStore.getInstance().putString("invite_version", hotVersion);
        String inviteTips = jsonObject.optString("data");
        PreferenceStore.getInstance().putString("invite_string", inviteTips);
        AppHelper.runOnUiThread(new UpdateTipsRunnable(this, inviteTips));
    }

    /**
     * Failures are ignored, so the tips already shown and stored stay as they are.
     */
    @Override
    public void onFailure(int code, String message) {

    }

    /**
     * Carries the callback explicitly to reach the activity's tipsView from the UI thread.
     */
    private class UpdateTipsRunnable implements Runnable {

        private InviteConfigCallback callback;
        private String inviteTips;

        public UpdateTipsRunnable(final InviteConfigCallback callback, final String inviteTips) {
            this.callback = callback;
            this.inviteTips = inviteTips;
        }

        @Override
        public void run() {
            callback.activity.tipsView.setText(inviteTips);
        }
    }
}
