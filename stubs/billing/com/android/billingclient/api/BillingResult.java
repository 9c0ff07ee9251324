// Stand-in for Google Play Billing's library, which Maven Central does not serve: only what com.obnetia calls.
package com.android.billingclient.api;

public class BillingResult {
  private final int responseCode;

  private BillingResult(int responseCode) {
    this.responseCode = responseCode;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /** One of BillingClient.BillingResponseCode. */
  public int getResponseCode() {
    return responseCode;
  }

  /** The stand-in gives no debug messages. */
  public String getDebugMessage() {
    return "";
  }

  public static class Builder {
    private int responseCode;

    public Builder setResponseCode(int responseCode) {
      this.responseCode = responseCode;
      return this;
    }

    public BillingResult build() {
      return new BillingResult(responseCode);
    }
  }
}
