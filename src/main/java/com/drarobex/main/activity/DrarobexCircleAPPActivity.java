/*
 * Hosts one CircleAPPFragment under a title that reads "class" when index is 1 and "hot" for any
 * other index. The index and class id are passed on as fragment arguments.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.fragment.CircleAPPFragment;

/**
 * Context: 圈子"更多"页面。extra "index" 0 为热门，1 为分类（extra "class" 为分类 id）
 */
public class DrarobexCircleAPPActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_app);
        int index = getIntent().getIntExtra("index", 0);
        ((TextView) findViewById(R.id.circle_app_title)).setText(index == 1 ? R.string.circle_fragment_class : R.string.circle_fragment_hot);
        findViewById(R.id.circle_app_back).setOnClickListener(v -> finish());
        // On recreation, the fragment manager restores the fragment it already has. Adding only
        // when there is no saved state avoids a second copy.
        if (savedInstanceState == null) {
            CircleAPPFragment fragment = new CircleAPPFragment();
            Bundle args = new Bundle();
            args.putInt("index", index);
            // Without a "class" extra, the fragment gets -1.
            args.putInt("class", getIntent().getIntExtra("class", -1));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.circle_app_container, fragment).commit();
        }
    }
}
