/*
 * Lets the user pick one of three node preferences, stored in NodeManager as 0, 1 or 2, and
 * mirrors the stored value on screen. Each option's click writes its value, and
 * updateLineSelection then reads it back to show one check mark and a matching hint.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.NodeManager;

public class NodePreferenceSettingActivity extends BaseActivity {

    public TextView hintLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node_preference_setting);
        hintLabel = findViewById(R.id.line_hit);
        findViewById(R.id.fastest_node).setOnClickListener((v) -> this.onNodeClick(v));
        findViewById(R.id.last_line).setOnClickListener((v) -> this.onNodeClick(v));
        findViewById(R.id.last_region).setOnClickListener((v) -> this.onNodeClick(v));

        updateLineSelection();
    }

    /**
     * A value of 1 checks the second row and 2 the third; 0 and any other value fall back to the
     * first row with the best-line hint.
     */
    public final void updateLineSelection() {
        if (NodeManager.getInstance().getNodeSetting() == 1) {
            findViewById(R.id.line_selected_2).setVisibility(View.VISIBLE);
            findViewById(R.id.line_selected_1).setVisibility(View.GONE);
            findViewById(R.id.line_selected_3).setVisibility(View.GONE);
            hintLabel.setText(R.string.last_connect_line_hit);
        } else if (NodeManager.getInstance().getNodeSetting() == 2) {
            findViewById(R.id.line_selected_3).setVisibility(View.VISIBLE);
            findViewById(R.id.line_selected_1).setVisibility(View.GONE);
            findViewById(R.id.line_selected_2).setVisibility(View.GONE);
            hintLabel.setText(R.string.last_connect_region_hit);
        } else {
            findViewById(R.id.line_selected_1).setVisibility(View.VISIBLE);
            findViewById(R.id.line_selected_2).setVisibility(View.GONE);
            findViewById(R.id.line_selected_3).setVisibility(View.GONE);
            hintLabel.setText(R.string.best_line_hit);
        }
    }

    /**
     * Ids other than the three rows leave the setting unchanged but still refresh the display.
     */
    private void onNodeClick(View v) {
        switch (v.getId()) {
            case R.id.fastest_node:
                NodeManager.getInstance().setNodeSetting(0);
                break;
            case R.id.last_line:
                NodeManager.getInstance().setNodeSetting(1);
                break;
            case R.id.last_region:
                NodeManager.getInstance().setNodeSetting(2);
                break;

        }

        // The screen is always redrawn from the stored value, not from the clicked view.
        updateLineSelection();
    }
}
