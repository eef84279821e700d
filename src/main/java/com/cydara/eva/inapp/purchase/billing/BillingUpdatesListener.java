/*
 * Callback contract for billing events: ten methods, each given a tag, a data object and a status
 * or state object, in success/error pairs for SKU-detail queries, purchase queries and setup, plus
 * four purchase-flow stages.
 */
package com.cydara.eva.inapp.purchase.billing;

import org.json.JSONObject;

public interface BillingUpdatesListener {
    void onSkuDetailsQuerySuccess( String tag, JSONObject data, JSONObject status );
    void onSkuDetailsQueryError( String tag, JSONObject data, JSONObject status );

    void onPurchaseQuerySuccess( String tag, JSONObject data, JSONObject status );
    void onPurchaseQueryError( String tag, JSONObject data, JSONObject status );
    void onSetupSuccess(String tag, JSONObject data, JSONObject state);
    void onSetupError( String tag, JSONObject data, JSONObject state );
    /**
     * Start, error, approved and complete are separate callbacks; this interface sets no order
     * among them.
     */
    void onPurchaseStart(String tag, JSONObject data, JSONObject state );
    void onPurchaseError(String tag, JSONObject data, JSONObject state );
    void onPurchaseApproved(String tag, JSONObject data, JSONObject state );
    void onPurchaseComplete(String tag, JSONObject data, JSONObject state );
}
