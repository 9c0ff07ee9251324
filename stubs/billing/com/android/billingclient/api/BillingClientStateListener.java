// Stand-in for Google Play Billing's library, which Maven Central does not serve: only what com.obnetia calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
  void onBillingSetupFinished(BillingResult billingResult);

  void onBillingServiceDisconnected();
}
