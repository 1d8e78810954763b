/*
 * Shows a fixed version label and two links that both open DrarobexServiceTermsActivity. The
 * privacy-policy link passes EXTRA_SERVICE_TERMS set to false, while the terms-of-service link
 * passes no extra at all.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;

public class DrarobexAboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView versionView = findViewById(R.id.about_version);
        versionView.setText("Version 1.3.2");
        findViewById(R.id.about_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The explicit false extra is the only difference from the terms-of-service launch
                // below, so the receiving screen gets one intent with the extra and one without.
                startActivity((new Intent(DrarobexAboutActivity.this,
                        DrarobexServiceTermsActivity.class)).putExtra(DrarobexServiceTermsActivity.EXTRA_SERVICE_TERMS, false));
            }
        });
        findViewById(R.id.about_terms_of_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DrarobexAboutActivity.this, DrarobexServiceTermsActivity.class));
            }
        });
    }
}
