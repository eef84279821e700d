package com.cydara.cueme.device.biometrics.fingerprint;

/**
 * After a transient error has been shown for a while, the dialog closes, or its status goes back
 * to the default text: the same follow-up as after a success.
 */
final class TransientErrorDelayedAction extends SuccessDelayedAction {
    /**
     * It adds no behaviour and only tells transient errors apart as a type.
     */
    TransientErrorDelayedAction(FingerprintDialog dialog, boolean dismiss) {
        super(dialog, dismiss);
    }
}
