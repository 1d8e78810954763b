/*
 * Collects the current password and a new password typed twice, and sends the current and new
 * passwords to UserSession.changePwd. A single TextWatcher on all three fields enables the change
 * button only when both passwords pass AppUtils.isValidText and the two new entries match. Both
 * the button and the keyboard Done action call submitPasswordChange. That method shows a
 * cancellable LoadingDialog whose cancel calls cancelChangePwd. The request callback hides the
 * dialog and posts a toast, and finishes the screen on success.
 */
package com.drarobex.main.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.LoadingDialog;
import unnamed.RequestCallback;
import unnamed.UserSession;

public class DrarobexChangePasswordActivity extends BaseActivity {
    public EditText passwordEdit;
    public EditText newPasswordEdit;
    public EditText confirmPasswordEdit;
    public ImageView showPasswordView;
    public Button changeButton;
    /**
     * Whether the fields currently show plain text; flipped at the end of each toggle.
     */
    public boolean passwordVisible = false;

    /**
     * All three fields switch between plain and masked display together. Each cursor is then put
     * back at the end of its text after the transformation changes.
     */
    private void togglePasswordVisibility(View view) {
        if (!passwordVisible) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            newPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordEdit.setSelection(passwordEdit.getText().length());
            newPasswordEdit.setSelection(newPasswordEdit.getText().length());
            confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().length());
            showPasswordView.setImageResource(R.drawable.login_activity_hide_password_icon);
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordEdit.setSelection(passwordEdit.getText().length());
            newPasswordEdit.setSelection(newPasswordEdit.getText().length());
            confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().length());
            showPasswordView.setImageResource(R.drawable.login_activity_show_password_icon);
        }
        passwordVisible = !passwordVisible;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        passwordEdit = findViewById(R.id.change_password_activity_password);
        newPasswordEdit = findViewById(R.id.change_password_activity_new_password);
        confirmPasswordEdit = findViewById(R.id.change_password_activity_new_password_ext);
        showPasswordView = findViewById(R.id.change_password_show_view);
        showPasswordView.setOnClickListener(view -> togglePasswordVisibility(view));
        changeButton = findViewById(R.id.change_password_activity_change);
        // The same watcher is attached to all three fields, so any edit re-checks all of them.
        // Example: new "pass1" with confirmation "pass2" fails the equals check, which disables
        // the button and turns its text grey1.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                boolean isValid = AppUtils.isValidText(passwordEdit.getText().toString()) &&
                        AppUtils.isValidText(newPasswordEdit.getText().toString()) &&
                        newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString());
                changeButton.setEnabled(isValid);
                if (!isValid) {
                    changeButton.setTextColor(AppHelper.getColor(R.color.grey1_color));
                } else {
                    changeButton.setTextColor(AppHelper.getColor(R.color.white_color));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        };
        passwordEdit.addTextChangedListener(textWatcher);
        newPasswordEdit.addTextChangedListener(textWatcher);
        confirmPasswordEdit.addTextChangedListener(textWatcher);
        confirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done submits only under the button's rules, the same as a tap.
                if (actionId == EditorInfo.IME_ACTION_DONE && changeButton.isEnabled()) {
                    submitPasswordChange();
                }
                // Returning false leaves the action unconsumed, so the keyboard's default Done
                // handling still runs.
                return false;
            }
        });
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPasswordChange();
            }
        });
    }

    public final void submitPasswordChange() {
        // The loading dialog appears before the request starts; cancelling it asks UserSession to
        // cancel the password change.
        LoadingDialog.show(this, getText(R.string.change_password_activity_loading), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                UserSession.getInstance().cancelChangePwd();
            }
        });
        // The confirmation field is not sent; it only gates the button through the watcher.
        UserSession.getInstance().changePwd(passwordEdit.getText().toString(), newPasswordEdit.getText().toString(), new RequestCallback() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // On failure the screen stays open for another try, and the callback's
                // errorMessage is shown as given.
                LoadingDialog.hide();
                // The toast and finish go through getMainHandler().post, whatever thread delivers the
                // callback.
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DrarobexChangePasswordActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess() {
                LoadingDialog.hide();
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DrarobexChangePasswordActivity.this, getText(R.string.change_password_activity_success), Toast.LENGTH_SHORT).show();
                        // The screen closes only after a successful change, right after the
                        // success toast is queued.
                        finish();
                    }
                });
            }
        });
    }
}
