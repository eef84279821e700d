/*
 * Bridges in-app billing requests arriving on the IM event bus to a BillingManager. handleEvent
 * puts each incoming IMEvent on a message queue, and the queue hands it back through
 * processMessage to doProcessEvent, which maps the event type to one billing operation. Each
 * operation uses the single BillingManager created in init. When the manager reports no
 * connection, the operation first connects through connectAndExecute. Every outcome goes back to
 * the requesting target as a named success or error event raised through the IM handler, with
 * errors carried as JSON built by constuctPurchaseError or by the InAppPurchaseComponentException
 * templates.
 */
package com.cydara.eva.inapp.purchase;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.eva.inapp.purchase.billing.BillingManager;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as an IM component, receiving events and raising results, and as the processor of its
 * own message queue. init and setIMHandler must both run before any event is processed, because
 * mLogger_, mBillingManager_ and mIMHandler_ are used without null checks.
 */
public class InAppPurchaseComponent implements IIMComponent, MessageProcessor {

    /**
     * Source id stamped on every event this component raises through raiseIMEvent, and also
     * returned by getSourceId.
     */
    private static final String SOURCE_ID = "x-inapppurchase";
    private static final String FILE_SERVICE_LOGGER = "com.cydara.eva.inapp.purchase";

    /**
     * Names of the incoming event types; doProcessEvent dispatches on these, so the incoming type
     * string must match a constant exactly, including case.
     */
    private enum InEventName {
        setup, queryProducts, querySubscriptions, queryPurchases, purchase, consumePurchase, NONE;
        /**
         * Turns a raw event type into a constant. valueOf throws for an unknown name and for null,
         * and both are caught, so "Setup" or null becomes NONE; no switch case in doProcessEvent
         * handles NONE, so such events are dropped silently.
         */
        public static InEventName get(String name) {
            InEventName n;
            try {
                n = valueOf(name);
            } catch (Exception e) {
                n = NONE;
            }
            return n;
        }
    }

    /**
     * Names of the outgoing events raised back to the requester. Each operation has a
     * success/error pair; connected and disconnected come only from the setup listener.
     */
    private static final String S_EventConnected = "connected";
    private static final String S_EventDisconnected = "disconnected";
    private static final String S_EventSetupSuccess = "setupSuccess";
    private static final String S_EventSetupFail = "setupFail";
    private static final String S_EventQueryProductsSuccess = "queryProductsSuccess";
    private static final String S_EventQueryProductsError = "queryProductsError";
    private static final String S_EventQuerySubscriptionsSuccess = "querySubscriptionsSuccess";
    private static final String S_EventQuerySubscriptionsError = "querySubscriptionsError";
    private static final String S_EventQueryPurchasesSuccess = "queryPurchasesSuccess";
    private static final String S_EventQueryPurchasesError = "queryPurchasesError";
    private static final String S_EventPurchaseStarted = "purchaseStarted";
    private static final String S_EventPurchaseCompleted = "purchaseCompleted";
    private static final String S_EventPurchaseError = "purchaseError";
    private static final String S_EventConsumePurchaseSuccess = "consumePurchaseSuccess";
    private static final String S_EventConsumePurchaseError = "consumePurchaseError";



    private static int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1001;

    /**
     * Application context.
     */
    private IApplicationContext mAppContext_;
    /**
     * Base value reported by getBase; setBase can replace it at any time after construction.
     */
    private String mBase_ = "inapppurchase";
    /**
     * iMHandler instance which is used for communication between MMI components.
     */
    private IM mIMHandler_ = null;
    /**
     * Logger instance.
     */
    private Logger mLogger_ = null;

    /**
     * Created in init and shared by every operation; its connection state decides whether
     * connectAndExecute must connect before running the requested work.
     */
    BillingManager mBillingManager_ = null;

    /**
     * Message queue instance we register events for processing.
     */
    private MessageQueue mEventsQueue_ = new MessageQueue(this);

    /**
     * Starts the queue at construction, so events handed to handleEvent can be processed even
     * before init. The fields that processing needs are set only by init and setIMHandler.
     */
    public InAppPurchaseComponent() {
        super();
        mEventsQueue_.startRunning();
    }

    @Override
    public String getBase() {
        return mBase_;
    }

    @Override
    public String getSourceId() {
        return SOURCE_ID;
    }

    @Override
    public boolean removeEventListener(final String nodeId, final String eventType) {
        return true;
    }

    @Override
    public void setBase(final String pBase) {
        mBase_ = pBase;
    }

    @Override
    public void setIMHandler(final IM pIMHandler) {
        mIMHandler_ = pIMHandler;
    }

    /**
     * Only stops the event queue; the billing manager is not torn down here.
     */
    @Override
    public void unInit() throws Exception {
        mLogger_.debug("InAppPurchaseComponent : unInit()");
        // Stop events queue
        mEventsQueue_.stopQueue();
    }

    /**
     * All results flow through here, tagged with SOURCE_ID and addressed to the original event's
     * target, so a requester receives replies to its own requests.
     */
    private void raiseIMEvent(String eventName, String target, Object data) {
        mIMHandler_.addEvent(SOURCE_ID, eventName, target, data);
    }

    /**
     * doProcessEvent() : Called from processMessage() for each event taken out of the
     * messageQueue, and dispatches it by event type.
     *
     * @param event
     */
    public void doProcessEvent(final IMEvent event) {
        mLogger_.debug("InAppPurchaseComponent : doProcessEvent() :  begin : type = %s", event.getTypeStr());
        final String target = event.getTarget();
        final Object data = event.getData();
        // The type string is resolved once. Any name that is not an InEventName constant becomes
        // NONE and falls through the switch without raising any reply.
        InEventName eventName = InEventName.get(event.getTypeStr());

        switch (eventName) {
        case setup:
            JSONUtils.getJsonObject((String)data, mLogger_);

            // Setup runs on the UI thread because doSetup hands an Activity to the billing
            // manager. Exceptions escaping doSetup are caught here, so even a failure on the UI
            // thread still produces a setupFail reply.
            Application.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        mLogger_.debug("InAppPurchaseComponent : doProcessEvent() :  calling setup...");
                        doSetup(target);
                        mLogger_.debug("InAppPurchaseComponent : doProcessEvent() :  calling setup...done");
                    } catch (Exception e) {
                        mLogger_.error("InAppPurchaseComponent : doProcessEvent() :  caling setup...error %s", e);
                        // The payload here is a JSON object. If the message is null,
                        // constuctPurchaseError returns an empty object, because both of its
                        // arguments are then null.
                        raiseIMEvent(S_EventSetupFail, target, constuctPurchaseError(e.getMessage(), null));
                    }
                }
            });

            break;

        // A null or unparsable payload still proceeds; doQueryProducts replaces a null config with
        // an empty object, which queries an empty id list.
        case queryProducts:
            final JSONObject config = JSONUtils.getJsonObject((String)data, mLogger_);
            // Works only after init has created mBillingManager_. When already connected the query
            // runs straight away on this thread; otherwise it is deferred until the connection
            // succeeds, and a connection failure is reported as queryProductsError.
            if (mBillingManager_.isConnected()) {
                doQueryProducts(config, target);
            } else {
                connectAndExecute(target, new Runnable() {
                    @Override
                    public void run() {
                        doQueryProducts(config, target);
                    }
                }, S_EventQueryProductsError);
            }
            break;

        // Same shape as queryProducts, but for subscription plans; a connection failure is
        // reported as querySubscriptionsError.
        case querySubscriptions:
            final JSONObject subscriptionsConfig = JSONUtils.getJsonObject((String)data, mLogger_);
            if (mBillingManager_.isConnected()) {
                doQuerySubscriptions(subscriptionsConfig, target);
            } else {
                connectAndExecute(target, new Runnable() {
                    @Override
                    public void run() {
                        doQuerySubscriptions(subscriptionsConfig, target);
                    }
                }, S_EventQuerySubscriptionsError);
            }
            break;

        // Same connect-then-run flow as queryProducts; the success reply carries whatever
        // BillingManager.getAllPurchases returns.
        case queryPurchases:
            final JSONObject purchasesConfig = JSONUtils.getJsonObject((String)data, mLogger_);
            if (mBillingManager_.isConnected()) {
                doQueryPurchases(purchasesConfig, target);
            } else {
                connectAndExecute(target, new Runnable() {
                    @Override
                    public void run() {
                        doQueryPurchases(purchasesConfig, target);
                    }
                }, S_EventQueryPurchasesError);
            }
            break;

        // Purchase passes true to connectAndExecute, so after a fresh connection doPurchase is
        // posted to the UI thread. When a connection already exists, doPurchase runs directly on
        // this thread.
        case purchase:
            final JSONObject product = JSONUtils.getJsonObject((String)data, mLogger_);
            if (mBillingManager_.isConnected()) {
                doPurchase(product, target);
            } else {
                connectAndExecute(target, new Runnable() {
                    @Override
                    public void run() {
                        doPurchase(product, target);
                    }
                }, S_EventPurchaseError, true);
            }
            break;

        case consumePurchase:
            // Consumption needs a purchase token, so the payload is checked before any connection
            // is attempted. Bad input is answered right away with an invalid_event_data error
            // (code 1001) instead of reaching the billing manager.
            final JSONObject purchase = JSONUtils.getJsonObject((String)data, mLogger_);
            if (purchase == null) {
                raiseIMEvent(S_EventConsumePurchaseError, event.getTarget(), InAppPurchaseComponentException.ComponentErrors.INVALID_EVENT_DATA.toJson("Invalid data."));
            } else {
                // optString with a null fallback yields null when the key is absent, which the
                // next check treats the same as a blank token.
                final String purchaseToken = purchase.optString("purchaseToken", null);
                // Trimming rejects whitespace-only tokens. For example, {"purchaseToken":"   "}
                // trims to length 0 and gets the "'purchaseToken' is missing" error.
                if (purchaseToken == null || purchaseToken.trim().length() <= 0) {
                    raiseIMEvent(S_EventConsumePurchaseError, event.getTarget(), InAppPurchaseComponentException.ComponentErrors.INVALID_EVENT_DATA.toJson("Invalid data, 'purchaseToken' is missing."));
                } else  {
                    // Like purchase, the consume step is posted to the UI thread only when a new
                    // connection has to be made first.
                    if (mBillingManager_.isConnected()) {
                        doConsumePurchase(purchaseToken, target);
                    } else {
                        connectAndExecute(target, new Runnable() {
                            @Override
                            public void run() {
                                doConsumePurchase(purchaseToken, target);
                            }
                        }, S_EventConsumePurchaseError, true);
                    }
                }
            }
            break;

        }
    }


    // Some operations require a connection to be established with Billing Service.
    private void connectAndExecute(final String target, final Runnable onSuccess, final String onErrorEventName) {
        // Default form: after a successful connection the work runs on whichever thread the
        // billing manager uses to deliver onSetupSuccess.
        connectAndExecute(target,  onSuccess, onErrorEventName, false);
    }


    /**
     * Runs onSuccess once a billing connection exists, either immediately or from the connection
     * listener. runOneUiThread decides whether the work is posted to the UI thread or run in
     * place. Connection failures, whether reported through onSetupError or thrown by connect,
     * become onErrorEventName replies to target, so the requester always hears back on those
     * paths.
     */
    private void connectAndExecute(final String target, final Runnable onSuccess,final String onErrorEventName, final boolean  runOneUiThread) {
        // Connect to the billing service first;
        if (!mBillingManager_.isConnected()) {
            mLogger_.error("InAppPurchaseComponent : connectAndExecute() : connecting...");

            // connect may throw synchronously; that path gets a JSON error built from the
            // exception message, while listener errors are forwarded as the manager built them.
            try {
            mBillingManager_.connect(new BillingManager.SetupListener() {
                @Override
                public void onSetupSuccess(JSONObject result) {
                    mLogger_.error("InAppPurchaseComponent : connectAndExecute() : connecting...Success.");
                    if (runOneUiThread) {
                        Application.runOnUiThread(onSuccess);
                    } else {
                        onSuccess.run();
                    }
                }

                @Override
                public void onSetupError(JSONObject error) {
                    mLogger_.error("InAppPurchaseComponent : connectAndExecute() : connecting...error %s", error);
                    raiseIMEvent(onErrorEventName, target, error);

                }

                @Override
                public void onSetupDisconnected(JSONObject error) {
                    // A drop reported here is only logged; unlike the listener installed by
                    // doSetup, no disconnected event is raised from this path.
                    mLogger_.error("InAppPurchaseComponent : onSetupDisconnected() : connection disconnected.");
                }
            });

            } catch (Exception e) {
                mLogger_.error("InAppPurchaseComponent : connectAndExecute() : connecting...exception %s", e);
                raiseIMEvent(onErrorEventName, target, constuctPurchaseError(e.getMessage(), null));
            }
            mLogger_.error("InAppPurchaseComponent : connectAndExecute() : connecting...done");
        } else {
            // Already connected: the work runs without reconnecting, still honouring the thread
            // choice.
            if (runOneUiThread) {
                Application.runOnUiThread(onSuccess);
            } else {
                onSuccess.run();
            }
        }
    }

    /**
     * Event handler for 'setup' event.
     * This is first thing we must do, after loading this component, in javascript to user the service.
     *
     * We attach connection state listeners, and after successfull connection we raise either setupSuccess
     * or setupFail event.
     *
     * @param target
     */
    private void doSetup(final String target) {
        mLogger_.debug("InAppPurchaseComponent : doSetup() :  begin");
        try {
            // A delegate activity is preferred, and the application's main activity is the
            // fallback. The same choice is made in doPurchase.
            Activity activity = Application.getDelegateContext();
            if (activity == null) {
                activity = Application.getContext();
            }

            // The listener stays attached to the manager, so connection changes after setup are
            // also reported to this target.
            mBillingManager_.setup(activity, new BillingManager.SetupListener() {

                @Override
                public void onSetupSuccess(JSONObject result) {
                    mLogger_.debug("InAppPurchaseComponent : doSetup() :  setup success.");
                    // A successful setup raises two events in order, connected then setupSuccess,
                    // both carrying the same result object.
                    raiseIMEvent(S_EventConnected, target, result);
                    raiseIMEvent(S_EventSetupSuccess, target, result);
                }

                @Override
                public void onSetupError(JSONObject error) {
                    mLogger_.error("InAppPurchaseComponent : doSetup() :  setup error.");
                    raiseIMEvent(S_EventSetupFail, target, error);
                }

                @Override
                public void onSetupDisconnected(JSONObject error) {
                    mLogger_.debug("InAppPurchaseComponent : doSetup() :  setup disconnected.");
                    // Raised whenever the manager reports a disconnection through this setup
                    // listener, which lets the requester know a later call may have to reconnect.
                    raiseIMEvent(S_EventDisconnected, target, error);
                }

            });
        } catch (Exception e) {
            mLogger_.error("InAppPurchaseComponent : doSetup()  :  setup error : %s", e);
            mLogger_.error(e);
            // Unlike the catch in doProcessEvent, this path sends the raw exception message string
            // as the payload rather than a JSON object.
            raiseIMEvent(S_EventSetupFail, target, e.getMessage());
        }
        mLogger_.debug("InAppPurchaseComponent : doSetup() :  end");
    }

    private void doQueryProducts(final JSONObject config, final String target) {
        mLogger_.error("InAppPurchaseComponent : doQueryProducts() : begin");
        try {
            // A missing config is treated as an empty request, so the query still goes ahead with
            // an empty id list.
            JSONObject json = config;
            if (json == null) {
                json = new JSONObject();
            }
            // Ids are read from "skuList" in order, and optString turns non-string entries into
            // text. For example, ["gold", 5] becomes ["gold", "5"].
            List<String> productIds = new ArrayList<String>();
            JSONArray skuList = json.optJSONArray("skuList");
            if (skuList != null && skuList.length() > 0) {
                for (int i = 0; i < skuList.length(); i++) {
                    String str = skuList.optString(i);
                    if (str != null) {
                        productIds.add(str);
                    }
                }
            }

            // The query is asynchronous and uses the "inapp" product type; the reply event comes
            // from the listener callbacks, not from this method's return.
            mBillingManager_.getProductsAsync(productIds, "inapp", new BillingManager.QueryProductListeners() {
                @Override
                public void onQueryProductSuccess(JSONArray purchases) {
                    raiseIMEvent(S_EventQueryProductsSuccess, target, purchases);
                }

                @Override
                public void onQueryProductError(JSONObject error) {
                    mLogger_.error("InAppPurchaseComponent : doQueryProducts() : error : %s", error);
                    raiseIMEvent(S_EventQueryProductsError, target, error);
                }
            });
        } catch (Exception e) {
            mLogger_.error("InAppPurchaseComponent : doQueryProducts()  :  error : %s", e);
            mLogger_.error(e);
            raiseIMEvent(S_EventQueryProductsError, target, e.getMessage());
        }
        mLogger_.error("InAppPurchaseComponent : doQueryProducts() : end");
    }

    /**
     * Mirrors doQueryProducts, but collects plan ids and queries them with the "subs" type through
     * the subscription-plan listener.
     */
    private void doQuerySubscriptions(final JSONObject config, final String target) {
        mLogger_.error("InAppPurchaseComponent : doQuerySubscriptions() : begin");
        try {
            JSONObject json = config;
            if (json == null) {
                json = new JSONObject();
            }
            List<String> planIds = new ArrayList<String>();
            JSONArray skuList = json.optJSONArray("skuList");
            if (skuList != null && skuList.length() > 0) {
                for (int i = 0; i < skuList.length(); i++) {
                    String str = skuList.optString(i);
                    if (str != null) {
                        planIds.add(str);
                    }
                }
            }

            // The result arrives through the listener; a synchronous throw is caught below and
            // reported with the exception message string.
            mBillingManager_.getSubscriptionPlansAsync(planIds, "subs", new BillingManager.QuerySubscriptionPlansListeners() {
                @Override
                public void onQuerySubscriptionPlansSuccess(JSONArray subscriptions) {
                    raiseIMEvent(S_EventQuerySubscriptionsSuccess, target, subscriptions);
                }

                @Override
                public void onQuerySubscriptionPlansError(JSONObject error) {
                    mLogger_.error("InAppPurchaseComponent : doQuerySubscriptions() : error : %s", error);
                    raiseIMEvent(S_EventQuerySubscriptionsError, target, error);
                }
            });
        } catch (Exception e) {
            mLogger_.error("InAppPurchaseComponent : doQuerySubscriptions()  :  error : %s", e);
            mLogger_.error(e);
            raiseIMEvent(S_EventQuerySubscriptionsError, target, e.getMessage());
        }
        mLogger_.error("InAppPurchaseComponent : doQuerySubscriptions() : end");
    }


    private void doQueryPurchases(final JSONObject config, final String target) {
        mLogger_.error("InAppPurchaseComponent : doQueryPurchases() : begin");
        try {
            JSONObject json = config;
            if (json == null) {
                json = new JSONObject();
            }

            List<String> productIds = new ArrayList<String>();
            JSONArray skuList = json.optJSONArray("skuList");
            if (skuList != null && skuList.length() > 0) {
                for (int i = 0; i < skuList.length(); i++) {
                    String str = skuList.optString(i);
                    if (str != null) {
                        productIds.add(str);
                    }
                }
            }

            // The purchase list is fetched synchronously, and success is raised in the same call.
            // The ids collected above are not passed to the manager.
            JSONArray purchases = mBillingManager_.getAllPurchases();
            raiseIMEvent(S_EventQueryPurchasesSuccess, target, purchases);

        } catch (Exception e) {
            mLogger_.error("InAppPurchaseComponent : doQueryPurchases()  :  error : %s", e);
            mLogger_.error(e);
            raiseIMEvent(S_EventQueryPurchasesError, target, e.getMessage());
        }
        mLogger_.error("InAppPurchaseComponent : doQueryPurchases() : end");
    }



    private void doPurchase(final JSONObject product, final String target) {
        mLogger_.error("InAppPurchaseComponent : doPurchase() : begin");
        try {
            // The purchase flow is started against an activity, preferring the delegate context,
            // which is why the connect path posts this method to the UI thread.
            Activity activity = Application.getDelegateContext();
            if (activity == null) {
                activity = Application.getContext();
            }


            // The listener can fire several times for one purchase: purchaseStarted when the flow
            // opens, then purchaseCompleted or purchaseError.
            mBillingManager_.startPurchase(activity, product, new BillingManager.PurchaseListener() {
                @Override
                public void onPurchaseStart(JSONObject data) {
                    mLogger_.debug("InAppPurchaseComponent : doPurchase()#onPurchaseStart : purchase flow started.");
                    raiseIMEvent(S_EventPurchaseStarted, target, data);
                }

                @Override
                public void onPurchaseSuccess(JSONArray rs) {
                    mLogger_.debug("InAppPurchaseComponent : doPurchase()#onPurchaseSuccess : success");
                    raiseIMEvent(S_EventPurchaseCompleted, target, rs);
                }

                @Override
                public void onPurchaseError(JSONObject error) {
                    mLogger_.error("InAppPurchaseComponent : doPurchase()#onPurchaseError : error : %s", error);
                    raiseIMEvent(S_EventPurchaseError, target, error);
                }
            });
        } catch (Exception e) {
            mLogger_.error("InAppPurchaseComponent : doPurchase()  :  error : %s", e);
            mLogger_.error(e);
            // An empty description is passed, so the error JSON always has an errorDescription
            // key, unlike the null used in the setup path.
            raiseIMEvent(S_EventPurchaseError, target, constuctPurchaseError(e.getMessage(), ""));
        }
        mLogger_.error("InAppPurchaseComponent : doPurchase() : end");
    }




    private void doConsumePurchase(final String purchaseToken, final String target) {
        mLogger_.error("InAppPurchaseComponent : doConsumePurchase() : begin");
        try {
            // The token was already checked as non-blank by doProcessEvent; the outcome comes back
            // asynchronously through the consumption listener.
            mBillingManager_.consumePurchaseAsync(purchaseToken, new BillingManager.PurchaseConsumptionListeners() {
                @Override
                public void onPurchaseConsumptionSuccess(JSONObject purchase) {
                    mLogger_.debug("InAppPurchaseComponent : doConsumePurchase()#onPurchaseConsumptionSuccess : purchase token is consumed successfully.");
                    raiseIMEvent(S_EventConsumePurchaseSuccess, target, purchase);
                }

                @Override
                public void onPurchaseConsumptionError(JSONObject error) {
                    mLogger_.error("InAppPurchaseComponent : doConsumePurchase()#onPurchaseConsumptionError : error : %s", error);
                    raiseIMEvent(S_EventConsumePurchaseError, target, error);
                }
            });
        } catch (Exception e) {
            mLogger_.error("InAppPurchaseComponent : doConsumePurchase()  :  error : %s", e);
            mLogger_.error(e);
            raiseIMEvent(S_EventConsumePurchaseError, target, constuctPurchaseError(e.getMessage(), ""));
        }

        mLogger_.error("InAppPurchaseComponent : doConsumePurchase() : end");
    }

    private void doAcknowledgePurchase(final String purchaseToken, final String target) {
        mLogger_.error("InAppPurchaseComponent : doConsumePurchase() : begin");
        mLogger_.error("InAppPurchaseComponent : doConsumePurchase() : NOT REQUIRED FOR 1.2 version of libary.");
        mLogger_.error("InAppPurchaseComponent : doConsumePurchase() : end");
    }


    /**
     * Builds an error object that omits null arguments. For example, ("timeout", "") gives
     * {"errorMessage":"timeout","errorDescription":""}, while (null, null) gives an empty object.
     */
    private JSONObject constuctPurchaseError(String errorMessage, String descriptions) {
        JSONObject jo = new JSONObject();
        try {
            if (errorMessage != null) {
                jo.put("errorMessage", errorMessage);
            }
            if (descriptions != null) {
                jo.put("errorDescription", descriptions);
            }
        } catch (Exception e) {

        }
        return jo;
    }



    /**
     * Only logs the flag; no state is kept, so readiness has no effect on event handling.
     */
    public synchronized void setCuemeReady(final boolean isReady) {
        mLogger_.debug("setCuemeReady() : isCuemeReady flag=%b", isReady);
    }

    @Override
    public int processMessage(Object pMessage) {
        // Each queued message is assumed to be an IMEvent, and the cast fails for anything else. 0
        // is returned whether or not the event was handled.
        doProcessEvent((IMEvent)pMessage);
        return 0;
    }

    /**
     * handle event : and adds it into the event queue.
     */
    @Override
    public void handleEvent(final IMEvent evt) {
        // Only enqueues the event, so the caller returns at once and the work runs later when the
        // queue passes the event to processMessage.
        mEventsQueue_.addMessageToQueue(evt);
    }

    /**
     * Listeners are not tracked; always reports success.
     *
     * @param nodeId
     *
     * @param eventType
     *
     * @return always true.
     */
    @Override
    public boolean addEventListener(final String nodeId, final String eventType) {
        return true;
    }

    @Override
    public boolean removeEventListeners() {
        return true;
    }

    @Override
    public void clearStateInfo() {
    }

    @Override
    public void imReady() {
        mLogger_.debug("InAppPurchaseComponent : imReady() : arrived");
        setCuemeReady(true);
        mLogger_.debug("InAppPurchaseComponent : imReady() : setCuemeReady() raised.");
    }

    @Override
    public void init(final Hashtable<String, Object> pConfig) throws Exception {
        // The config must contain an IApplicationContext under "appContext"; otherwise the cast or
        // the logger lookup fails and init throws.
        mAppContext_ = (IApplicationContext)pConfig.get("appContext");
        mLogger_ = mAppContext_.getLogger(FILE_SERVICE_LOGGER);

        // The manager receives this component as well as the logger, giving it access to public
        // members such as constructBillingError.
        mBillingManager_ = new BillingManager(mLogger_, this);
    }

    @Override
    public void onApplicationBackground() throws Exception {
    }
    @Override
    public void onApplicationForeground() throws Exception {
    }

    @Override
    public void onContainerBackground() throws Exception {
    }
    @Override
    public void onContainerForeground() throws Exception {
    }

    /**
     * State is not kept: restore reports false and save returns null.
     */
    @Override
    public boolean onRestoreState(Hashtable<String, Object> pState, JSONObject pCompState) throws Exception {
        return false;
    }

    @Override
    public JSONObject onSaveState() throws Exception {
        return null;
    }

    // Maps billing library response codes to component errors.
    public JSONObject constructBillingError(int responseCode, String responseMsg, String description) {
        // Maps a billing library response code to the matching BillingErrors template. It carries
        // the numeric code as a string in platformErrorCode and responseMsg in
        // platformErrorMessage, and returns null only if building the JSON throws.
        JSONObject jo = null;
        try {
            // Because the second and third arguments are both Strings, these calls resolve to the
            // platform-code overload of toJson, not to the request overload.
            if (responseCode == BillingResponse.BILLING_UNAVAILABLE) {
                jo = InAppPurchaseComponentException.BillingErrors.BILLING_UNAVAILABLE.toJson(description, responseCode + "", responseMsg);
            }

            else if (responseCode == BillingResponse.DEVELOPER_ERROR) {
                jo = InAppPurchaseComponentException.BillingErrors.DEVELOPER_ERROR.toJson(description, responseCode + "", responseMsg);
            }

            else if (responseCode == BillingResponse.FEATURE_NOT_SUPPORTED) {
                jo = InAppPurchaseComponentException.BillingErrors.FEATURE_NOT_SUPPORTED.toJson(description,  responseCode + "", responseMsg);
            }

            else if (responseCode == BillingResponse.ITEM_ALREADY_OWNED) {
                jo = InAppPurchaseComponentException.BillingErrors.ITEM_ALREADY_OWNED.toJson(description,  responseCode + "", responseMsg);
            }

            else if (responseCode == BillingResponse.ITEM_UNAVAILABLE) {
                jo = InAppPurchaseComponentException.BillingErrors.ITEM_UNAVAILABLE.toJson(description, responseCode + "", responseMsg);
            }

            else if (responseCode == BillingResponse.SERVICE_DISCONNECTED) {
                jo = InAppPurchaseComponentException.BillingErrors.SERVICE_DISCONNECTED.toJson(description, responseCode + "", responseMsg);
            }

            else if (responseCode == BillingResponse.SERVICE_UNAVAILABLE) {
                jo = InAppPurchaseComponentException.BillingErrors.SERVICE_UNAVAILABLE.toJson(description, responseCode + "", responseMsg);
            }

            else if (responseCode == BillingResponse.USER_CANCELED) {
                jo = InAppPurchaseComponentException.BillingErrors.USER_CANCELED.toJson(description, responseCode + "", responseMsg);
            }

            else if (responseCode == BillingResponse.ERROR) {
                jo = InAppPurchaseComponentException.BillingErrors.BILLING_ERROR.toJson(description, responseCode + "", responseMsg);
            }

            else {
                // Any code not listed falls back to the generic billing error. For example, code
                // 42 with message "x" yields errorCode 3004, errorMessage "billing_error",
                // platformErrorCode "42" and platformErrorMessage "x".
                jo = InAppPurchaseComponentException.BillingErrors.BILLING_ERROR.toJson(description, responseCode + "", responseMsg);
            }

        } catch (Exception e) {
            // On failure only a log line is written and the method returns null, so callers must
            // allow for a null error object.
            mLogger_.error("InAppPurchaseComponent : constructBillingErrors() : exception %s", e);
        }
        return jo;
    }

    /**
     * Serves mainly as a set of shared error templates: each constant holds a code, a short
     * message and a default description, and the toJson overloads render them into reply payloads.
     */
    static class InAppPurchaseComponentException extends Exception {

        private static final long serialVersionUID = 1L;

        static final String KEY_ERROR_CODE = "errorCode";
        static final String KEY_ERROR_MESSAGE = "errorMessage";
        static final String KEY_PLATFORM_ERROR_CODE = "platformErrorCode";
        static final String KEY_PLATFORM_ERROR_MESSAGE = "platformErrorMessage";
        static final String KEY_ERROR_DESCRIPTION = "errorDescription";

        /**
         * Fields are final, so the shared template constants cannot be changed; each toJson call
         * builds a new object instead.
         */
        public final int errorCode;
        public final String errorMessage;
        public final String errorDescription;

        public InAppPurchaseComponentException(int errorCode, String errorMessage, String errorDescription, Throwable cause) {
            super(errorDescription, cause);
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDescription = errorDescription;
        }

        /**
         * putOpt leaves out null values, so a template with a null message or description yields
         * an object without that key.
         */
        public JSONObject toJson() {
            JSONObject jo = new JSONObject();
            try {
                jo.putOpt(KEY_ERROR_CODE, errorCode);
                jo.putOpt(KEY_ERROR_MESSAGE, errorMessage);
                jo.putOpt(KEY_ERROR_DESCRIPTION, errorDescription);
            } catch (Exception e) {
                // Never happens
            }
            return jo;
        }

        /**
         * A null override keeps the template's default description. For example,
         * INVALID_EVENT_DATA.toJson("Invalid data.") gives
         * {"errorCode":1001,"errorMessage":"invalid_event_data","errorDescription":"Invalid
         * data."}.
         */
        public JSONObject toJson(String newErrorDescription) {
            JSONObject jo = new JSONObject();
            try {
                jo.putOpt(KEY_ERROR_CODE, errorCode);
                jo.putOpt(KEY_ERROR_MESSAGE, errorMessage);
                jo.putOpt(KEY_ERROR_DESCRIPTION, newErrorDescription == null ? errorDescription : newErrorDescription);
            } catch (Exception e) {
                // Never happens
            }
            return jo;
        }

        /**
         * Adds the platform's own code and message on top of the component error, so clients can
         * read both. Null values are again left out.
         */
        public JSONObject toJson(String newErrorDescription, String platformErrorCode, String platformErrorMessage) {
            JSONObject jo = toJson(newErrorDescription);
            try {
                jo.putOpt(KEY_PLATFORM_ERROR_CODE, platformErrorCode);
                jo.putOpt(KEY_PLATFORM_ERROR_MESSAGE, platformErrorMessage);

            } catch (Exception e) {
                // Never happens
            }
            return jo;
        }

        /**
         * Adds a "request" object echoing the triggering event, but only when requestId is
         * non-null. A call whose three arguments are all typed String binds to the platform
         * overload instead, so this one is reached only when the third argument's static type is
         * not String.
         */
        public JSONObject toJson(String newErrorDescription, String requestId, Object requestData) {
            JSONObject jo = toJson(newErrorDescription);
            try {
                if (requestId != null) {
                    JSONObject jr = new JSONObject();
                    jr.putOpt("eventName", requestId);
                    if (requestData != null) {
                        // Strings and JSON objects are stored as they are; any other value is
                        // stored as its string form, so the echoed request always stays valid
                        // JSON.
                        if (requestData instanceof String) {
                            jr.putOpt("eventData", (String)requestData);
                        } else if (requestData instanceof JSONObject) {
                            jr.putOpt("eventData", ((JSONObject)requestData));
                        } else {
                            jr.putOpt("eventData", requestData + "");
                        }
                    }
                    jo.putOpt("request", jr);
                }
            } catch (Exception e) {
                // Never happens
            }
            return jo;
        }

        /**
         * Renders only the base fields (code, message, description), never platform or request
         * details.
         */
        public String toJsonString() {
            return toJson().toString();
        }

        @Override
        public String toString() {
            return "InAppPurchaseComponentException: " + toJsonString();
        }


        /**
         * Builds a template with no cause, used only to initialize the constant tables below.
         */
        private static InAppPurchaseComponentException componentEx(int errorCode, String errorMessage, String errorDescription) {
            return new InAppPurchaseComponentException(errorCode, errorMessage, errorDescription, null);
        }

        /**
         * Templates for billing library failures, codes 3001 to 3009, selected by
         * constructBillingError.
         */
        public static final class BillingErrors {

           public static final InAppPurchaseComponentException DEVELOPER_ERROR = componentEx(3001,                     "developer_error",             "developer error.");
           public static final InAppPurchaseComponentException FEATURE_NOT_SUPPORTED = componentEx(3002,       "feature_not_supported",    "feature not supported");
           public static final InAppPurchaseComponentException BILLING_UNAVAILABLE = componentEx(3003,           "billing_unavailable",         "billing unavailable.");
           public static final InAppPurchaseComponentException BILLING_ERROR = componentEx(3004,                                            "billing_error",                    "billing error.");
           public static final InAppPurchaseComponentException SERVICE_UNAVAILABLE = componentEx(3005,        "service_disconnected", "service disconnected error.");
           public static final InAppPurchaseComponentException SERVICE_DISCONNECTED = componentEx(3006, "service_disconnected", "service disconnected error.");
           public static final InAppPurchaseComponentException ITEM_UNAVAILABLE = componentEx(3007,                        "item_unavailable",            "item unavailable.");
           public static final InAppPurchaseComponentException ITEM_ALREADY_OWNED = componentEx(3008,              "item_already_owned",          "item already owned.");
           public static final InAppPurchaseComponentException USER_CANCELED = componentEx(3009,                                   "user_canceled",               "user canceled.");
        }

        /**
         * Templates for errors raised by the component itself, such as the invalid_event_data
         * replies sent for bad consumePurchase payloads.
         */
        public static final class ComponentErrors {
           public static final InAppPurchaseComponentException INVALID_EVENT_TARGET = componentEx(1000,         "invalid_event_target",             "Invalid event target"   );
           public static final InAppPurchaseComponentException INVALID_EVENT_DATA = componentEx(1001,           "invalid_event_data",             "Invalid event data."   );
           public static final InAppPurchaseComponentException SDK_ERROR = componentEx(1002,                                 "sdk_error",                                "SDK error."   );
           public static final InAppPurchaseComponentException PERMISSIONS_ERROR = componentEx(8888,          "permission_error",                   "User denied requested permissions."   );
           public static final InAppPurchaseComponentException UNKNOWN_ERROR = componentEx(9999,                 "unknown_error",                            "unknown error." );
        }
    }
}
