/*
 * Handles the parsed circle-data reply for one CircleFragment. When a success carries a "data"
 * object, it saves the reply's hot_version and that data under the keys CircleFragment reads at
 * start-up. It then applies the data to the fragment's lists and refills its views on the UI
 * thread. Failures are ignored.
 */
package com.drarobex.main.fragment;

import android.view.ViewGroup;

import org.json.JSONObject;

import unnamed.AppHelper;
import unnamed.PreferenceStore;
import unnamed.ResponseCallback;

public class CircleResponseCallback implements ResponseCallback {
    public final CircleFragment owner;

    public CircleResponseCallback(CircleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onFailure(int code, String msg) {
    }

    @Override
    public void onSuccess(JSONObject result) {
        // A reply without data changes nothing, so the saved version keeps matching the cache.
        JSONObject data = result.optJSONObject("data");
        if (data == null) {
            return;
        }
        // hot_version is read from the top level of the reply, not from inside data.
        String version = result.optString("hot_version");
        PreferenceStore.getInstance().putString("circle_fragment_version", version);
        PreferenceStore.getInstance().putString("circle_fragment_data", data.toString());
        CircleFragment.applyResponse(this.owner, data);
        // Rebinding touches views, so it is posted to the UI thread.
        AppHelper.runOnUiThread(() -> refreshViews());
    }

    private void refreshViews() {
        // getView() is null once the fragment's view is gone, and setupViews then returns without
        // binding.
        CircleFragment.bindViews(owner, (ViewGroup) owner.getView());
    }
}
