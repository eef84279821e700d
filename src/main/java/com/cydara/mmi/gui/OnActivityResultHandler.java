package com.cydara.mmi.gui;

import android.content.Intent;

/**
 * Receives the result of an Activity started through Application.startActivityForResult.
 */
public interface OnActivityResultHandler {
    void onPositiveButton();

    void onNegativeButton();

    void onNaturalButton();

    /** The started Activity closed with this result. */
    void onClose(int requestCode, int resultCode, Intent data);
}
