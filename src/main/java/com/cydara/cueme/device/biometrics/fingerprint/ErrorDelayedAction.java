package com.cydara.cueme.device.biometrics.fingerprint;

/**
 * After an error has been shown for a while, the status goes back to its default text.
 */
final class ErrorDelayedAction implements Runnable {
    private final FingerprintDialog dialog;

    ErrorDelayedAction(FingerprintDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Runs once the delay has passed and only restores the default status text.
        dialog.resetStatus();
    }
}
