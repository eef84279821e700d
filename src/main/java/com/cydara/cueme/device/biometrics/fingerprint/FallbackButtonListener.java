package com.cydara.cueme.device.biometrics.fingerprint;

import android.view.View;

/**
 * The fallback button: the dialog closes and its listener hears that the user chose the fallback.
 */
final class FallbackButtonListener implements View.OnClickListener {
    private final FingerprintDialog dialog;

    FallbackButtonListener(FingerprintDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.logger.debug("FingerprintDialog : fallback pressed");
        // The dialog is closed before the listener is told. With no listener, the button only
        // closes the dialog.
        dialog.dismiss();
        if (dialog.listener != null) {
            dialog.listener.onFingerprintDialogFallback(false);
        }
    }
}
