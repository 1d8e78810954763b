/*
 * Shows one withdrawal record, passed in the launching intent as the Serializable extra "data", by
 * filling the layout once in onCreate. Channel type 1 shows the amount with its rate and the
 * payout in USDT; any other type shows the amount in RMB, relabels the address as an Alipay
 * account and hides the network and fee rows. Statuses 2, 3 and 4 set the status text, with a
 * failure icon for 3 and 4. The title button and the questions link both open customer service,
 * and two copy buttons put the account or the order ID on the clipboard.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import java.text.SimpleDateFormat;

import unnamed.AppHelper;
import unnamed.WithdrawRecord;

public class DrarobexWithdrawDetailActivity extends BaseActivity {

    public WithdrawRecord withdraw;

    /**
     * Formats createTime; the long is boxed and read as milliseconds since the epoch, in the
     * device's default time zone and locale.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_detail);
        // The record is dereferenced below with no check, so the activity must be started with the
        // "data" extra.
        withdraw = (WithdrawRecord) getIntent().getSerializableExtra("data");
        ((LoopTitleBar) findViewById(R.id.withdraw_detail_title)).setRightButton(0, R.string.contact_customer_service, v-> contactService(v));
        findViewById(R.id.have_questions).setOnClickListener(v-> openHelp(v));
        // money is in hundredths: 12345 becomes 123.45, which goes into the format string together
        // with payRate.
        if (withdraw.channelType == 1) {
            ((TextView) findViewById(R.id.withdraw_detail_money)).setText(String.format(getString(R.string.withdraw_detail_money), withdraw.money / 100.0, withdraw.payRate));
            ((TextView) findViewById(R.id.withdraw_detail_get)).setText(withdraw.payMoney + " USDT");
        } else {
            ((TextView) findViewById(R.id.withdraw_detail_get)).setText((withdraw.money / 100.0) + " RMB");
            ((TextView) findViewById(R.id.withdraw_detail_address_text)).setText(R.string.alipay_account);
            // Network and fee rows are only filled for channel type 1, so they are hidden here
            // rather than left with layout text.
            findViewById(R.id.withdraw_detail_network).setVisibility(View.GONE);
            findViewById(R.id.withdraw_detail_fee).setVisibility(View.GONE);
        }
        // 2: processed, 3: verification failed, 4: account error
        switch (withdraw.status) {
            // The switch has no default, so any other status keeps the icon and text from the
            // layout; status 2 changes only the text.
            case 4: {
                ((ImageView) findViewById(R.id.withdraw_detail_status_img)).setImageResource(R.drawable.withdraw_status_failed_icon);
                ((TextView) findViewById(R.id.withdraw_detail_status_text)).setText(R.string.account_error);
                break;
            }
            case 3: {
                ((ImageView) findViewById(R.id.withdraw_detail_status_img)).setImageResource(R.drawable.withdraw_status_failed_icon);
                ((TextView) findViewById(R.id.withdraw_detail_status_text)).setText(R.string.verification_failed);
                break;
            }
            case 2: {
                ((TextView) findViewById(R.id.withdraw_detail_status_text)).setText(R.string.processed);
                break;
            }
        }
        ((TextView) findViewById(R.id.withdraw_detail_address)).setText(withdraw.account);
        ((TextView) findViewById(R.id.withdraw_detail_order_id)).setText(withdraw.orderId);
        ((TextView) findViewById(R.id.withdraw_detail_time)).setText(timeFormat.format(withdraw.createTime));
        findViewById(R.id.withdraw_detail_address_copy).setOnClickListener(v-> copyAddress(v));
        findViewById(R.id.withdraw_detail_order_id_copy).setOnClickListener(v-> copyOrderId(v));
    }

    /**
     * The view argument is not used; this and openHelp lead to the same customer service screen.
     */
    private void contactService(View v) {
        AppHelper.openCustomerService(this);
    }

    private void openHelp(View v) {
        AppHelper.openCustomerService(this);
    }

    private void copyAddress(View v) {
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is copied with the label "Label", and a toast then confirms the copy.
        ClipData data = ClipData.newPlainText("Label", String.valueOf(withdraw.account));
        manager.setPrimaryClip(data);
        Toast.makeText(this, getString(R.string.account_copy), Toast.LENGTH_SHORT).show();
    }

    private void copyOrderId(View v) {
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("Label", String.valueOf(withdraw.orderId));
        manager.setPrimaryClip(data);
        Toast.makeText(this, getString(R.string.order_copy), Toast.LENGTH_SHORT).show();
    }
}
