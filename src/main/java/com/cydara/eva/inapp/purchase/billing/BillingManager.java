/*
 * Wraps the Google Play Billing client so the rest of the app can connect to Play, list owned
 * purchases, fetch product and subscription details, buy, and consume items, with every result
 * turned into org.json objects. setup() must run first, because it builds the one BillingClient
 * that every other method uses. It registers mPurchaseUpdateListener_ as the client's purchase
 * callback. startPurchase() and upgradeOrDowngrade() look up the SKU, store the caller's
 * PurchaseListener, set isPurchaseFlowInitiated_ and launch the Play flow. The outcome of that
 * flow arrives later in mPurchaseUpdateListener_, which reports to the stored listener and then
 * releases it. Failures are shaped into JSON by the InAppPurchaseComponent through toErrorJson.
 */
package com.cydara.eva.inapp.purchase.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cydara.eva.inapp.purchase.InAppPurchaseComponent;
import com.cydara.mmi.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles all the interactions with Play Store.Main entry and exit point(facade) for getting <br>
 * all the play store specific info.
 *
 */
public class BillingManager {
	/* the value for the current state of the Billing manager.*/
	public final static int BILLING_MANAGER_NOT_INITIALIZED = -1;
	
	/* Instance of the Google play billing client.*/
	private BillingClient mBillingClient = null;
	
	/* Holds the state of connection to the Google play billing services.*/
	private boolean mIsServiceConnected;
	
	/* List of the current purchases by the user. */
	private final List<Purchase> mPurchases = new ArrayList<>();
	
	/* Tokens to be consumed.*/
	private Set<String> mTokensToBeConsumed;
	
	/* The most recent response from the play billing service.*/
	private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
	
	/* Log tag.*/
	private static final String TAG = "BillingManager";
	
	/**
	 * Used only by toErrorJson to build error objects, so it must be non-null before any failure
	 * path runs.
	 */
	private InAppPurchaseComponent mComponent_ = null;
	/**
	 * Dereferenced without a null check in the constructor and in every method, so the logger
	 * passed to the constructor must not be null.
	 */
	Logger mLogger_ = null;	

	/*main purchase update listener.*/
	private PurchasesUpdatedListener mPurchaseUpdateListener_ = new PurchasesUpdatedListener() {
		// setup() registers this listener with the billing client, so it receives the outcome of
		// every billing flow launched by startPurchase or upgradeOrDowngrade, whether the result
		// is a success, a cancel or an error.
		@Override
		public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
			mLogger_.debug("BillingManager : onPurchasesUpdated() : begin : resultCode=" + resultCode);
			
			// Cleared before the result is examined, so the next startPurchase call is accepted
			// whatever result code arrived.
			isPurchaseFlowInitiated_ = false;
			
            // On OK, each non-null purchase becomes one JSON object with the same eight keys that
            // getInAppPurchases uses. A purchase whose conversion throws is logged and dropped,
            // and the rest are kept: with two purchases where the second fails, the listener
            // receives an array of length 1.
            if (resultCode == BillingClient.BillingResponse.OK) {
            	JSONArray result = new JSONArray();
            	
            	// The list may be null even with OK; the listener then still gets
            	// onPurchaseSuccess, with an empty array.
            	if(purchases != null) {
            		for(Purchase purchase : purchases) {
            			if(purchase != null) {
            				try {
            					JSONObject purchaseInfo = new JSONObject();
            					purchaseInfo.putOpt("sku", purchase.getSku());//returns the product identifier.
            					purchaseInfo.putOpt("orderId", purchase.getOrderId());
            					purchaseInfo.putOpt("packageName", purchase.getPackageName());
            					purchaseInfo.putOpt("purchaseTime", purchase.getPurchaseTime());
            					purchaseInfo.putOpt("purchaseToken", purchase.getPurchaseToken());
            					purchaseInfo.putOpt("isAutoRenewing", purchase.isAutoRenewing());
            					purchaseInfo.putOpt("originalJson", purchase.getOriginalJson());
            					purchaseInfo.putOpt("signature", purchase.getSignature());

            					result.put(purchaseInfo);
            				} catch(Exception e) {
            					mLogger_.error("BillingManager : onPurchasesUpdated() : error=" + e.toString());
            				}
             			}
            		}
            	}
            	
            	// Only set by startPurchase or upgradeOrDowngrade; if no flow from this class is
            	// pending, the converted purchases are not delivered anywhere.
            	if(mPurchseListener_ != null) {
            		mPurchseListener_.onPurchaseSuccess(result);
            	}
            	
            } else {
            	mLogger_.debug("BillingManager : onPurchasesUpdated() : Failed to complete purchase flow. statusCode=%d", resultCode);
            	
            	// The platform message is passed as an empty string, so only the result code and
            	// the fixed description tell the caller what went wrong.
            	JSONObject error = toErrorJson(resultCode, "", "Failed to complete purchase flow.");
            	if(mPurchseListener_ != null) {
            		mPurchseListener_.onPurchaseError(error);
            	}
            }
            
            // After this log line the stored listener is dropped, so each launched flow delivers
            // at most one onPurchaseSuccess or onPurchaseError to its own listener.
            mLogger_.debug("BillingManager : onPurchasesUpdated() : end");
            
            //nullify the purchase update. release.
            mPurchseListener_ = null;
		}
	};
	
	/**
	 * Blocks a second purchase while one is in progress. It is set just before launchBillingFlow
	 * and reset either when the launch does not return OK or when the purchase update callback
	 * fires.
	 */
	private boolean isPurchaseFlowInitiated_ = false;
	/**
	 * Listener for the flow in progress. It is written inside the SKU-details callback and read
	 * and cleared by mPurchaseUpdateListener_.
	 */
	private PurchaseListener mPurchseListener_ = null;
	
	/**
	 * Only stores its collaborators; no billing client exists and no connection is made until
	 * setup() is called.
	 */
	public BillingManager(Logger logger, InAppPurchaseComponent ipaComp) {
		mLogger_ = logger;
		mComponent_ = ipaComp;
		
		mLogger_.debug("BillingManager : constructor() : inside constructor");
	}

	/**
	 * False until onBillingSetupFinished reports OK, and false again after
	 * onBillingServiceDisconnected; a failed setup leaves the previous value unchanged.
	 */
	public boolean isConnected() {
		return mIsServiceConnected;
	}
	
	/**
	 * Setup the billing client and connect to the billing service if not connected yet.
	 * 
	 * @param context
	 * @param listener
	 * @throws Exception
	 */
	public void setup(Activity context, final SetupListener listener) throws Exception {
		// The client is built once and reused, so the Activity passed here only matters on the
		// first call after construction, or after destroy() has cleared the client.
		mLogger_.debug("BillingManager : setup() : begin");
		
		//initialize billing client.
		if(mBillingClient == null) {
			mBillingClient =  BillingClient.newBuilder(context).setListener(mPurchaseUpdateListener_).build();
		}
		
		// Guards the builder's result, so later methods never see a null client straight after
		// setup.
		if(mBillingClient == null) {
			throw new Exception("Failed to create billing client instance.");
		}
		
		// When already connected, the listener is answered at once on the calling thread, and no
		// new connection attempt is made.
		if(mIsServiceConnected) {
			mLogger_.debug("BillingManager : setup() :  billing client is already setup and connected.");
			if(listener != null) {
				JSONObject result = new JSONObject();
				try {
					result.putOpt("status", "success");
				} catch(Exception e) {
					//ignore.
				}
				// Uses the same {"status":"success"} payload as connect's success path, so callers
				// cannot tell a reused connection from a new one.
				listener.onSetupSuccess(result);
			}
		} else {//initiate the connection process.
			mLogger_.debug("BillingManager : setup() : connecting...");
			// connect() only starts the connection; success or failure reaches the listener later
			// through the client's callbacks, after setup() has returned.
			connect(listener);
			mLogger_.debug("BillingManager : setup() : connecting...done");	
			mLogger_.debug("BillingManager : setup() : end");	
		}
	}
	
	/**
	 * Connect to the play store billing service.
	 * 
	 * @param listener
	 * @throws Exception
	 */
	public void connect(final SetupListener listener) throws Exception {
		// Uses mBillingClient directly, so it needs setup() to have built the client first; if
		// called before that, the null field throws a NullPointerException here.
		mLogger_.debug("BillingManager : connect() : begin");
		
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int billingResponseCode) {
				mLogger_.debug("BillingManager : connect() : response code=%d", billingResponseCode);
				// Only an OK code marks the service as connected; any other code goes to
				// onSetupError and leaves mIsServiceConnected as it was.
				if(billingResponseCode == BillingResponse.OK) {
					mLogger_.debug("BillingManager : setup()#onBillingSetupFinished : successfully setup the billing client.");
					
					//indicate that the service connection is set.
					mIsServiceConnected = true;
					if(listener != null) {
						JSONObject result = new JSONObject();
						try {
							result.putOpt("status", "success");
						} catch(Exception e) {
							//ignore.
						}
						listener.onSetupSuccess(result);
					}
				} else {
					//if there is a failure we report the error to the listener.
					mLogger_.debug("BillingManager : connect() : failed to setup billing client.");
					// The error object's layout is decided by
					// InAppPurchaseComponent.constructBillingError, not by this class.
					JSONObject error = toErrorJson(billingResponseCode, "", "Failed to connect to billing service");
					
					if(listener != null) {
						listener.onSetupError(error);
					}
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				//as, we are disconnected we do not know the state..keep the status as false.
				mIsServiceConnected = false;
				
				// A disconnect clears the connected flag and reports an empty JSON object. Nothing
				// here reconnects, so callers must call setup() or connect() again before issuing
				// more requests.
				if(listener != null) {
					JSONObject error = new JSONObject();
					listener.onSetupDisconnected(error);
				}
			}
		});
		
		mLogger_.debug("BillingManager : startConnection() : start connection...done");
	}
	
	/**
	 * Synchronous query of owned one-time products. It throws when the result is null or not OK,
	 * and otherwise returns one JSON object per purchase.
	 */
	public JSONArray getInAppPurchases() throws Exception {
        mLogger_.debug("BillingManager : queryPurchases() : begin");
        
        System.currentTimeMillis();
        Purchase.PurchasesResult purchasesResult =
                mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        
        if(purchasesResult == null || purchasesResult.getResponseCode() != BillingResponse.OK) {
        	mLogger_.debug("BillingManager : queryPurchases() :  failed to get InApp purchase result.");
        	throw new Exception("Failed to get inapp purchases.");
        }
        
        JSONArray result = new JSONArray();
        // A purchase whose conversion throws is skipped silently, so the array can be shorter than
        // the list Play returned.
        for(Purchase purchase : purchasesResult.getPurchasesList()) {
        	try {
        		JSONObject purchaseInfo = new JSONObject();
        		purchaseInfo.putOpt("sku", purchase.getSku());//returns the product identifier.
        		purchaseInfo.putOpt("orderId", purchase.getOrderId());
        		purchaseInfo.putOpt("packageName", purchase.getPackageName());
        		purchaseInfo.putOpt("purchaseTime", purchase.getPurchaseTime());
        		purchaseInfo.putOpt("purchaseToken", purchase.getPurchaseToken());
        		purchaseInfo.putOpt("isAutoRenewing", purchase.isAutoRenewing());
        		purchaseInfo.putOpt("originalJson", purchase.getOriginalJson());
        		purchaseInfo.putOpt("signature", purchase.getSignature());
        		
        		result.put(purchaseInfo);
        	} catch(Exception e) {
        		
        	}
        }
        

        mLogger_.debug("BillingManager : queryPurchases() : end");
        return result; 
	}

	
	/**
	 * Same as getInAppPurchases but for the SUBS type: it throws on a null or non-OK result and
	 * skips purchases that fail to convert.
	 */
	public JSONArray getInAppSubscriptions() throws Exception {
        mLogger_.debug("BillingManager : getInAppSubscriptions() : begin");
        
        System.currentTimeMillis();
  
        Purchase.PurchasesResult purchasesResult =
                mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);        
        
        if(purchasesResult == null || purchasesResult.getResponseCode() != BillingResponse.OK) {
        	mLogger_.debug("BillingManager : getInAppSubscriptions() :  failed to get InApp subscriptions result.");
        	throw new Exception("Failed to get inapp subscriptions.");
        }
        
        JSONArray result = new JSONArray();
        // Each subscription is converted to the same eight keys used for one-time purchases, so
        // callers can treat both kinds alike.
        for(Purchase purchase : purchasesResult.getPurchasesList()) {
        	try {
        		JSONObject purchaseInfo = new JSONObject();
        		purchaseInfo.putOpt("sku", purchase.getSku());//returns the product identifier.
        		purchaseInfo.putOpt("orderId", purchase.getOrderId());
        		purchaseInfo.putOpt("packageName", purchase.getPackageName());
        		purchaseInfo.putOpt("purchaseTime", purchase.getPurchaseTime());
        		purchaseInfo.putOpt("purchaseToken", purchase.getPurchaseToken());
        		purchaseInfo.putOpt("isAutoRenewing", purchase.isAutoRenewing());
        		purchaseInfo.putOpt("originalJson", purchase.getOriginalJson());
        		purchaseInfo.putOpt("signature", purchase.getSignature());
        		
        		result.put(purchaseInfo);
        	} catch(Exception e) {
        		
        	}
        }
        

        mLogger_.debug("BillingManager : getInAppSubscriptions() : end");
        return result; 
	}
	
	/**
	 * Concatenates one-time purchases first and then subscriptions. Each query's failure is logged
	 * and skipped, so this method returns a partial or empty array instead of throwing. For
	 * example, 2 purchases and 1 subscription give an array of 3, with the subscription last; if
	 * the subscription query fails, the array has 2.
	 */
	public JSONArray getAllPurchases() throws Exception {
        mLogger_.debug("BillingManager : getAllPurchases() : begin");
        
        JSONArray result = new JSONArray();
        
        try {
        	//get individual purchases.
        	JSONArray individualPurchases = getInAppPurchases();
        	if(individualPurchases != null) {
        		for(int i=0; i < individualPurchases.length(); i++) {        			
        			result.put(individualPurchases.opt(i));
        		}
        	}
        } catch(Exception e) {
        	mLogger_.error("BillingManager : getAllPurchases() : error while reading individual purchases %s", e);
        }
        
        try {
        	//now, get all the subscriptions
        	JSONArray subscriptionsPurchases = getInAppSubscriptions();
        	if(subscriptionsPurchases != null) {
        		for(int i=0; i < subscriptionsPurchases.length(); i++) {
        			result.put(subscriptionsPurchases.opt(i));
        		}
        	}
		} catch (Exception e) {
			mLogger_.error("BillingManager : getAllPurchases() : error while reading subscription purchases %s", e);
		}
        
        mLogger_.debug("BillingManager : getAllPurchases() : end : total=%d", result.length());
        return result;
	}
	
	/**
	 * Asynchronous lookup of subscription SKUs; the query type is always set to SUBS. The listener
	 * gets either an array of plan objects or one error object, and never both.
	 */
	public void getSubscriptionPlansAsync(final List<String> skuList, final String skuType, final QuerySubscriptionPlansListeners listener) throws Exception {
		mLogger_.debug("BillingManager : getSubscriptionPlans() : begin");
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setType(BillingClient.SkuType.SUBS);
		params.setSkusList(skuList);
		
		mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
				if(responseCode == BillingResponse.OK) {
					// The logged count is -1 when Play returned a null list, as opposed to 0 for
					// an empty one.
					mLogger_.debug("BillingManager : getSubscriptionPlans() : response.OK : records.length=%d", skuDetailsList != null ? skuDetailsList.size() : -1);
					JSONArray result = new JSONArray();
					
					// An OK response with a null or empty list still calls
					// onQuerySubscriptionPlansSuccess, with an empty array.
					if(skuDetailsList != null && skuDetailsList.size() > 0) {
						for(SkuDetails skuDetails : skuDetailsList) {
							if(skuDetails != null) {
								try {
									JSONObject planInfo = new JSONObject();
									// Each plan is tagged with type "subscription". price_micros
									// holds the price in millionths of the currency unit, so
									// 1990000 means 1.99 of the currency.
									planInfo.putOpt("id", skuDetails.getSku());
									planInfo.putOpt("type", "subscription");
									planInfo.putOpt("title", skuDetails.getTitle());
									planInfo.putOpt("description", skuDetails.getDescription());
									planInfo.putOpt("period", skuDetails.getSubscriptionPeriod());
									planInfo.putOpt("price", skuDetails.getPrice());
									planInfo.putOpt("currency", skuDetails.getPriceCurrencyCode());
									planInfo.putOpt("price_micros", skuDetails.getPriceAmountMicros());
									planInfo.putOpt("free_trial_period", skuDetails.getFreeTrialPeriod());
									planInfo.putOpt("introductory_price", skuDetails.getIntroductoryPrice());
									planInfo.putOpt("introductory_price_amount_micros", skuDetails.getIntroductoryPriceAmountMicros());
									planInfo.putOpt("introductory_price_cycles", skuDetails.getIntroductoryPriceCycles());
									planInfo.putOpt("introductory_price_period", skuDetails.getIntroductoryPricePeriod());
									
									result.put(planInfo);
								} catch(Exception e) {
									mLogger_.error("BillingManager : getSubscriptionPlans()#onSkuDetailsResponse : error while reading plandetails response : %s", e);
								}
							}
						}
					}
					
					if(listener != null) {
						listener.onQuerySubscriptionPlansSuccess(result);
					}
					
				} else {
					// Here the platform message is null rather than the empty string used
					// elsewhere; the error's contents depend on constructBillingError.
					JSONObject error = toErrorJson(responseCode, null, "Failed to get subscription plans.");
					if(listener != null) {
						listener.onQuerySubscriptionPlansError(error);
					}
				}
			}
		});
		mLogger_.debug("BillingManager : getSubscriptionPlans() : end");
	}
	
	/**
	 * Same flow as getSubscriptionPlansAsync but always for the INAPP type. It emits fewer fields,
	 * with no period or introductory pricing, and tags each item with type "product".
	 */
	public void getProductsAsync(final List<String> skuList, final String skuType, final QueryProductListeners listener) throws Exception {
		mLogger_.debug("BillingManager : getProductsAsync() : begin");
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setType(BillingClient.SkuType.INAPP);
		params.setSkusList(skuList);
		
		mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
				if(responseCode == BillingResponse.OK) {
					JSONArray result = new JSONArray();
					
					if(skuDetailsList != null && skuDetailsList.size() > 0) {
						for(SkuDetails skuDetails : skuDetailsList) {
							if(skuDetails != null) {
								try {
									JSONObject planInfo = new JSONObject();
									planInfo.putOpt("id", skuDetails.getSku());
									planInfo.putOpt("type", "product");
									planInfo.putOpt("title", skuDetails.getTitle());
									planInfo.putOpt("description", skuDetails.getDescription());
									planInfo.putOpt("price", skuDetails.getPrice());
									planInfo.putOpt("currency", skuDetails.getPriceCurrencyCode());
									planInfo.putOpt("price_micros", skuDetails.getPriceAmountMicros());
									
									result.put(planInfo);
								} catch(Exception e) {
									// A SKU that fails to convert is logged at debug level and
									// left out, and the remaining products are still delivered.
									mLogger_.debug("BillingManager : getProductsAsync()#onSkuDetailsResponse : error while reading plandetails response : %s", e);
								}
							}
						}
					}
					
					if(listener != null) {
						listener.onQueryProductSuccess(result);
					}
					
				} else {
					JSONObject error = toErrorJson(responseCode, null, "Failed to get subscription plans.");
					if(listener != null) {
						listener.onQueryProductError(error);
					}
				}
			}
		});
		mLogger_.debug("BillingManager : getSubscriptionPlans() : end");
	}

	/**
	 * Every error path in this class goes through here, so changing the error layout means
	 * changing the component, not this method.
	 */
	private JSONObject toErrorJson(int platformErrorCode, String platformErrorMessage, String description) {
		return mComponent_.constructBillingError(platformErrorCode, platformErrorMessage, description);
	}
	

	
	/**
	 * Start the purchase process.
	 * 
	 * @param context
	 * @param skuDetails
	 * @param listener
	 * @throws Exception
	 */
	public void startPurchase(final Activity context, final JSONObject skuDetails, final PurchaseListener listener) throws Exception {		
		// Input errors are thrown inside the try and caught below, where they are only logged. In
		// those cases the listener gets no callback and the method does not throw to its caller.
		mLogger_.debug("BillingManager : startPurchase() : begin");
		
		try {
			// Rejects a second purchase until the current flow's result has been received or its
			// launch has failed.
			if(isPurchaseFlowInitiated_) {
				throw new Exception("Purchase flow is already initiated for one sku. wait for the current purchase flow.");
			}

			if(skuDetails == null) {
				throw new Exception("Invalid skuDetails input null/empty");
			}
			
			//sku holds product identifier.
			String sku = skuDetails.optString("id", null);
			
			//allowing sku input as well.
			if(sku == null) {
				// "id" takes precedence; "sku" is read only when "id" is absent, so {"sku":"gold"}
				// yields gold.
				sku = skuDetails.optString("sku", null);
			}
			
			// Whitespace-only identifiers are rejected, as are missing ones.
			if(sku == null || sku.trim().length() == 0) {
				throw new Exception("Invalid sku value. null/empty");
			}
			
			String skuType = skuDetails.optString("type", null);
			
			if(skuType == null) {
				skuType =  skuDetails.optString("skuType", null);
			}
			
			if(skuType == null || skuType.trim().length() == 0) {
				throw new Exception("Invalid skuType value. null/empty");
			}
			
			// The accepted type names are trimmed and compared without case: " Subscription" maps
			// to SUBS and "PRODUCT" to INAPP. Any other value ends the purchase with only a log
			// entry.
			if(skuType.trim().equalsIgnoreCase("subs") || skuType.trim().equalsIgnoreCase("subscription") ) {
				skuType = BillingClient.SkuType.SUBS;
			} else if(skuType.trim().equalsIgnoreCase("inapp") || skuType.trim().equalsIgnoreCase("product")) {
				skuType = BillingClient.SkuType.INAPP;
			} else {
				throw new Exception("Invalid type. Allowed values are 'subscription' or 'product' ");
			}
			
			// All three fields are optional; "downgrade" defaults to false, and the other two
			// default to null.
			String oldSku = skuDetails.optString("oldSku", null);
			boolean isDowngrade = skuDetails.optBoolean("downgrade", false);
			String prorate = skuDetails.optString("prorate", null);
			
			//prepare query skudetails params.
			List skuList = new ArrayList<String>();
			// Only one SKU is requested, so the first entry of the response is the item to buy.
			skuList.add(sku);
		
			SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuList).build();
			
			// Everything from here on runs in the billing client's callback, so startPurchase
			// returns before the purchase flow has been launched.
			mBillingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
					if(responseCode == BillingResponse.OK) {
						mLogger_.debug("BillingManager : startPurchase() : skuDetailsResponse OK.");
						// If the response is OK but no details come back, nothing is launched, the
						// flag stays false, and the listener is not called.
						if(skuDetailsList != null && skuDetailsList.size() > 0) {
							SkuDetails skuDetails = skuDetailsList.get(0);
							//use this for launching billing flow.

							mLogger_.debug("BillingManager : startPurchase() :  launching billing flow...");
							BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
							
							// A replacement mode is set only when oldSku is present.
							// downgrade=true wins over any prorate value, so downgrade=true with
							// prorate "price" gives DEFERRED. An unrecognised prorate value leaves
							// the mode unset, so the library's default applies.
							if(oldSku != null && oldSku.trim().length() > 0) {
								billingFlowParamsBuilder = billingFlowParamsBuilder.setOldSku(oldSku);
								
								if(isDowngrade) {
									mLogger_.debug("BillingManager : startPurchase() :  downgrade purchase, using ProrationMode.DEFERRED.");
									billingFlowParamsBuilder = billingFlowParamsBuilder.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.DEFERRED);
								} else if(prorate != null && prorate.trim().equalsIgnoreCase("price")) {//immediate and charge the difference.
									mLogger_.debug("BillingManager : startPurchase() : setting ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE");
									billingFlowParamsBuilder = billingFlowParamsBuilder.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE);
								} else if(prorate != null && prorate.trim().equalsIgnoreCase("time")) {//immediate with time proration.
									mLogger_.debug("BillingManager : startPurchase() : setting ProrationMode.IMMEDIATE_WITH_TIME_PRORATION.");
									billingFlowParamsBuilder = billingFlowParamsBuilder.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION);
								} else if(prorate != null && prorate.trim().equalsIgnoreCase("none")) {//immediate without proration
									mLogger_.debug("BillingManager : startPurchase() :  setting ProrationMode.IMMEDIATE_WITHOUT_PRORATION");
									billingFlowParamsBuilder = billingFlowParamsBuilder.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION);
								} else if(prorate != null && prorate.trim().equalsIgnoreCase("deferred")) {
									mLogger_.debug("BillingManager : startPurchase() :  setting mode : ProrationMode.DEFERRED");
									billingFlowParamsBuilder = billingFlowParamsBuilder.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.DEFERRED);
								} 
							}
							

							//cache the purchase update listener.
							mPurchseListener_ = listener;
							
							//set the purchase flow indicator.
							isPurchaseFlowInitiated_ = true;
							
							// The listener and the flag are set before the launch so that
							// mPurchaseUpdateListener_ finds them when Play reports the result.
							int retCode = mBillingClient.launchBillingFlow(context, billingFlowParamsBuilder.build());
							
							mLogger_.debug("BillingManager : startPurchase() :  launching billing flow...done : retCode=%d", retCode);
							
							// When the launch does not return OK, the flag is reset so a new
							// purchase can start, and no error callback is sent from this point.
							if(retCode == BillingResponse.OK && listener != null) {
								listener.onPurchaseStart(new JSONObject());
							} else {
								isPurchaseFlowInitiated_ = false;
							}
						}
					} else {
						// A failed details lookup ends the flow with onPurchaseError; the flag was
						// never set, so no reset is needed.
						JSONObject error = toErrorJson(responseCode, null, "Failed to get skudetails.");
						if(listener != null) {
							listener.onPurchaseError(error);
						}
					}
				}
			});

		} catch(Exception e) {
			// Catches both the input-validation exceptions and anything the client call throws, so
			// this method only throws if logging itself fails.
			mLogger_.error("BillingManager : startPurchase() : exception %s", e);
		}
		
		mLogger_.debug("BillingManager : startPurchase() : end");
	}

	/**
	 * Start the purchase process.
	 * 
	 * @param context
	 * @param skuDetails
	 * @param listener
	 * @throws Exception
	 */
	public void upgradeOrDowngrade(final Activity context, final JSONObject skuDetails, final PurchaseListener listener) throws Exception {		
		// Validates and resolves its input exactly as startPurchase does. It then passes only
		// oldSku to the flow and reads neither "downgrade" nor "prorate", so the library's default
		// replacement mode always applies.
		mLogger_.debug("BillingManager : startPurchase() : begin");
		
		try {
			if(isPurchaseFlowInitiated_) {
				throw new Exception("Purchase flow is already initiated for one sku. wait for the current purchase flow.");
			}

			if(skuDetails == null) {
				throw new Exception("Invalid skuDetails input null/empty");
			}
			
			//sku holds product identifier.
			String sku = skuDetails.optString("id", null);
			
			//allowing sku input as well.
			if(sku == null) {
				sku = skuDetails.optString("sku", null);
			}
			
			if(sku == null || sku.trim().length() == 0) {
				throw new Exception("Invalid sku value. null/empty");
			}
			
			String skuType = skuDetails.optString("type", null);
			if(skuType == null) {
				skuType = skuDetails.optString("skuType", null);
			}
			
			if(skuType == null || skuType.trim().length() == 0) {
				throw new Exception("Invalid skuType value. null/empty");
			}
			
			if(skuType.trim().equalsIgnoreCase("subs") || skuType.trim().equalsIgnoreCase("subscription") ) {
				skuType = BillingClient.SkuType.SUBS;
			} else if(skuType.trim().equalsIgnoreCase("inapp") || skuType.trim().equalsIgnoreCase("product")) {
				skuType = BillingClient.SkuType.INAPP;
			} else {
				throw new Exception("Invalid type. Allowed values are 'subscription' or 'product' ");
			}
			
			// Optional: without it, the flow is a plain purchase of the new SKU.
			String oldSku = skuDetails.optString("oldSku", null);
			
			//prepare query skudetails params.
			List skuList = new ArrayList<String>();
			skuList.add(sku);
		
			SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuList).build();
			
			mBillingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
					if(responseCode == BillingResponse.OK) {
						mLogger_.debug("BillingManager : startPurchase() : skuDetailsResponse OK.");
						
						if(skuDetailsList != null && skuDetailsList.size() > 0) {
							SkuDetails skuDetails = skuDetailsList.get(0);
							//use this for launching billing flow.

							mLogger_.debug("BillingManager : startPurchase() :  launching billing flow...");
							BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
							
							// An empty or blank oldSku is ignored, not sent to Play.
							if(oldSku != null && oldSku.trim().length() > 0) {
								billingFlowParamsBuilder = billingFlowParamsBuilder.setOldSku(oldSku);
							}
							
							//cache the purchase update listener.
							mPurchseListener_ = listener;
							
							//set the purchase flow indicator.
							isPurchaseFlowInitiated_ = true;
							
							// As in startPurchase, the listener and flag are set first because the
							// result comes back through mPurchaseUpdateListener_.
							int retCode = mBillingClient.launchBillingFlow(context, billingFlowParamsBuilder.build());
							
							mLogger_.debug("BillingManager : startPurchase() :  launching billing flow...done : retCode=%d", retCode);
							
							if(retCode == BillingResponse.OK && listener != null) {
								listener.onPurchaseStart(new JSONObject());
							} else {
								isPurchaseFlowInitiated_ = false;
							}
						}
					} else {
						JSONObject error = toErrorJson(responseCode, null, "Failed to get skudetails.");
						if(listener != null) {
							listener.onPurchaseError(error);
						}
					}
				}
			});
			
		} catch(Exception e) {
			// Input errors and client exceptions end here with only a log entry; the listener is
			// not told.
			mLogger_.error("BillingManager : startPurchase() : exception %s", e);
		}
		
		mLogger_.debug("BillingManager : startPurchase() : end");
	}
	
	/**
	 * Consume the given purchase.
	 * 
	 * @param purchaseToken
	 * @param listener
	 */
	public void consumePurchaseAsync(String purchaseToken, final PurchaseConsumptionListeners listener) {
		// Needs setup() to have built the client. The outcome arrives later on the client's
		// callback, and success reports the token echoed back by Play.
		mLogger_.debug("BillingManager : consumePurchaseAsync() : begin");
		
		mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(int responseCode, String purchaseToken) {
				if (responseCode == BillingResponse.OK) {
					if(listener != null) {
						JSONObject result = new JSONObject();
						try {
							// Success payload: {"status":"consumed","purchaseToken":<token from
							// the callback>}.
							result.putOpt("status", "consumed");
							result.putOpt("purchaseToken", purchaseToken);
						} catch(Exception e) {
							//ignore.
						}
						listener.onPurchaseConsumptionSuccess(result);
					}
            		
            	} else {
            		mLogger_.debug("BillingManager : onPurchasesUpdated() : Failed to perform consume purchase flow. statusCode=%d", responseCode);
            		
            		// Any non-OK code, including an unknown or already-consumed token, is passed
            		// to the listener through the component's error layout.
            		JSONObject error = toErrorJson(responseCode, "", "Failed to consume purchase token.");
            		if(listener != null) {
            			listener.onPurchaseConsumptionError(error);
            		}
            	}
			}
		});
		
		mLogger_.debug("BillingManager : consumePurchaseAsync() : end");
	}
	
	
	
	/**
	 * True only for an OK response code; every other code, whatever it means, gives false.
	 */
	public boolean isSubscriptionSupported() {
		mLogger_.debug("BillingManager : isSubscriptionSupported() : begin");
		int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		
		return responseCode != BillingResponse.OK ? false : true;
	}
	
	/**
	 * Asks whether subscription upgrades and downgrades are supported; true only for an OK
	 * response.
	 */
	public boolean isSubscriptionUpdateSupported() {
		mLogger_.debug("BillingManager : isSubscriptionSupported() : begin");
		int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE);
		
		return responseCode != BillingResponse.OK ? false : true;
	}
	
	/**
	 * Asks whether price-change confirmation is supported; true only for an OK response.
	 */
	public boolean isPriceChangeConfirmationSupported() {
		mLogger_.debug("BillingManager : isSubscriptionSupported() : begin");
		int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION);
		
		return responseCode != BillingResponse.OK ? false : true;
	}
	
	
	/**
	 * Clean up all the resources.
	 */
	public void destroy() {
		// The connection is ended and the client dropped only when the client reports itself
		// ready. Otherwise the existing client stays referenced and will be reused by the next
		// setup() call.
		mLogger_.debug("BillingManager : destroy() : begin");
		
		if(mBillingClient != null) {
			if(mBillingClient.isReady()) {
				mBillingClient.endConnection();
				mBillingClient = null;
			}
		}
		
		mLogger_.debug("BillingManager : destroy() : end");
	}
	
	public static interface SetupListener {
		/**
		 * Receives the results of setup() and connect(). Success gets {"status":"success"}, and a
		 * disconnect gets an empty object.
		 */
		public void onSetupSuccess(JSONObject result);
		public void onSetupError(JSONObject error);
		public void onSetupDisconnected(JSONObject error);
	}
	/**
	 * Called to notify a change in the status of the connectivity to the Play Store.
	 *
	 */
	public interface ServiceConnectedListener {
		/**
		 * Receives a Play response code.
		 */
		public void onServiceConnected(int responseCode);
	}

	/**
	 * Called to notify that purchase flow has finished.
	 *
	 */
	public interface PurchaseListener {
		/**
		 * onPurchaseStart gets an empty object after a successful launch. onPurchaseSuccess gets
		 * the purchases array from the update callback. onPurchaseError covers both a failed
		 * details lookup and a non-OK purchase result.
		 */
		public void onPurchaseStart(JSONObject result);
		public void onPurchaseSuccess(JSONArray itemJsonArray);
		public void onPurchaseError(JSONObject error);
	}
	
	
	public interface QuerySkuDetailsListener {
		public void onQuerySkuDetailsSuccess(JSONObject result);
		public void onQuerySkuDetailsError(JSONObject JSONError);
	}
	
	public interface QuerySubscriptionPlansListeners {
		public void onQuerySubscriptionPlansError(JSONObject error);
		/**
		 * Called from getSubscriptionPlansAsync with an array of plan objects, which is empty when
		 * Play returns none.
		 */
		public void onQuerySubscriptionPlansSuccess(JSONArray items);
	}

	public interface QueryProductListeners {
		public void onQueryProductError(JSONObject error);
		/**
		 * Called from getProductsAsync with an array of product objects, which is empty when Play
		 * returns none.
		 */
		public void onQueryProductSuccess(JSONArray items);
	}

	
	public interface PurchaseQueryListener {
		public void onPurchaseQuerySuccess(JSONObject result);
		public void onPurchaseQueryError(JSONObject error);
	}
	
	public interface PurchaseConsumptionListeners {
		/**
		 * Called from consumePurchaseAsync, exactly once per call, with either the success object
		 * or the error object.
		 */
		public void onPurchaseConsumptionSuccess(JSONObject result);
		public void onPurchaseConsumptionError(JSONObject error);
	}

	public interface PurchaseAcknowledgementListeners {
		public void onPurchaseAcknowledgementSuccess(JSONObject result);
		public void onPurchaseAcknowledgementError(JSONObject error);
	}

	
	
}
