/*
 * Shows a text page whose title and body are string resource ids passed as int extras under
 * TITLE_EXTRA and CONTENT_EXTRA.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

public class DrarobexTipsActivity extends BaseActivity {

    public final static String TITLE_EXTRA = "title";
    public final static String CONTENT_EXTRA = "content";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        // Callers pass resource ids, not text; a missing extra reads as 0.
        int title = getIntent().getIntExtra(TITLE_EXTRA, 0);
        int content = getIntent().getIntExtra(CONTENT_EXTRA, 0);

        ((LoopTitleBar) findViewById(R.id.tips_activity_title)).setTitle(title);
        ((TextView) findViewById(R.id.tips_activity_content)).setText(content);

    }
}
