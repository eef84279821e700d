package com.cydara.cueme.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cydara.cueme.launcher.LauncherActivity;

import org.json.JSONObject;

/**
 * Opened from a notification with a JSON object as its data. With "bring_to_foreground" the
 * container's activity comes back to the front; then this activity closes.
 */
public class DeepLinkActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A missing data URI becomes the text "null". JSONObject rejects it, so nothing is
			// opened.
			JSONObject link = new JSONObject(String.valueOf(getIntent().getData()));
			if (link.optBoolean("bring_to_foreground")) {
				// Reorders brings an existing launcher instance to the front instead of stacking a
				// new one.
				startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		} catch (Exception e) {
			// not a link this container knows: nothing to open
		}
		// The activity always finishes here, whether or not the link was understood.
		finish();
	}
}
