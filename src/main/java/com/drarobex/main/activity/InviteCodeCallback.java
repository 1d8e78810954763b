/*
 * Receives the result of an invite-code submit from DrarobexInviteFriendActivity and moves both
 * outcomes onto the UI thread. A failure shows the given message, and a success confirms it and
 * locks the code form.
 */
package com.drarobex.main.activity;

import android.widget.Toast;

import com.abglvcha.main.R;

import unnamed.AppHelper;
import unnamed.RequestCallback;

public class InviteCodeCallback implements RequestCallback {

    private DrarobexInviteFriendActivity activity;

    public InviteCodeCallback(final DrarobexInviteFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        AppHelper.runOnUiThread(() -> applyInviteSuccessState());
    }

    @Override
    public void onFailure(int code, final String message) {
        AppHelper.runOnUiThread(() -> showErrorToast(message));
    }

    private void showErrorToast(final String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clearing the text also fires the activity's length watcher, which disables the button first.
     * The button is then disabled and relabelled explicitly, and the input loses editing and
     * focus.
     */
    private void applyInviteSuccessState() {
        Toast.makeText(activity, activity.getString(R.string.invite_code_success), Toast.LENGTH_SHORT).show();
        activity.inviteCodeInput.setHint(R.string.have_invited_hint);
        activity.inviteCodeInput.setText("");
        activity.inviteCodeInput.setEnabled(false);
        activity.inviteCodeInput.setFocusable(false);
        activity.inviteCodeInput.setFocusableInTouchMode(false);
        activity.submitButton.setEnabled(false);
        activity.submitButton.setText(R.string.have_invited);
    }
}
