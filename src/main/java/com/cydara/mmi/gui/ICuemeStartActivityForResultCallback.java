/*
 * Receives an Activity's result for the request code it was started with.
 */
package com.cydara.mmi.gui;

import android.content.Intent;

public interface ICuemeStartActivityForResultCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
