/*
 * Shows the user's invite ID and referral tips and offers three ways to share them: copying the
 * code, a share-text dialog, or a QR card image saved to storage. When the session's hasInvite()
 * is true, it also lets the user submit an invite code. onCreate binds the views, shows the tips
 * cached in PreferenceStore, then calls fetchInviteConfig, whose InviteConfigCallback writes fresh
 * tips back to the store and to tipsView. A submit posts the code behind a cancellable loading
 * dialog, and onSubmitResponse hands the body to InviteCodeCallback. That callback reaches back
 * into the public inviteCodeInput and submitButton fields to lock the form.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import java.util.Map;

import unnamed.MessageDialog;
import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.HeaderUtils;
import unnamed.HttpRequest;
import unnamed.HttpResponse;
import unnamed.LoadingDialog;
import unnamed.PreferenceStore;
import unnamed.QrCodeUtil;
import unnamed.UserSession;

public class DrarobexInviteFriendActivity extends BaseActivity {

    /**
     * Fallback tips, used when PreferenceStore has no "invite_string" yet; InviteConfigCallback
     * overwrites that key with the server's text.
     */
    public static final String DEFAULT_INVITE_TIPS = "1.达成条件:\n当您的好友激活APP并填写您的ID即表示邀请成功。\n\n2.返还比例:\n如果A推荐了B, B推荐了C，当C消费100元时，则B获得15%比例即15元，A获得8%比例即8元。\n\n";

    public TextView idView;
    public View copyButton;
    public ViewGroup shareLinkView;
    public ViewGroup shareQrView;
    /**
     * tipsView, inviteCodeInput and submitButton are read by the callback classes, so onCreate
     * must assign them before fetchInviteConfig or submitInviteCode can get a reply.
     */
    public TextView tipsView;
    public EditText inviteCodeInput;
    public Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);
        idView = findViewById(R.id.invite_friends_id);
        tipsView = findViewById(R.id.invite_friends_activity_tips);
        copyButton = findViewById(R.id.invite_friends_copy);
        shareLinkView = findViewById(R.id.invite_friends_share_by_link);
        shareQrView = findViewById(R.id.invite_friends_share_by_qr);
        // The title bar's right button opens DrarobexPromotionManagerActivity through
        // openPromotionManager.
        LoopTitleBar promotionTitleBar = findViewById(R.id.invite_friends_title);
        promotionTitleBar.setRightButton(0, R.string.promotion_manager,
                v -> openPromotionManager(v));
        // The same invite code is also copied by the copy button, printed on the QR card and used
        // to build the saved image's file name.
        idView.setText(String.format(getString(R.string.invite_friend_my_id), UserSession.getInstance().getInviteCode()));
        // Shows the tips stored by the last successful config fetch, else the default constant;
        // the fetch started at the end of onCreate may replace this text later.
        String tips = PreferenceStore.getInstance().getString("invite_string", DEFAULT_INVITE_TIPS);
        tipsView.setText(tips);

        submitButton = findViewById(R.id.invite_code_button);
        inviteCodeInput = findViewById(R.id.invite_code_edit);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables the button only at nine or more characters: eight typed characters leave
                // it disabled, nine enable it.
                boolean enable = inviteCodeInput.getText().toString().length() > 8;
                submitButton.setEnabled(enable);
            }
        };

        inviteCodeInput.addTextChangedListener(textWatcher);

        // The keyboard action submits only while the button's length rule lets a tap submit.
        inviteCodeInput.setOnEditorActionListener((textView, actionId, event) -> onInviteCodeEditorAction(textView, actionId, event));

        submitButton.setOnClickListener(v -> onSubmitClick(v));

        // The code-entry group is visible only when hasInvite() is true; otherwise its input and
        // button stay wired but hidden.
        if (!UserSession.getInstance().hasInvite()) {
            findViewById(R.id.invite_friends_code_group).setVisibility(View.GONE);
        }

        // One listener serves all three share targets, and onShareOptionClick tells them apart by
        // view ID.
        View.OnClickListener onClickListener = v -> onShareOptionClick(v);
        copyButton.setOnClickListener(onClickListener);
        shareLinkView.setOnClickListener(onClickListener);
        shareQrView.setOnClickListener(onClickListener);

        // Runs last, so the cached tips are already showing when the network reply may replace
        // them.
        fetchInviteConfig();
    }

    private void openPromotionManager(View view) {
        Intent intent = new Intent(this, DrarobexPromotionManagerActivity.class);
        startActivity(intent);
    }

    /**
     * Returns false so the editor action is not consumed and the keyboard's default handling still
     * runs after a submit.
     */
    public final boolean onInviteCodeEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (submitButton.isEnabled()) {
            submitInviteCode();
        }
        return false;
    }

    private void onSubmitClick(View view) {
        submitInviteCode();
    }

    /**
     * Sends the text through a plain ACTION_SEND intent typed text/plain.
     */
    public final void shareInviteText(final String text, View v) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    /**
     * Cancel-button handler of the share-text dialog: it puts the same text on the clipboard,
     * closes the dialog, then confirms with a toast.
     */
    public final void copyInviteText(final String text, final MessageDialog dialog, View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Label", text));
        dialog.dismiss();
        Toast.makeText(this, getString(R.string.invite_friend_copy_text_tips), Toast.LENGTH_SHORT).show();
    }

    public final void onShareOptionClick(View view) {
        switch (view.getId()) {
            // Copies only the invite code, turned into a string, not the longer share text.
            case R.id.invite_friends_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Label", String.valueOf(UserSession.getInstance().getInviteCode())));
                Toast.makeText(DrarobexInviteFriendActivity.this, getString(R.string.my_fragment_copy_id), Toast.LENGTH_SHORT).show();
                break;

            // The dialog's positive button hands the share text to another app, and its cancel
            // button copies it instead.
            case R.id.invite_friends_share_by_link:
                final String text = UserSession.getInstance().getShareText();
                final MessageDialog dialog = MessageDialog.create(this);
                dialog.setTitle(R.string.invite_friend_share_text);
                dialog.setPositiveText(getString(R.string.invite_friend_share_now));
                dialog.setMessage(text);
                dialog.setMessageColor(AppHelper.getColor(R.color.invite_friend_dialog_content_color));
                dialog.setCancelText(getString(R.string.invite_friend_copy_text));
                dialog.setOnPositiveButtonClickListener(v -> shareInviteText(text, v));
                dialog.setOnCancelButtonClickListener(v -> copyInviteText(text, dialog, v));
                dialog.show();
                break;

            // Builds the invite card off screen: it inflates the layout without a parent, fills in
            // the code and a QR image, then measures, lays out and draws it into a bitmap that is
            // saved.
            case R.id.invite_friends_share_by_qr:
                LayoutInflater inflater = LayoutInflater.from(this);
                ViewGroup shareView = (ViewGroup) inflater.inflate(R.layout.invite_share_layout, null);
                ImageView qrView = shareView.findViewById(R.id.invite_share_qr);
                TextView shareIdView = shareView.findViewById(R.id.invite_share_id);
                shareIdView.setText(String.valueOf(UserSession.getInstance().getInviteCode()));
                // The QR encodes getPrimaryLink() at 156 dp square and is given the launcher icon
                // bitmap.
                qrView.setImageBitmap(QrCodeUtil.createQrCode(UserSession.getInstance()
                                .getPrimaryLink(),
                        AppUtils.dpToPx(156),
                        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)));
                // AT_MOST caps the card at 360 by 640 dp but lets it shrink to its content.
                // Without measure and layout the detached view would have zero size, and
                // createBitmap rejects a zero width or height.
                shareView.measure(View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(360),
                                View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(640),
                                View.MeasureSpec.AT_MOST));
                shareView.layout(0, 0, shareView.getMeasuredWidth(), shareView.getMeasuredHeight());
                Bitmap bitmap = Bitmap.createBitmap(shareView.getWidth(), shareView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                shareView.draw(canvas);
                // The file name is abs(invite code + link hash): for code 1000 and a link hash of
                // -5000 the sum is -4000, giving the name "4000".
                AppUtils.saveBitmap(bitmap, String.valueOf(Math.abs(UserSession.getInstance().getInviteCode() + UserSession.getInstance().getPrimaryLink().hashCode())));
                // The bitmap is recycled right after saving, so saveBitmap must be done with its
                // pixels by the time it returns.
                bitmap.recycle();
                break;
        }
    }

    public final void fetchInviteConfig() {
        // The stored config version defaults to "2", and values below 2 are raised to 2 and
        // written back, so a stored "1" is sent as "2". A string that does not parse is logged by
        // the catch and sent unchanged.
        String inviteVersion = PreferenceStore.getInstance().getString("invite_version", String.valueOf(2));
        try {
            int version = Integer.parseInt(inviteVersion);
            if (version < 2) {
                inviteVersion = String.valueOf(2);
                PreferenceStore.getInstance().putString("invite_version", inviteVersion);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setOnResponseListener(
                (response, status, data) -> onConfigResponse(response, status, data));
        // hot_version travels through addParam, separately from the empty map passed to
        // buildParams.
        httpRequest.addParam("hot_version", inviteVersion);
        httpRequest.post(HeaderUtils.getInviteConfigUrl(), HeaderUtils.buildParams(new ArrayMap<String, String>()));
    }

    /**
     * Only STATUS_BODY is parsed; for any other status the tips already on screen stay as they
     * are.
     */
    public final void onConfigResponse(final HttpResponse response, final int status, final Object data) {
        switch (status) {
            case HttpRequest.STATUS_BODY:
                AppUtils.parseResponse((String) data, new InviteConfigCallback(this));
                break;
            default:
                break;
        }
    }

    /**
     * Each submit builds a new HttpRequest, and the loading dialog's cancel listener captures that
     * instance, so cancelling aborts exactly this request.
     */
    public final void submitInviteCode() {
        final HttpRequest httpRequest = new HttpRequest();
        LoadingDialog.show(this, getText(R.string.string_loading), dialog -> cancelRequest(httpRequest, dialog));
        Map<String, String> params = new ArrayMap<String, String>();
        // Sends the field's raw text under "invite"; the nine-character rule is enforced only by
        // the button state and the editor-action check.
        params.put("invite", inviteCodeInput.getText().toString());
        httpRequest.setOnResponseListener((response, status, data) ->
                onSubmitResponse(response, status, data));
        httpRequest.post(HeaderUtils.getInviteCodeUrl(), HeaderUtils.buildParams(params));
    }

    /**
     * STATUS_FAILED moves to the UI thread to dismiss the dialog and toast. STATUS_BODY dismisses
     * the dialog and passes the body to parseLoginResponse with an InviteCodeCallback, which posts
     * its outcome to the UI thread. Exceptions in that branch are logged and go no further.
     */
    public final void onSubmitResponse(final HttpResponse response, final int status, final Object data) {
        switch (status) {
            case HttpRequest.STATUS_FAILED:
                AppHelper.runOnUiThread(() -> onSubmitFailed());
                break;
            case HttpRequest.STATUS_BODY:
                try {
                    LoadingDialog.dismiss();
                    UserSession.getInstance().parseLoginResponse((String) data, new InviteCodeCallback(this));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    public final void onSubmitFailed() {
        LoadingDialog.dismiss();
        Toast.makeText(this, getString(R.string.login_activity_fail), Toast.LENGTH_SHORT).show();
    }

    /**
     * Static body of the loading dialog's cancel listener; the dialog argument is ignored.
     */
    public static void cancelRequest(HttpRequest httpRequest, DialogInterface dialog) {
        httpRequest.cancel();
    }
}
