// Stand-in for Google Play Billing's library, which Maven Central does not serve: only what com.obnetia calls.
package com.android.billingclient.api;

import java.util.List;

/** A product that the stand-in store sells, made from its fields by whoever stocks the store. */
public class ProductDetails {
  private final String productId;
  final String productType;
  private final String title;
  private final String description;
  private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

  public ProductDetails(String productId, String productType, String title, String description,
      OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
    this.productId = productId;
    this.productType = productType;
    this.title = title;
    this.description = description;
    this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
  }

  public String getProductId() {
    return productId;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return oneTimePurchaseOfferDetails;
  }

  /** The stand-in has no subscription offers: null, as for a one-time product. */
  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return null;
  }

  public static class OneTimePurchaseOfferDetails {
    private final String formattedPrice;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
      this.formattedPrice = formattedPrice;
      this.priceAmountMicros = priceAmountMicros;
      this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }

    public long getPriceAmountMicros() {
      return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
      return priceCurrencyCode;
    }
  }

  public interface SubscriptionOfferDetails {
    String getOfferToken();
  }
}
