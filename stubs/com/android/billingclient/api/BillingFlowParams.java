/*
 * STAND-IN for the Play Billing client library 1.x API (com.android.billingclient.api), which the
 * served versions no longer have. Billing is a service that is not rebuilt: this plain stand-in
 * answers unpaid. See BillingStandIn.
 */
package com.android.billingclient.api;

/** What launchBillingFlow buys: a product, and for a subscription change the old one and its proration. */
public class BillingFlowParams {
    private SkuDetails skuDetails;
    private String oldSku;
    private int prorationMode;

    public interface ProrationMode {
        int IMMEDIATE_WITH_TIME_PRORATION = 1;
        int IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2;
        int IMMEDIATE_WITHOUT_PRORATION = 3;
        int DEFERRED = 4;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getOldSku() {
        return oldSku;
    }

    public int getReplaceSkusProrationMode() {
        return prorationMode;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            params.oldSku = oldSku;
            return this;
        }

        public Builder setReplaceSkusProrationMode(int mode) {
            params.prorationMode = mode;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
