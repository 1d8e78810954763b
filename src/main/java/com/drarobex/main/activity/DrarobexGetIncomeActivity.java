/*
 * Lets the user withdraw part of an available balance, passed in as cents, either as USDT at a
 * rate taken from the intent (channel 1, the default) or to an Alipay account (any other channel).
 * onCreate fills the form from saved preferences. A shared TextWatcher re-checks the inputs on
 * every edit, enables submit and shows the converted amount. Submit asks for confirmation before
 * submitWithdraw posts signed parameters. The request is kept in pendingRequest so cancelling the
 * loading dialog can abort it. onWithdrawResponse clears it, reports the result on the UI thread
 * and, on success, stores the account details and finishes with RESULT_OK.
 */
package com.drarobex.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;

import org.json.JSONObject;

import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.HeaderUtils;
import unnamed.HttpRequest;
import unnamed.HttpResponse;
import unnamed.LoadingDialog;
import unnamed.MessageDialog;
import unnamed.PreferenceStore;

public class DrarobexGetIncomeActivity extends BaseActivity {

    public static final String MODEL_EXTRA = "model";
    /**
     * Read only on channel 1; a missing or non-positive rate closes the screen.
     */
    public static final String USDT_RATE_EXTRA = "usdt_rate";

    /**
     * Carries the available balance in cents into the screen, and is reused as the name of the
     * amount parameter in submitWithdraw.
     */
    public static final String MONEY_EXTRA = "money"; // 钱

    public TextView currentHintText; // USDT 汇率 或 提示
    public TextView currentMoneyText; // USDT 兑换数量 或 RMB 金额
    public EditText accountEdit; // 提现账户
    public EditText nameEdit; // 支付宝 姓名
    public EditText numberEdit; // 金额
    public Button submitButton;
    public TextView totalMoneyText; // 可提余额

    /**
     * 1 selects the USDT layout and conversion, and is also the value when the extra is missing;
     * any other value selects the Alipay layout.
     */
    public int channelType;
    /**
     * Set only on channel 1, where it divides the typed amount; onCreate has already closed the
     * screen if it was not above zero.
     */
    public double usdtRate;
    /**
     * Upper limit for the typed amount, compared in whole cents, so 1050 allows at most 10.50.
     */
    public int balanceCents; // 可提金额(分)
    /**
     * The typed amount divided by the rate, with two decimals, sent as pay_money; written only on
     * channel 1 and left null on the Alipay path.
     */
    public String convertedAmount; // USDT 转换金额
    /**
     * Non-null only while a withdraw request is in flight; onLoadingCancel uses it to abort that
     * request.
     */
    public HttpRequest pendingRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_income);

        Intent intent = getIntent();
        channelType = intent.getIntExtra(MODEL_EXTRA, 1);

        currentHintText = findViewById(R.id.get_income_current_hit);

        balanceCents = intent.getIntExtra(MONEY_EXTRA, 0);
        // 可提余额
        totalMoneyText = findViewById(R.id.get_income_total_money);
        // For example, 1050 cents is shown as 10.5 through the left_money format.
        totalMoneyText.setText(String.format(getString(R.string.left_money), balanceCents / 100D ));

        currentMoneyText = findViewById(R.id.get_income_current_money);
        accountEdit = findViewById(R.id.get_income_account);
        nameEdit = findViewById(R.id.get_income_name_edit);
        numberEdit = findViewById(R.id.get_income_number);
        submitButton = findViewById(R.id.get_income_button);

        if (channelType == 1) {
            usdtRate = intent.getDoubleExtra(USDT_RATE_EXTRA, 0);

            // A missing (0) or negative rate cannot convert the amount, so the screen reports a
            // network error and closes; the return keeps the rest of onCreate from wiring up a
            // finishing screen.
            if (usdtRate <= 0) {
                Toast.makeText(this, getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // 显示汇率
            currentHintText.setText(String.format(getString(R.string.usdt_income_num), usdtRate));

            // Prefills the address saved after the last successful USDT withdrawal, if there is
            // one.
            String account = PreferenceStore.getInstance().getString("usdt_account", "");
            if (!AppUtils.isNullOrBlank(account)) {
                accountEdit.setText(account);
            }

        } else {
            ((TextView)findViewById(R.id.get_income_account_text)).setText(R.string.alipay_account);
            ((TextView)findViewById(R.id.get_income_type)).setText(R.string.alipay_account_name);
            ((TextView)findViewById(R.id.get_income_handling_fee)).setText("0 RBM");

            // Prefills the account and name saved after the last successful Alipay withdrawal; the
            // name field is emptied when none was stored.
            String account = PreferenceStore.getInstance().getString("alipay_account", "");
            if (!AppUtils.isNullOrBlank(account)) {
                accountEdit.setText(account);
            }
            currentHintText.setText(R.string.obtain_number);
            currentMoneyText.setText("0 RMB");

            String alipayName = PreferenceStore.getInstance().getString("alipay_name", "");
            if (!AppUtils.isNullOrBlank(alipayName)) {
                nameEdit.setText(alipayName);
            } else {
                nameEdit.setText(null);
            }

            // Only the Alipay path makes the name field focusable here.
            nameEdit.setFocusable(true);
            nameEdit.setFocusableInTouchMode(true);
        }

        // Reads all three fields from the views, not from the edited Editable, which is why one
        // instance can serve every field.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // A blank amount or one still being typed, such as a lone ".", is no number yet.
                double money;
                try {
                    money = Double.parseDouble(numberEdit.getText().toString());
                } catch (NumberFormatException e) {
                    money = Double.NaN;
                }

                // Submit is enabled only when the account passes isShortText, the name passes
                // isShortName, the amount is a number and the amount does not exceed the balance.
                // Any other state disables it and greys the text.
                if (AppUtils.isShortText(accountEdit.getText().toString()) && AppUtils.isShortName(nameEdit.getText().toString())
                        && !Double.isNaN(money)) {
                    // For example, with a balance of 1050 cents, "10.5" gives 1050, which is
                    // within the balance and enables submit. "10.51" gives 1051 and disables it.
                    // Rounded to whole cents, so "1.1" against 110 is not 110.00000000000001.
                    if (Math.round(money * 100) <= balanceCents) {
                        submitButton.setEnabled(true);
                        submitButton.setTextColor(AppHelper.getColor(R.color.white_color));
                    } else {
                        submitButton.setEnabled(false);
                        submitButton.setTextColor(AppHelper.getColor(R.color.prom_hit));
                    }
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(AppHelper.getColor(R.color.prom_hit));
                }

                // When the amount is not a number, the previous converted text stays on screen.
                if (!Double.isNaN(money)) {
                    if (channelType == 1) {
                        // For example, at a rate of 7.2, typing 72 shows 10.00 USDT; on the Alipay
                        // path the double is shown as is, so 10 reads 10.0 RMB.
                        convertedAmount = String.format("%.2f", money / usdtRate);
                        currentMoneyText.setText(convertedAmount + " USDT");
                    } else {
                        currentMoneyText.setText(money + " RMB");
                    }
                }
            }
        };

        // The same watcher on all three fields means editing any one of them re-runs the full
        // check and conversion.
        accountEdit.addTextChangedListener(textWatcher);
        nameEdit.addTextChangedListener(textWatcher);
        numberEdit.addTextChangedListener(textWatcher);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One listener serves the submit button and both help icons, which are told apart
                // by view id.
                switch (v.getId()) {
                    case R.id.get_income_button: {
                        // Submit only asks for confirmation; the withdrawal starts from the
                        // dialog's positive button.
                        final MessageDialog messageDialog = MessageDialog.create(DrarobexGetIncomeActivity.this);
                        messageDialog.setTitle(R.string.withdraw_income);
                        messageDialog.setMessage(R.string.withdraw_income_confirm);
                        messageDialog.setCancelText(R.string.app_cancel);
                        messageDialog.setPositiveText(R.string.app_make_sure);
                        messageDialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismiss();
                                // Field values are read when the user confirms, not when submit
                                // was pressed; convertedAmount is whatever the watcher last
                                // computed.
                                submitWithdraw(channelType, accountEdit.getText().toString(),
                                        nameEdit.getText().toString(), numberEdit.getText().toString(),
                                        convertedAmount, usdtRate);
                            }
                        });
                        messageDialog.show();
                        break;
                    }
                    case R.id.get_income_account_help:
                    case R.id.get_income_type_help: {
                        final MessageDialog messageDialog = MessageDialog.create(DrarobexGetIncomeActivity.this);

                        // Each help icon opens a dialog with a channel-specific title and text,
                        // and only a confirm button.
                        if (v.getId() == R.id.get_income_account_help) {
                            if (channelType == 1) {
                                messageDialog.setTitle(R.string.usdt_account_help_title);
                                messageDialog.setMessage(R.string.usdt_account_help_content);
                            } else {
                                messageDialog.setTitle(R.string.alipay_account_help_title);
                                messageDialog.setMessage(R.string.alipay_account_help_content);
                            }
                        } else if (v.getId() == R.id.get_income_type_help) {
                            if (channelType == 1) {
                                messageDialog.setTitle(R.string.usdt_type_help_title);
                                messageDialog.setMessage(R.string.usdt_type_help_content);
                            } else {
                                messageDialog.setTitle(R.string.alipay_name_help_title);
                                messageDialog.setMessage(R.string.alipay_name_help_content);
                            }
                        }

                        messageDialog.setPositiveText(getString(R.string.app_make_sure));
                        messageDialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismiss();
                            }
                        });
                        messageDialog.show();

                        break;
                    }
                }
            }
        };

        findViewById(R.id.get_income_account_help).setOnClickListener(onClickListener);
        findViewById(R.id.get_income_type_help).setOnClickListener(onClickListener);
        submitButton.setOnClickListener(onClickListener);

        findViewById(R.id.get_income_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills in the whole balance, so 1050 cents becomes "10.5". Setting the text fires
                // the watcher, which enables submit if the account and name also pass.
                numberEdit.setText(String.valueOf(balanceCents / 100D));
            }
        });
    }

    // 执行提现
    public final void submitWithdraw(int channelType, final String account, final String accountExt, String money, final String payMoney, final double payRate) {

        // Cancelling the loading dialog calls onLoadingCancel, which aborts the request.
        LoadingDialog.show(this, getString(R.string.string_loading), this::onLoadingCancel);

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("channel_type", String.valueOf(channelType));
        params.put("account", account);
        params.put(MONEY_EXTRA, money);

        // Only channel 2 sends the typed name as account_ext. Any other channel sends the
        // converted USDT amount, the rate and a fixed trc20 account_ext instead.
        if (channelType == 2) {
            params.put("account_ext", accountExt);
        } else {
            // 转成 USDT 数量
            params.put("pay_money", payMoney);
            params.put("pay_rate", String.valueOf(payRate));
            params.put("account_ext", "trc20");
        }


        HttpRequest request = new HttpRequest();
        // The callback keeps the channel, account and name as they were at submit time, so the
        // preferences saved on success match what was sent.
        request.setCallback((response, status, data) -> onWithdrawResponse(channelType, account, accountExt, response, status, data));
        // Stored before post, so a cancel that arrives during the request can reach it.
        pendingRequest = request;
        request.post(HeaderUtils.getWithdrawSubmitUrl(), HeaderUtils.signParams(params));
    }

    // 提现完成
    public final void onWithdrawResponse(int channelType, String account, String accountExt, HttpResponse response, int status, Object data) {

        // Statuses other than STATUS_BODY and STATUS_FAILED are ignored, leaving pendingRequest
        // and the loading dialog as they are.
        switch (status) {
            case HttpRequest.STATUS_BODY: {
                // With the request cleared, a later cancel of the dialog does nothing.
                pendingRequest = null;
                AppHelper.runOnUiThread(() -> hideLoading());

                try {
                    JSONObject dataJson = new JSONObject((String) data);
                    // A missing code counts as -1 and is treated as a failure. body is the
                    // server's message, empty when absent, and either toast shows it.
                    int code = dataJson.optInt("code", -1);
                    final String body = dataJson.optString("body");

                    if (code == 1) {
                        // Posted to the UI thread; the account writes below do not wait for it.
                        AppHelper.runOnUiThread(() -> showSuccessAndFinish(body));

                        if (channelType == 1) {
                            // 如果与旧帐号不同, 更新新帐号
                            String oldUsdtAccount = PreferenceStore.getInstance().getString("usdt_account", "");

                            // Writes only when the account changed, so the stored value is always
                            // the last one used successfully.
                            if (!account.equals(oldUsdtAccount)) {
                                PreferenceStore.getInstance().putString("usdt_account", account);
                            }
                        } else { // 个人
                            // Any channel other than 1 stores both the Alipay account and the
                            // name, which arrives as accountExt.
                            String oldAlipayAccount = PreferenceStore.getInstance().getString("alipay_account", "");

                            if (!account.equals(oldAlipayAccount)) {
                                PreferenceStore.getInstance().putString("alipay_account", account);
                            }

                            String oldAlipayName = PreferenceStore.getInstance().getString("alipay_name", "");

                            if (!accountExt.equals(oldAlipayName)) {
                                PreferenceStore.getInstance().putString("alipay_name", accountExt);
                            }
                        }
                    } else {
                        AppHelper.runOnUiThread(() -> showErrorToast(body));
                    }

                } catch (Throwable e) {
                    // Any failure while reading the body, such as non-JSON text or a data object
                    // that is not a String, is reported as a network error.
                    AppHelper.runOnUiThread(() -> showNetworkErrorToast());
                    e.printStackTrace();
                }
                break;
            }
            case HttpRequest.STATUS_FAILED: {
                pendingRequest = null;
                AppHelper.runOnUiThread(() -> onRequestNetworkError());
                break;
            }
        }
    }

    // 请求网络错误
    public final void onRequestNetworkError() {
        // Dismisses the loading dialog that submitWithdraw opened, then shows the error.
        LoadingDialog.dismiss();
        Toast.makeText(this, getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show();
    }

    public final void showSuccessAndFinish(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the calling screen the withdrawal was accepted.
        setResult(RESULT_OK);
        finish();
    }

    public final void showErrorToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public final void showNetworkErrorToast() {
        Toast.makeText(this, getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs when the user cancels the loading dialog; it does nothing if a response has already
     * cleared pendingRequest.
     */
    public final void onLoadingCancel(DialogInterface dialog) {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    public static void hideLoading() {
        LoadingDialog.dismiss();
    }
}
