/*
 * STAND-IN for the Play Billing client library 1.x API (com.android.billingclient.api), which the
 * served versions no longer have. Billing is a service that is not rebuilt: this plain stand-in
 * answers unpaid. See BillingStandIn.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
