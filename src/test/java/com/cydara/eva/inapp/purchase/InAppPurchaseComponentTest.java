/*
 * Runs InAppPurchaseComponent inside a TestApp whose SCXML forwards page events to the component
 * and its answers back to the page as javascript: calls. BillingStandIn is reset before each test
 * and then told which products are offered, owned or approved, and each test raises events from
 * the page and waits for the matching script to appear.
 */
package com.cydara.eva.inapp.purchase;

import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingStandIn;
import com.cydara.test.TestApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Selling through the billing stand-in, from an app page through the IM. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseComponentTest {
    private TestApp app;

    @Before
    public void launch() throws Exception {
        BillingStandIn.reset();
        List<String> routes = new ArrayList<>();
        // Each request the page raises is forwarded under the same name to x-inapppurchase,
        // carrying the event's target and data.
        for (String event : new String[] {"setup", "queryProducts", "querySubscriptions", "queryPurchases", "purchase",
                "consumePurchase"}) {
            routes.addAll(Arrays.asList(event, "x-inapppurchase", event, "_eventdata.target", "_eventdata.data"));
        }
        for (String answer : new String[] {"setupSuccess", "queryPurchasesError", "queryProductsError", "queryProductsSuccess", "querySubscriptionsSuccess",
                "queryPurchasesSuccess", "purchaseStarted", "purchaseCompleted", "purchaseError", "consumePurchaseSuccess",
                "consumePurchaseError"}) {
            // Each answer is sent to x-html as execute with the answer name as a quoted literal,
            // which is why the page sees scripts such as javascript:setupSuccess(...).
            routes.addAll(Arrays.asList(answer, "x-html", "execute", "'" + answer + "'", "_eventdata.data"));
        }
        app = TestApp.launch(TestApp.scxml(routes.toArray(new String[0])), InAppPurchaseComponent.class.getName());
    }

    /**
     * Setup must be raised and answered with success before the other requests are served; most
     * tests call it first.
     */
    private void setup() throws Exception {
        app.page.raiseEvent("setup", null, "{}");
        assertTrue(app.awaitScript("javascript:setupSuccess({\"status\":\"success\"})"));
    }

    @Test
    public void eventBeforeSetupFails() throws Exception {
        // Before setup, queries are answered with their Error callbacks, and setup still succeeds
        // afterwards.
        app.page.raiseEvent("queryPurchases", null, "{}");
        assertTrue(app.awaitScript("javascript:queryPurchasesError("));
        app.page.raiseEvent("queryProducts", null, "{\"skuList\":[\"gold\"]}");
        assertTrue(app.awaitScript("javascript:queryProductsError("));
        setup();
    }

    @Test
    public void productsAndSubscriptionsAreThoseOffered() throws Exception {
        setup();
        BillingStandIn.offer("gold", "inapp", "Gold", "$0.99");
        BillingStandIn.offer("monthly", "subs", "Monthly", "$4.99");
        app.page.raiseEvent("queryProducts", null, "{\"skuList\":[\"gold\",\"monthly\"]}");
        // Only the start of the result array is matched, so the order and first id of the answer
        // are what is checked.
        assertTrue(app.awaitScript("javascript:queryProductsSuccess([{\"id\":\"gold\""));
        app.page.raiseEvent("querySubscriptions", null, "{\"skuList\":[\"monthly\"]}");
        assertTrue(app.awaitScript("javascript:querySubscriptionsSuccess([{\"id\":\"monthly\""));
    }

    @Test
    public void purchasesAreThoseOwned() throws Exception {
        setup();
        BillingStandIn.offer("gold", "inapp", "Gold", "$0.99");
        // own returns the owned purchase, whose token is what consumePurchase takes.
        BillingStandIn.own("gold");
        app.page.raiseEvent("queryPurchases", null, "{}");
        assertTrue(app.awaitScript("\"sku\":\"gold\""));
    }

    @Test
    public void approvedPurchaseIsCompleted() throws Exception {
        setup();
        BillingStandIn.offer("gold", "inapp", "Gold", "$0.99");
        // approveNextPurchase lets the next purchase finish, so purchaseStarted is followed by
        // purchaseCompleted for gold.
        BillingStandIn.approveNextPurchase();
        app.page.raiseEvent("purchase", null, "{\"id\":\"gold\",\"type\":\"product\"}");
        assertTrue(app.awaitScript("javascript:purchaseStarted("));
        assertTrue(app.awaitScript("javascript:purchaseCompleted([{\"sku\":\"gold\""));
    }

    @Test
    public void consumeOwnedAndUnowned() throws Exception {
        setup();
        BillingStandIn.offer("gold", "inapp", "Gold", "$0.99");
        String token = BillingStandIn.own("gold").getPurchaseToken();
        app.page.raiseEvent("consumePurchase", null, "{\"purchaseToken\":\"" + token + "\"}");
        assertTrue(app.awaitScript("javascript:consumePurchaseSuccess("));
        // The same token a second time gives consumePurchaseError, since the first consume already
        // used it.
        app.page.raiseEvent("consumePurchase", null, "{\"purchaseToken\":\"" + token + "\"}");
        assertTrue(app.awaitScript("javascript:consumePurchaseError("));
    }
}
