/*
 * Asks UserSession for the password hint of the typed account and shows the reply below the form.
 * A loading dialog covers each request. On success, the text shows the server's "tips" field. On
 * failure, the text is cleared and the message appears in a toast. The button is enabled only
 * while the account passes AppUtils.isValidUsername.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.LoadingDialog;
import unnamed.ResponseCallback;
import unnamed.UserSession;

/**
 * Forgot password: shows the password hint saved with an account at registration. Opened with
 * EXTRA_ACCOUNT_SAFE (account safety, from settings) it is the logged-in account, fixed, and its
 * hint is asked for at once.
 */
public class DrarobexForgetPasswordActivity extends BaseActivity {

    public static final String EXTRA_ACCOUNT_SAFE = "account_safe";

    public EditText accountInput;
    public Button tipsButton;
    public TextView tipsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        // The same screen serves both entries. Only the title and the account-safety behaviour
        // below differ.
        boolean accountSafe = getIntent().getBooleanExtra(EXTRA_ACCOUNT_SAFE, false);
        ((LoopTitleBar) findViewById(R.id.forget_password_title)).setTitle(accountSafe
                ? R.string.account_safe_title : R.string.account_forget_password_title);
        accountInput = findViewById(R.id.forget_password_account);
        tipsButton = findViewById(R.id.forget_password_button);
        tipsView = findViewById(R.id.forget_password_tips);
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same account rule as the login screen.
                tipsButton.setEnabled(AppUtils.isValidUsername(s.toString()));
            }
        });
        tipsButton.setOnClickListener(v -> requestTips());
        // In account-safety mode, the field is filled with the session's account and locked. The
        // request runs at once, without a tap. The setText call also fires the watcher, so the
        // button's state follows that account's validity.
        if (accountSafe) {
            accountInput.setText(UserSession.getInstance().getAccount());
            accountInput.setEnabled(false);
            requestTips();
        }
    }

    public final void requestTips() {
        // The dialog is dismissed in both callbacks, so every request ends with it gone.
        LoadingDialog.show(this, getText(R.string.string_loading), null);
        UserSession.getInstance().requestPasswordTips(accountInput.getText().toString(), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                LoadingDialog.dismiss();
                // optString gives "" when "tips" is missing, so the result line is shown with an
                // empty hint instead of failing.
                tipsView.setText(getString(R.string.account_password_tips_result, body.optString("tips")));
            }

            @Override
            public void onFailure(int code, String message) {
                LoadingDialog.dismiss();
                // Clearing the text stops an earlier account's hint from staying on screen after a
                // failed request.
                tipsView.setText(null);
                Toast.makeText(DrarobexForgetPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
