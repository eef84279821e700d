package com.cydara.cueme.device.biometrics.fingerprint;

import android.view.View;

/**
 * The cancel button: the dialog closes and its listener hears that the user cancelled.
 */
final class CancelButtonListener implements View.OnClickListener {
    private final FingerprintDialog dialog;

    CancelButtonListener(FingerprintDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.logger.debug("FingerprintDialog : cancel pressed");
        // The dialog is closed before the listener hears of it. Having no listener is allowed.
        dialog.dismiss();
        if (dialog.listener != null) {
            dialog.listener.onFingerprintDialogCanceled(false);
        }
    }
}
