/*
 * Checks PlayBillingBridge's connection, purchase and purchase-report events against a Mockito
 * BillingClient. bridge() builds the bridge while BillingClient.newBuilder is statically mocked,
 * so the bridge holds the mock client. answerQuery and the launchBillingFlow stubs script the
 * library's replies, and purchase() runs one purchase and returns only its events. One case uses a
 * real client, which Robolectric reports as billing unavailable.
 */
package com.ixsatro.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingBridgeTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();
    /**
     * Every bridge made by bridge() in a test shares this client, so its stubs and verify counts
     * apply across that test's purchases.
     */
    private final BillingClient client = mock(BillingClient.class);

    /** The bridge as a host makes it, with BillingClient.newBuilder handing back the mock client. */
    private PlayBillingBridge bridge()
    {
        // RETURNS_SELF makes each builder setter return the same mock, so any chain of setters
        // ends at build() and gets the mock client.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(client);
        // The static mock lasts only to the end of this block, so the mock client is used only if
        // the bridge builds its client while being constructed.
        try (MockedStatic<BillingClient> factory = mockStatic(BillingClient.class))
        {
            factory.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
            return new PlayBillingBridge(activity, events::add);
        }
    }

    private static BillingResult result(int code, String msg)
    {
        // The response code and debug message are what the bridge is expected to copy into an
        // event's code and msg fields.
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(msg).build();
    }

    private void answerQuery(BillingResult result, List<ProductDetails> details)
    {
        // The stub calls listener argument 1 at once on the calling thread; details may be null,
        // as in the failed-query case.
        doAnswer(call ->
        {
            call.<ProductDetailsResponseListener>getArgument(1).onProductDetailsResponse(result,
                    QueryProductDetailsResult.create(details, Collections.emptyList()));
            return null;
        }).when(client).queryProductDetailsAsync(any(), any());
    }

    private static ProductDetails product() throws Exception
    {
        // ProductDetails has a non-public constructor taking its JSON text; reflection opens it so
        // a product can be built without Play.
        Constructor<ProductDetails> json = ProductDetails.class.getDeclaredConstructor(String.class);
        json.setAccessible(true);
        // The product has two one-time offers, offer-1 and offer-2; the flow test expects the
        // first offer's token.
        return json.newInstance("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"title\":\"Coins\","
                + "\"name\":\"Coins\",\"description\":\"\",\"skuDetailsToken\":\"sku-token\","
                + "\"oneTimePurchaseOfferDetailsList\":["
                + "{\"formattedPrice\":\"$1\",\"priceAmountMicros\":1000000,\"priceCurrencyCode\":\"USD\",\"offerIdToken\":\"offer-1\"},"
                + "{\"formattedPrice\":\"$2\",\"priceAmountMicros\":2000000,\"priceCurrencyCode\":\"USD\",\"offerIdToken\":\"offer-2\"}]}");
    }

    private String purchase(PlayBillingBridge bridge, String vrId, String vrTagId)
    {
        // Clearing first makes the returned string hold only this purchase's events; draining the
        // looper lets any posted reply arrive.
        events.clear();
        bridge.purchase("coins_100", vrId, vrTagId);
        shadowOf(Looper.getMainLooper()).idle();
        return events.toString();
    }

    @Test
    public void connectionReportsSetupAndDisconnectAndCloses()
    {
        // A real client under Robolectric fails setup: code 3, billing unavailable, with the
        // library's own message as msg.
        PlayBillingBridge real = new PlayBillingBridge(activity, events::add);
        real.connect();
        shadowOf(Looper.getMainLooper()).idle();
        real.close();
        assertEquals("{\"ev\":\"setup\",\"code\":3,\"msg\":\"Billing service unavailable on device.\"}",
                events.get(0));

        events.clear();
        PlayBillingBridge bridge = bridge();
        bridge.connect();
        ArgumentCaptor<BillingClientStateListener> state = ArgumentCaptor.forClass(BillingClientStateListener.class);
        // The captured state listener lets the test trigger a disconnect, which must emit a bare
        // disconnected event.
        verify(client).startConnection(state.capture());
        state.getValue().onBillingServiceDisconnected();
        assertEquals("[{\"ev\":\"disconnected\"}]", events.toString());
        bridge.close();
        verify(client).endConnection();
    }

    @Test
    public void purchaseLaunchesFlowWithProductOfferAndIds() throws Exception
    {
        PlayBillingBridge bridge = bridge();
        ProductDetails details = product();
        answerQuery(result(0, ""), Collections.singletonList(details));
        when(client.launchBillingFlow(any(), any())).thenReturn(result(0, ""));
        ArgumentCaptor<BillingFlowParams> flow = ArgumentCaptor.forClass(BillingFlowParams.class);

        // A successful launch emits nothing; purchase results come later through
        // onPurchasesUpdated.
        assertEquals("[]", purchase(bridge, "acct-1", "prof-1"));
        // An empty account id and a null profile id must both leave the flow's ids unset, as the
        // null checks below require.
        assertEquals("[]", purchase(bridge, "", null));
        verify(client, times(2)).launchBillingFlow(any(), flow.capture());

        // The billing library's own, obfuscated, getters: zzk() the product list, zze() and zzf()
        // the account and profile ids; zza() and zzb() of an entry its product and offer token.
        BillingFlowParams withIds = flow.getAllValues().get(0);
        BillingFlowParams.ProductDetailsParams entry =
                (BillingFlowParams.ProductDetailsParams) withIds.zzk().get(0);
        // The entry must carry the very ProductDetails from the query and the first offer's token.
        assertEquals(details, entry.zza());
        assertEquals("offer-1", entry.zzb());
        assertEquals("acct-1", withIds.zze());
        assertEquals("prof-1", withIds.zzf());
        BillingFlowParams without = flow.getAllValues().get(1);
        assertNull(without.zze());
        assertNull(without.zzf());
    }

    @Test
    public void purchaseReportsEachFailureAsLaunch() throws Exception
    {
        PlayBillingBridge bridge = bridge();
        // A failed query (code 6, null list) becomes a launch event with that code and msg
        // "queryProductDetails: " plus the debug message.
        answerQuery(result(6, "boom"), null);
        assertEquals("[{\"ev\":\"launch\",\"code\":6,\"productId\":\"coins_100\","
                + "\"msg\":\"queryProductDetails: boom\"}]", purchase(bridge, "a", "p"));

        answerQuery(result(0, ""), Collections.emptyList());
        // An OK query with no products is reported as code 4, the library's item-unavailable code.
        assertTrue(purchase(bridge, "a", "p").contains("\"code\":4,"));

        answerQuery(result(0, ""), Collections.singletonList(product()));
        // A non-OK launch result is passed through: code 7, msg "launchBillingFlow: owned".
        when(client.launchBillingFlow(any(), any())).thenReturn(result(7, "owned"));
        assertEquals("[{\"ev\":\"launch\",\"code\":7,\"productId\":\"coins_100\","
                + "\"msg\":\"launchBillingFlow: owned\"}]", purchase(bridge, "a", "p"));

        // An exception from launchBillingFlow must become a launch event with code 5 instead of
        // escaping purchase().
        when(client.launchBillingFlow(any(), any())).thenThrow(new IllegalStateException("no ui"));
        assertTrue(purchase(bridge, "a", "p").contains("\"code\":5,"));
    }

    @Test
    public void purchasesAreReportedOnUpdateAndQuery() throws Exception
    {
        PlayBillingBridge bridge = bridge();
        // The JSON has purchaseState 0, but "state":1 is expected, the value getPurchaseState
        // gives for it rather than the raw field.
        bridge.onPurchasesUpdated(result(0, "done"), Collections.singletonList(new Purchase(
                "{\"orderId\":\"GPA.1\",\"packageName\":\"com.example.game\",\"productId\":\"coins_100\","
                + "\"purchaseToken\":\"token-1\",\"purchaseState\":0,\"acknowledged\":true,\"quantity\":2,"
                + "\"obfuscatedAccountId\":\"acct-1\",\"obfuscatedProfileId\":\"prof-1\"}", "sig")));
        // A null list with code 1 must still give an event, with an empty list.
        bridge.onPurchasesUpdated(result(1, "canceled"), null);

        // The query stub replies at once with code 2, so its event follows the two update events
        // and is marked src "query".
        doAnswer(call ->
        {
            call.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(
                    result(2, "offline"), Collections.emptyList());
            return null;
        }).when(client).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        bridge.queryPurchases();

        // Purchase fields are renamed: packageName to pkg, acknowledged to ack, quantity to qty,
        // and the account and profile ids to acct and prof.
        assertEquals("[{\"ev\":\"purchases\",\"code\":0,\"msg\":\"done\",\"src\":\"update\",\"list\":["
                + "{\"productId\":\"coins_100\",\"token\":\"token-1\",\"orderId\":\"GPA.1\","
                + "\"pkg\":\"com.example.game\",\"state\":1,\"ack\":true,\"qty\":2,"
                + "\"acct\":\"acct-1\",\"prof\":\"prof-1\"}]}, "
                + "{\"ev\":\"purchases\",\"code\":1,\"msg\":\"canceled\",\"src\":\"update\",\"list\":[]}, "
                + "{\"ev\":\"purchases\",\"code\":2,\"msg\":\"offline\",\"src\":\"query\",\"list\":[]}]",
                events.toString());
    }
}
