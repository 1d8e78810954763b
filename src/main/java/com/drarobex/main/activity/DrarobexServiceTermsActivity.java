/*
 * Picks the title and body string resources from one boolean extra. Both texts are static
 * resources, so nothing is loaded.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

/**
 * Terms of service, or the privacy policy when the extra isServiceTerms is false.
 */
public class DrarobexServiceTermsActivity extends BaseActivity {

    public static final String EXTRA_SERVICE_TERMS = "isServiceTerms";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_terms);
        // Defaults to true, so an intent without the extra shows the terms of service.
        boolean serviceTerms = getIntent().getBooleanExtra(EXTRA_SERVICE_TERMS, true);
        ((LoopTitleBar) findViewById(R.id.service_terms_title)).setTitle(serviceTerms
                ? R.string.account_terms_title : R.string.account_privacy_title);
        ((TextView) findViewById(R.id.service_terms_text)).setText(serviceTerms
                ? R.string.account_terms_text : R.string.account_privacy_text);
    }
}
