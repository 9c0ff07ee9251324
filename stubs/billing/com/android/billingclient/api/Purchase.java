// Stand-in for Google Play Billing's library, which Maven Central does not serve: only what com.obnetia calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A purchase, read from Play's purchase JSON. */
public class Purchase {
  public interface PurchaseState {
    int UNSPECIFIED_STATE = 0;
    int PURCHASED = 1;
    int PENDING = 2;
  }

  private final String originalJson;
  private final String signature;
  private final JSONObject json;
  boolean acknowledged;

  public Purchase(String originalJson, String signature) throws JSONException {
    this.originalJson = originalJson;
    this.signature = signature;
    json = new JSONObject(originalJson);
    acknowledged = json.optBoolean("acknowledged");
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }

  public String getOrderId() {
    return json.optString("orderId");
  }

  public String getPurchaseToken() {
    return json.optString("purchaseToken");
  }

  public List<String> getProducts() {
    final List<String> products = new ArrayList<>();
    products.add(json.optString("productId"));
    return products;
  }

  /** Milliseconds since the epoch. */
  public long getPurchaseTime() {
    return json.optLong("purchaseTime");
  }

  /** The JSON's purchaseState is 0 for purchased and 2 for pending. */
  public int getPurchaseState() {
    switch (json.optInt("purchaseState", -1)) {
      case 0:
        return PurchaseState.PURCHASED;
      case 2:
        return PurchaseState.PENDING;
      default:
        return PurchaseState.UNSPECIFIED_STATE;
    }
  }

  public boolean isAcknowledged() {
    return acknowledged;
  }
}
