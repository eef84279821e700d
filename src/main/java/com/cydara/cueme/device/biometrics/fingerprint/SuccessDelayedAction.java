package com.cydara.cueme.device.biometrics.fingerprint;

/**
 * After a success has been shown for a while, the dialog closes, or its status goes back to the
 * default text.
 */
class SuccessDelayedAction implements Runnable {
    private final FingerprintDialog dialog;
    private final boolean dismiss;

    SuccessDelayedAction(FingerprintDialog dialog, boolean dismiss) {
        this.dialog = dialog;
        this.dismiss = dismiss;
    }

    @Override
    public void run() {
        // Whether to close or to reset is fixed when the action is built.
        if (dismiss) {
            dialog.dismiss();
        } else {
            dialog.resetStatus();
        }
    }
}
