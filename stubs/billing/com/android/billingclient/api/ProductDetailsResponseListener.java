// Stand-in for Google Play Billing's library, which Maven Central does not serve: only what com.obnetia calls.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
  void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
