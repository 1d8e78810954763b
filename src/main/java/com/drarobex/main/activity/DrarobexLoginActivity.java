/*
 * One screen for both login and registration. loginMode 1 shows the login form, while 2 adds a
 * password-hint field and hides the forgotten-password link. A shared TextWatcher validates
 * account and password on each edit, colouring their descriptions and icons and enabling the login
 * button. That button and the keyboard's Done action call login() or register() according to the
 * mode. Both go through UserSession behind a loading dialog whose cancel aborts the request, and
 * success finishes the activity after a toast.
 */
package com.drarobex.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.MessageDialog;
import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.LoadingDialog;
import unnamed.RequestCallback;
import unnamed.UserSession;

public class DrarobexLoginActivity extends BaseActivity {

    /**
     * 1 selects login and 2 registration, and a missing extra gives 1. Any other value matches
     * neither branch, so the tabs stay unstyled and both the button and the Done action do
     * nothing.
     */
    public static final String MODEL_EXTRA_KEY = "model";

    public TextView passwordDescription;
    public TextView accountDescription;
    public ImageView passwordIcon;
    public ImageView accountIcon;
    public EditText accountInput;
    public EditText passwordInput;
    public EditText passwordTipsInput;
    public ViewGroup passwordTipsGroup;
    public View forgetPasswordView;
    public TextView loginModelTab;
    public TextView registerModelTab;
    public View tipsHelpView;
    public Button loginButton;
    public ImageView showPasswordIcon;
    /**
     * Checked at every click and Done action; only the two tab handlers change it, and each calls
     * updateModelTabs right after so the views match.
     */
    public int loginMode = 1;
    /**
     * True while the password shows as plain text; flipped at the end of each toggle.
     */
    public boolean passwordVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        bindBackButton();
        loginMode = getIntent().getIntExtra(MODEL_EXTRA_KEY, 1);
        accountInput = findViewById(R.id.login_activity_username);
        tipsHelpView = findViewById(R.id.login_activity_tips_help_view);
        passwordInput = findViewById(R.id.login_activity_password);
        passwordTipsInput = findViewById(R.id.login_activity_password_tips);
        passwordTipsGroup = findViewById(R.id.login_activity_password_tips_group);
        passwordDescription = findViewById(R.id.login_activity_password_description);
        accountDescription = findViewById(R.id.login_activity_account_description);
        passwordIcon = findViewById(R.id.login_activity_password_icon);
        accountIcon = findViewById(R.id.login_activity_account_icon);
        forgetPasswordView = findViewById(R.id.login_activity_forget_password);
        loginModelTab = findViewById(R.id.login_activity_login_model);
        registerModelTab = findViewById(R.id.login_activity_register_model);
        showPasswordIcon = findViewById(R.id.login_activity_show_password);
        showPasswordIcon.setOnClickListener(v -> togglePasswordVisibility(v));
        tipsHelpView.setOnClickListener(v -> showPasswordHelp(v));
        loginButton = findViewById(R.id.login_activity_login);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Starts true and each failing check clears it, so the button enables only when
                // every check passes.
                boolean enable = true;

                // Each field is judged on its own: a valid one gets the tips_right colour and the
                // right icon, an invalid one gets tips_high and the error icon.
                if (AppUtils.isValidUsername(accountInput.getText().toString())) {
                    accountDescription.setTextColor(AppHelper.getColor(R.color.tips_right));
                    accountIcon.setImageResource(R.drawable.param_right_icon);
                } else {
                    enable = false;
                    accountDescription.setTextColor(AppHelper.getColor(R.color.tips_high));
                    accountIcon.setImageResource(R.drawable.param_error_icon);
                }
                if (AppUtils.isValidText(passwordInput.getText().toString())) {
                    passwordDescription.setTextColor(AppHelper.getColor(R.color.tips_right));
                    passwordIcon.setImageResource(R.drawable.param_right_icon);
                } else {
                    enable = false;
                    passwordDescription.setTextColor(AppHelper.getColor(R.color.tips_high));
                    passwordIcon.setImageResource(R.drawable.param_error_icon);
                }
                // The hint blocks the button only when it both fails isShortName and has 20 or
                // more characters. A 25-character hint failing isShortName disables it, while a
                // 19-character one never does. This watcher sits on the account and password
                // fields only, so a hint edit is rechecked on their next change.
                if (!AppUtils.isShortName(passwordTipsInput.getText().toString()) && passwordTipsInput.getText().toString().length() >= 20) {
                    enable = false;
                }
                loginButton.setEnabled(enable);

                // The button text turns grey1 when disabled and white when enabled.
                if (!enable) {
                    loginButton.setTextColor(AppHelper.getColor(R.color.grey1_color));
                } else {
                    loginButton.setTextColor(Color.WHITE);
                }
            }
        };

        // Attached before updateModelTabs runs at the end of setup, so that method's clearing of
        // the fields triggers this validation and sets the initial button state.
        accountInput.addTextChangedListener(watcher);

        passwordInput.addTextChangedListener(watcher);

        // Submits on IME_ACTION_DONE only, and only while the watcher has left the button enabled.
        // Returning false leaves the action unconsumed.
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (loginMode == 1) {
                    if (actionId == EditorInfo.IME_ACTION_DONE && loginButton.isEnabled()) {
                        login();
                    }
                } else if (loginMode == 2) {
                    if (actionId == EditorInfo.IME_ACTION_DONE && loginButton.isEnabled()) {
                        register();
                    }
                }
                return false;
            }
        };

        passwordInput.setOnEditorActionListener(editorActionListener);

        // The hint field gets this Done handling but not the watcher.
        passwordTipsInput.setOnEditorActionListener(editorActionListener);

        loginButton.setOnClickListener(v -> onLoginButtonClick(v));

        findViewById(R.id.login_activity_register_model_group).setOnClickListener(v -> onRegisterModelClick(v));

        findViewById((R.id.login_activity_login_model_group)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the tab that is already active does nothing, so the fields are cleared
                // only on a real switch.
                if (loginMode != 1) {
                    loginMode = 1;
                    updateModelTabs();
                }
            }
        });

        // Applies the mode from the intent to the tabs and clears both fields, which runs the
        // watcher once.
        updateModelTabs();

        findViewById(R.id.login_activity_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DrarobexLoginActivity.this, DrarobexForgetPasswordActivity.class);
                startActivity(intent);
                // The forgotten-password screen slides in with the left-push animations.
                overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
            }
        });
    }

    /**
     * Clearing both fields fires the watcher, so the indicators and button are recomputed for
     * empty input after every switch. The hint field keeps its text.
     */
    public final void updateModelTabs() {
        accountInput.setText(null);
        passwordInput.setText(null);

        if (loginMode == 1) {
            passwordTipsGroup.setVisibility(View.GONE);
            forgetPasswordView.setVisibility(View.VISIBLE);
            loginModelTab.setTextColor(AppHelper.getColor(R.color.black_color));
            loginModelTab.setBackgroundResource(R.drawable.drarobex_rounded_rectangle_text_background);
            registerModelTab.setTextColor(AppHelper.getColor(R.color.grey_color));
            registerModelTab.setBackground(null);
        } else if (loginMode == 2) {
            passwordTipsGroup.setVisibility(View.VISIBLE);
            forgetPasswordView.setVisibility(View.GONE);
            registerModelTab.setTextColor(AppHelper.getColor(R.color.black_color));
            registerModelTab.setBackgroundResource(R.drawable.drarobex_rounded_rectangle_text_background);
            loginModelTab.setTextColor(AppHelper.getColor(R.color.grey_color));
            loginModelTab.setBackground(null);
        }
    }

    private static void dismissHelpDialog(MessageDialog dialog, View v) {
        dialog.dismiss();
    }

    private void showPasswordHelp(View v) {
        final MessageDialog dialog = MessageDialog.create(this);
        dialog.setTitle(R.string.password_tips_help_title);
        dialog.setMessage(getString(R.string.password_tips_help));
        dialog.setPositiveText(getString(R.string.app_make_sure));
        dialog.setOnPositiveButtonClickListener(view -> dismissHelpDialog(dialog, view));
        dialog.show();
    }

    /**
     * Swaps between HideReturnsTransformationMethod, which shows the characters, and
     * PasswordTransformationMethod, which masks them. After each swap the cursor is put back at
     * the end of the text.
     */
    private void togglePasswordVisibility(View v) {
        if (!passwordVisible) {
            showPasswordIcon.setImageResource(R.drawable.login_activity_hide_password_icon);
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordInput.setSelection(passwordInput.getText().length());
        }else {
            showPasswordIcon.setImageResource(R.drawable.login_activity_show_password_icon);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordInput.setSelection(passwordInput.getText().length());
        }
        passwordVisible = !passwordVisible;
    }

    private void onLoginButtonClick(View view) {
        if (loginMode == 1) {
            login();
        }else if (loginMode == 2) {
            register();
        }
    }

    private void onRegisterModelClick(View v) {
        // As with the login tab, a tap on the already selected register tab changes nothing.
        if (loginMode != 2) {
            loginMode = 2;
            updateModelTabs();
        }
    }

    /**
     * Cancelling the loading dialog calls cancelLogin. Success finishes the activity after a
     * toast, while failure shows the message and leaves the form filled for another try.
     */
    public final void login() {
        LoadingDialog.show(this, getText(R.string.login_activity_loading), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                UserSession.getInstance().cancelLogin();
            }
        });
        UserSession.getInstance().login(accountInput.getText().toString()
                , passwordInput.getText().toString(), new RequestCallback() {
            @Override
            public void onSuccess() {
                // The dialog is dismissed here, and the toast and finish are posted through
                // getMainHandler.
                LoadingDialog.dismiss();
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DrarobexLoginActivity.this, DrarobexLoginActivity.this.getText(R.string.login_activity_login_success), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            // Shows the message exactly as UserSession passes it and keeps the screen open.
            @Override
            public void onFailure(int code, final String message) {
                LoadingDialog.dismiss();
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DrarobexLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Rejects hints longer than 20 characters before any request: 21 characters shows
     * password_tips_help_toast and returns, while exactly 20 passes.
     */
    public final void register() {
        if (passwordTipsInput.getText().toString().length() > 20) {
            Toast.makeText(this, getString(R.string.password_tips_help_toast), Toast.LENGTH_SHORT).show();
            return;
        }

        // Same flow as login(), but cancelling calls cancelRegister, the hint goes as the third
        // argument, and success uses the register text.
        LoadingDialog.show(this, getText(R.string.register_activity_loading), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                UserSession.getInstance().cancelRegister();
            }
        });
        UserSession.getInstance().register(accountInput.getText().toString()
                , passwordInput.getText().toString(), passwordTipsInput.getText().toString(), new RequestCallback() {
            @Override
            public void onSuccess() {
                LoadingDialog.dismiss();
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DrarobexLoginActivity.this, DrarobexLoginActivity.this.getText(R.string.register_activity_login_success), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(int code, final String message) {
                LoadingDialog.dismiss();
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DrarobexLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Closes this screen when a result arrives with request code 100 and result code 1; any other
     * result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == 1) {
            finish();
        }
    }

    /**
     * Binds the shared title bar's back view to finish(); onCreate calls it first, right after
     * setting the layout.
     */
    public final void bindBackButton() {
        View backView = findViewById(R.id.title_bar_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }
}
