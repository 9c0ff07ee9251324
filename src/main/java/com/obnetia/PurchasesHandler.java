/*
 * Owns the BillingClient connection and wraps its queries for NativeInterface. connect builds the
 * client with this object as the purchase-update listener and with pending one-time purchases
 * enabled, then starts connecting. The state listener sets connected after a successful setup, and
 * clears it and reconnects on disconnect. Purchase updates go straight to
 * NativeInterface.onPurchasesUpdated, while the query helpers report through the listener they are
 * given or through NativeInterface's failure callbacks.
 */
package com.obnetia;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public class PurchasesHandler implements PurchasesUpdatedListener {
  /**
   * Read by NativeInterface before each request; true only between an OK setup and the next
   * disconnect.
   */
  public boolean connected = false;
  /**
   * Stays null until connect runs.
   */
  public BillingClient billingClient = null;

  public void connect() {
    billingClient = BillingClient.newBuilder(com.april.NativeInterface.activity)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .setListener(this)
        .build();
    // The listener field is set when the object is constructed, so it is already available here.
    billingClient.startConnection(listener);
  }

  /**
   * Wraps a single id so purchase flows can share the list-based builder.
   */
  public QueryProductDetailsParams createQueryProductDetailsParams(String productId, String productType) {
    final List<String> list = new ArrayList<>();
    list.add(productId);
    return createQueryProductDetailsParams(list, productType);
  }

  /**
   * Builds one Product entry per id, all with the same product type.
   */
  public QueryProductDetailsParams createQueryProductDetailsParams(List<String> productIds, String productType) {
    final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
    for (String productId : productIds) {
      products.add(QueryProductDetailsParams.Product.newBuilder()
          .setProductId(productId)
          .setProductType(productType)
          .build());
    }

    return QueryProductDetailsParams.newBuilder().setProductList(products).build();
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    NativeInterface.onPurchasesUpdated(billingResult, purchases);
  }

  /** Merge list of purchases of in-app and subscription product types. */
  public void queryAllPurchasesAsync(PurchasesResponseListener listener) {
    // In-app purchases are queried first, and subscriptions only if that succeeds.
    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP)
        .build();
    billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult1, purchases1) -> { // OnQueryPurchasesResponse
      if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        QueryPurchasesParams queryPurchasesParams2 = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams2, (billingResult2, purchases2) -> { // OnQueryPurchasesResponse
          if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // On success the listener gets the subscription query's result with both lists merged
            // into the in-app list.
            purchases1.addAll(purchases2);
          } else {
            // If the subscription query fails, the list is emptied so the listener sees that
            // failure code with no purchases.
            purchases1.clear();
          }
          listener.onQueryPurchasesResponse(billingResult2, purchases1);
        });
      } else {
        // If the in-app query fails, its result and list are passed on and subscriptions are never
        // queried.
        listener.onQueryPurchasesResponse(billingResult1, purchases1);
      }
    });
  }

  public void requestItemsAsync(List<String> productIds, String productType, ProductDetailsResponseListener listener) {
    // An empty id list is answered at once with OK and an empty list, without contacting the
    // billing client.
    if (productIds.size() == 0) {
      final BillingResult billingResult = BillingResult.newBuilder()
          .setResponseCode(BillingClient.BillingResponseCode.OK).build();
      listener.onProductDetailsResponse(billingResult, new ArrayList<>());
      return;
    }

    final QueryProductDetailsParams queryProductDetailsParams = createQueryProductDetailsParams(productIds, productType);

    billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productsList) -> {
      final int responseCode = billingResult.getResponseCode();
      // Failures go to onItemReceiveFail, and the listener is not called, so native gets no
      // onItemReceiveFinish for that request.
      if (responseCode != BillingClient.BillingResponseCode.OK) {
        NativeInterface.onItemReceiveFail("Query Product Details failed! Response code " + responseCode + ". Debug message: " + billingResult.getDebugMessage());
        return;
      }
      if (productsList != null) {
        listener.onProductDetailsResponse(billingResult, productsList);
        return;
      }
      NativeInterface.onItemReceiveFail("No Items list received! Debug message: " + billingResult.getDebugMessage());
    });
  }

  public BillingClientStateListener listener = new BillingClientStateListener() {
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
      if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
        // Set before the follow-up query, so requests are accepted as soon as setup succeeds.
        connected = true;
        // Query in-app purchases; the result is not used.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult1, purchases) -> { });
      }
    }

    @Override
    public void onBillingServiceDisconnected() {
      // Reconnect right away.
      connected = false;
      billingClient.startConnection(listener);
    }
  };
}
