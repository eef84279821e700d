package com.cydara.mmi.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Holds a Custom Tab opened for an app (openRequest: it starts the tab of the extra
 * customTabIntent) and ends it (closeRequest: brought back to the top, which closes the tab
 * above it). It finishes when the tab is gone, with the result extras result=true, targetName,
 * and for a close closeRequest and closeRequestTargetName.
 */
public class CustomTabManagementActivity extends Activity {
    private String targetName;
    /**
     * Set by the first onStop, once the tab covers this activity; the next onResume then means the
     * tab is gone.
     */
    private boolean tabShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (intent.getBooleanExtra("closeRequest", false)) {
            // targetName stays the one kept from the earlier open request.
            finishWith(new Intent().putExtra("closeRequest", true)
                    .putExtra("closeRequestTargetName", intent.getStringExtra("closeRequestTargetName")));
        } else if (intent.getBooleanExtra("openRequest", false)) {
            targetName = intent.getStringExtra("targetName");
            Intent tab = intent.getParcelableExtra("customTabIntent");
            if (tab != null) {
                // With no tab extra nothing starts, and the activity stays open.
                startActivity(tab);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        tabShown = true;
    }

    /** Back after the tab was shown: the user closed it. */
    @Override
    protected void onResume() {
        super.onResume();
        if (tabShown) {
            finishWith(new Intent());
        }
    }

    private void finishWith(Intent result) {
        // result is always true; targetName is null when no open request came first.
        setResult(RESULT_OK, result.putExtra("result", true).putExtra("targetName", targetName));
        finish();
    }
}
