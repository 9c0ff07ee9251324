// Stand-in for Google Play Billing's library, which Maven Central does not serve: only what com.obnetia calls.
// The store is two static lists: the products it sells and the purchases the user owns, both empty
// at first. It takes no payment, so only a test's own call adds a purchase. Answers come at once,
// but for a billing flow's outcome, which comes later through the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
  /** Play's response codes. */
  public interface BillingResponseCode {
    int SERVICE_DISCONNECTED = -1;
    int OK = 0;
    int USER_CANCELED = 1;
    int BILLING_UNAVAILABLE = 3;
    int ITEM_UNAVAILABLE = 4;
    int ERROR = 6;
    int ITEM_ALREADY_OWNED = 7;
  }

  public interface ProductType {
    String INAPP = "inapp";
    String SUBS = "subs";
  }

  /** What the store sells. */
  public static final List<ProductDetails> products = new ArrayList<>();
  /** What the user owns. */
  public static final List<Purchase> purchases = new ArrayList<>();

  private final PurchasesUpdatedListener purchasesUpdatedListener;
  private boolean closed = false;

  private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
    this.purchasesUpdatedListener = purchasesUpdatedListener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static class Builder {
    private PurchasesUpdatedListener listener;

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  /** The given code, or SERVICE_DISCONNECTED once the client is closed. */
  private BillingResult result(int responseCode) {
    return BillingResult.newBuilder()
        .setResponseCode(closed ? BillingResponseCode.SERVICE_DISCONNECTED : responseCode)
        .build();
  }

  public void startConnection(BillingClientStateListener listener) {
    listener.onBillingSetupFinished(result(BillingResponseCode.OK));
  }

  public void endConnection() {
    closed = true;
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
    final List<ProductDetails> found = new ArrayList<>();
    for (QueryProductDetailsParams.Product asked : params.productList) {
      for (ProductDetails product : products) {
        if (!closed && product.getProductId().equals(asked.productId) && product.productType.equals(asked.productType)) {
          found.add(product);
        }
      }
    }
    listener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
  }

  /** A purchase is of the type of the sold product that it holds. */
  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
    final List<Purchase> owned = new ArrayList<>();
    for (Purchase purchase : purchases) {
      for (ProductDetails product : products) {
        if (!closed && purchase.getProducts().contains(product.getProductId()) && product.productType.equals(params.productType)) {
          owned.add(purchase);
          break;
        }
      }
    }
    listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned);
  }

  /**
   * Takes no payment: the flow's outcome is ITEM_ALREADY_OWNED when an owned purchase holds the
   * product, else USER_CANCELED, with no purchase list either way.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (!closed) {
      final String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
      int outcome = BillingResponseCode.USER_CANCELED;
      for (Purchase purchase : purchases) {
        if (purchase.getProducts().contains(productId)) {
          outcome = BillingResponseCode.ITEM_ALREADY_OWNED;
        }
      }
      final BillingResult update = result(outcome);
      new Handler(Looper.getMainLooper()).post(() -> purchasesUpdatedListener.onPurchasesUpdated(update, null));
    }
    return result(BillingResponseCode.OK);
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
    for (Purchase purchase : purchases) {
      if (!closed && purchase.getPurchaseToken().equals(params.purchaseToken)) {
        purchase.acknowledged = true;
      }
    }
    listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
  }
}
