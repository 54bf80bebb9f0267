/*
 * Wraps the Play Billing client for one-time (INAPP) products and turns every outcome into a
 * single JSON string handed to the Listener. The BillingClient is built once in the constructor
 * with this object as its purchase listener, connect() opens the service connection the other
 * calls use, and close() ends it. A purchase first looks up the product details, then launches the
 * billing flow on the UI thread; failures on that path come back as "launch" events. Completed or
 * failed purchases arrive later through onPurchasesUpdated as "purchases" events with src
 * "update", and queryPurchases() reuses the same serializer with src "query".
 */
package com.ixsatro.store;

import android.app.Activity;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlayBillingBridge — ponte para a Google Play Billing Library.
 *
 * Toda ação sai como UM JSON de evento (ev/code/msg/list). As compras chegam
 * pelo PurchasesUpdatedListener passado ao newBuilder.
 */
public final class PlayBillingBridge implements PurchasesUpdatedListener
{
    public interface Listener
    {
        /** Recebe um evento já serializado em JSON. */
        void onEvent(String json);
    }

    private final Activity activity;
    private final Listener listener;
    /**
     * Single client shared by every call; it is created once and never replaced, so close() ends
     * it for good as far as this class is concerned.
     */
    private final BillingClient client;

    public PlayBillingBridge(Activity activity, Listener listener)
    {
        this.activity = activity;
        this.listener = listener;

        // Compras chegam pelo listener passado aqui; compras pendentes de
        // produtos avulsos habilitadas via enableOneTimeProducts.
        this.client = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build())
                .enableAutoServiceReconnection()
                .build();
    }

    /** startConnection; o resultado sai como evento "setup". */
    public void connect()
    {
        client.startConnection(new BillingClientStateListener()
        {
            @Override public void onBillingSetupFinished(BillingResult result)
            {
                // The setup event carries the raw response code, so the receiver must check code
                // == OK (0) itself before purchasing.
                emit(base("setup", result));
            }

            @Override public void onBillingServiceDisconnected()
            {
                // Carries only "ev", with no code or msg, unlike the other events.
                JSONObject e = new JSONObject();
                put(e, "ev", "disconnected");
                emit(e);
            }
        });
    }

    /**
     * queryProductDetails + launchBillingFlow. Falhas saem como evento "launch"
     * com o code de erro. As compras efetivas voltam via onPurchasesUpdated.
     *
     * vrId    : id ofuscado da conta (opcional).
     * vrTagId : id ofuscado do perfil (opcional).
     */
    public void purchase(final String productId,
                         final String vrId,
                         final String vrTagId)
    {
        // Only INAPP products are queried, so a subscription id is reported as unavailable.
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()))
                .build();

        client.queryProductDetailsAsync(params, (result, details) ->
        {
            // A failed lookup stops here with the library's own code, and no billing flow is
            // started.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                emitLaunch(result.getResponseCode(), productId,
                        "queryProductDetails: " + result.getDebugMessage());
                return;
            }
            List<ProductDetails> list = details != null
                    ? details.getProductDetailsList() : null;
            // An OK response with no details still stops the purchase, reported as
            // ITEM_UNAVAILABLE so every failure path emits a "launch" event.
            if (list == null || list.isEmpty())
            {
                emitLaunch(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, productId,
                        "produto inexistente ou indisponivel na Play");
                return;
            }
            // Only the first entry is used, since the query held exactly one product.
            ProductDetails productDetails = list.get(0);
            // launchBillingFlow is run on the UI thread, whichever thread delivers this callback.
            activity.runOnUiThread(() -> launch(productDetails, productId, vrId, vrTagId));
        });
    }

    private void launch(ProductDetails details, String productId,
                        String vrId, String vrTagId)
    {
        try
        {
            BillingFlowParams.ProductDetailsParams.Builder pp =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details);
            List<ProductDetails.OneTimePurchaseOfferDetails> offers =
                    details.getOneTimePurchaseOfferDetailsList();
            ProductDetails.OneTimePurchaseOfferDetails offer = (offers != null && !offers.isEmpty())
                    ? offers.get(0) : null;
            // Falls back to the single-offer getter when the list is null or empty, so either
            // source can supply the offer.
            if (offer == null) offer = details.getOneTimePurchaseOfferDetails();
            // The offer token is set only when present and non-empty; otherwise the product
            // details alone define the flow.
            if (offer != null && offer.getOfferToken() != null && !offer.getOfferToken().isEmpty())
                pp.setOfferToken(offer.getOfferToken());

            BillingFlowParams.Builder fp = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(pp.build()));

            // Empty or null ids are skipped, so they come back absent from AccountIdentifiers
            // rather than as empty strings.
            if (vrId != null && !vrId.isEmpty())
                fp.setObfuscatedAccountId(vrId);

            if (vrTagId != null && !vrTagId.isEmpty())
                fp.setObfuscatedProfileId(vrTagId);

            // An OK result only means the purchase sheet opened; the purchase outcome arrives
            // through onPurchasesUpdated.
            BillingResult launch = client.launchBillingFlow(activity, fp.build());
            if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK)
                emitLaunch(launch.getResponseCode(), productId,
                        "launchBillingFlow: " + launch.getDebugMessage());
        }
        catch (RuntimeException e)
        {
            // A runtime exception from building or launching is mapped to DEVELOPER_ERROR, so the
            // caller still gets one "launch" event instead of a crash.
            emitLaunch(BillingClient.BillingResponseCode.DEVELOPER_ERROR, productId,
                    "launchBillingFlow: " + e);
        }
    }

    /** Reconsulta as compras. Saem como evento "purchases" com src "query". */
    public void queryPurchases()
    {
        // Results come back as a "purchases" event, even when the response code is not OK; then
        // the list is usually empty.
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (result, purchases) -> emit(purchasesEvent("query", result, purchases)));
    }

    public void close()
    {
        client.endConnection();
    }

    // ---- PurchasesUpdatedListener -------------------------------------------------

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
    {
        // Also fires for user cancel or errors, where purchases can be null; the code field tells
        // these apart and the list is then [].
        emit(purchasesEvent("update", result, purchases));
    }

    // ---- serialização -------------------------------------------------------------

    private JSONObject purchasesEvent(String src, BillingResult result, List<Purchase> purchases)
    {
        // Example output:
        // {"ev":"purchases","code":0,"msg":"","src":"update","list":[{"productId":"x","token":"t","state":1,"ack":false,"qty":1}]}.
        JSONObject e = base("purchases", result);
        put(e, "src", src);
        JSONArray arr = new JSONArray();
        if (purchases != null)
        {
            for (Purchase p : purchases)
            {
                JSONObject o = new JSONObject();
                List<String> products = p.getProducts();
                // Only the first product id is kept; a purchase with no products yields "" rather
                // than null.
                put(o, "productId", (products != null && !products.isEmpty()) ? products.get(0) : "");
                put(o, "token", p.getPurchaseToken());
                put(o, "orderId", p.getOrderId());
                put(o, "pkg", p.getPackageName());
                put(o, "state", p.getPurchaseState());
                put(o, "ack", p.isAcknowledged());
                put(o, "qty", p.getQuantity());
                // Ids ofuscados vêm agrupados em AccountIdentifiers.
                AccountIdentifiers acct = p.getAccountIdentifiers();
                // When AccountIdentifiers is null, "acct" and "prof" are left out entirely instead
                // of being written as null.
                if (acct != null)
                {
                    // acct = vr_id ; prof = vr_tag_id
                    put(o, "acct", acct.getObfuscatedAccountId());
                    put(o, "prof", acct.getObfuscatedProfileId());
                }
                arr.put(o);
            }
        }
        // "list" is always present, as an empty array when purchases is null.
        put(e, "list", arr);
        return e;
    }

    /**
     * Common header of every result-based event: "ev", the numeric response code and the debug
     * message.
     */
    private JSONObject base(String ev, BillingResult result)
    {
        JSONObject e = new JSONObject();
        put(e, "ev", ev);
        put(e, "code", result.getResponseCode());
        put(e, "msg", result.getDebugMessage());
        return e;
    }

    /**
     * Launch failures carry the product id so the receiver can match them to the purchase call
     * that produced them.
     */
    private void emitLaunch(int code, String productId, String msg)
    {
        JSONObject e = new JSONObject();
        put(e, "ev", "launch");
        put(e, "code", code);
        put(e, "productId", productId);
        put(e, "msg", msg);
        emit(e);
    }

    /**
     * Exceptions thrown by the listener are swallowed so a receiver fault cannot break a billing
     * callback.
     */
    private void emit(JSONObject json)
    {
        try { listener.onEvent(json.toString()); }
        catch (RuntimeException ignored) { }
    }

    /**
     * Null values become JSON null so the key is still present; the checked JSONException is
     * discarded, leaving that key out.
     */
    private static void put(JSONObject o, String k, Object v)
    {
        try { o.put(k, v == null ? JSONObject.NULL : v); }
        catch (JSONException ignored) { }
    }
}
