// Stand-in for Google Play Billing's library, which Maven Central does not serve: only what com.obnetia calls.
// The stand-in has no pending purchases of its own, so these settings change nothing.
package com.android.billingclient.api;

public class PendingPurchasesParams {
  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {
    public Builder enableOneTimeProducts() {
      return this;
    }

    public PendingPurchasesParams build() {
      return new PendingPurchasesParams();
    }
  }
}
