/*
 * Bridges Google Play Billing and native code: static entry points called from native start
 * product queries, purchases and restores, and their asynchronous outcomes go back through the
 * native on* callbacks. init registers lifecycle hooks that create and connect a PurchasesHandler
 * on create and end its connection on destroy. Each request checks that the handler is connected,
 * and if not it logs and returns false. One purchase is tracked at a time through the static
 * lastItemId, which is set when a purchase flow starts and cleared once a success, cancel or
 * failure has been reported. Every purchase or restored purchase goes through _validatePurchase
 * before it is reported and acknowledged.
 */
package com.obnetia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Use this class to receive cstore java events and run cstore functionality.
 *
 * The RSA key is read from the RSA_KEY manifest metadata element, unless it is passed to NativeInterface.init(activity, rsaKey).
 */
public class NativeInterface {
  /**
   * Uses the activity held by com.april.NativeInterface, so that field has to be non-null when
   * Main's constructor runs, or registering the hooks fails.
   */
  public static void init() { init(com.april.NativeInterface.aprilActivity, null); }
  public static void init(com.april.IActivityEvents activity) {
    init(activity, null);
  }
  public static void init(String rsaKey) { init(com.april.NativeInterface.aprilActivity, rsaKey); }
  public static void init(com.april.IActivityEvents activity, String rsaKey) {
    // A null or empty key leaves the field unchanged, so a later init without a key keeps a key
    // passed earlier.
    if (rsaKey != null && !rsaKey.equals("")) {
      NativeInterface.rsaKey = rsaKey;
    }

    // The handler exists only after the activity's onCreate fires, and connect is asynchronous:
    // connected turns true only when billing setup reports OK.
    activity.registerOnCreate(args -> {
      // Initialize purchase handler.
      purchaseHandler = new PurchasesHandler();
      purchaseHandler.connect();
      return null;
    });

    activity.registerOnDestroy(() -> {
      // Dispose purchase handler.
      if (purchaseHandler != null) {
        // Clearing the field afterwards makes a later requestItems fail its null check instead of
        // using a closed client.
        if (purchaseHandler.connected) {
          purchaseHandler.billingClient.endConnection();
        }
        purchaseHandler = null;
      }
      return null;
    });
  }

  /*
   * Functionality.
   */
  /**
   * Start receiving items.
   * @param itemIds  Product IDs.
   * @return true if initiating the product query succeeds.
   */
  public static boolean requestItems(String[] itemIds) {
    if (purchaseHandler == null) {
      Log.e(LOG_TAG, "cstore.NativeInterface.RequestItems call failed, purchaseHandler not yet initialised.");
      return false;
    }

    if (!purchaseHandler.connected) {
      Log.e(LOG_TAG, "Billing Client not connected!");
      return false;
    }

    // The offer token mappings are reset on every product query, so _startPurchaseFlow falls back
    // to offer index 0 until they are filled again.
    offerTokenIds.clear();
    offerTokenIndices.clear();

    // With an empty array, requestItemsAsync answers at once with an empty list, so native
    // receives only onItemReceiveFinish.
    final List<String> productIds = new ArrayList<>(Arrays.asList(itemIds));
    // This callback runs only for an OK response with a non-null list; PurchasesHandler reports
    // other outcomes through onItemReceiveFail, and then onItemReceiveFinish is not sent.
    purchaseHandler.requestItemsAsync(productIds, BillingClient.ProductType.INAPP, (result, productDetailsList) -> { // OnProductDetailsResponse
      Log.e(LOG_TAG, "Received " + productDetailsList.size() + " inapp products from Play Store:");
      for (final ProductDetails productDetails :  productDetailsList) {
        final String productId = productDetails.getProductId();
        Log.e(LOG_TAG, " * " + productId);
        final String name = productDetails.getTitle();
        final String description = productDetails.getDescription();
        final ProductDetails.OneTimePurchaseOfferDetails purchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
        final String formattedPrice = purchaseOfferDetails.getFormattedPrice();
        // Micros are millionths of the currency unit: a price of 1.99 arrives as 1990000.
        final long priceAmountMicros = purchaseOfferDetails.getPriceAmountMicros();
        final String priceCurrencyCode = purchaseOfferDetails.getPriceCurrencyCode();
        onItemReceiveItem(productId, name, description, formattedPrice, priceAmountMicros, priceCurrencyCode);
      }
      onItemReceiveFinish();
    });
    // true means only that the query was started; products arrive later through the callbacks.
    return true;
  }


  /**
   * Always runs the flow as an in-app product; the outcome arrives later through
   * onPurchasesUpdated.
   */
  public static boolean requestPurchase(String itemId, boolean consume) {
    return _startPurchaseFlow(itemId, consume, BillingClient.ProductType.INAPP);
  }

  public static boolean requestRestore() {
    if (!purchaseHandler.connected) {
      Log.e(LOG_TAG, "Billing Client not connected!");
      return false;
    }

    // The listener receives in-app and subscription purchases merged by queryAllPurchasesAsync.
    purchaseHandler.queryAllPurchasesAsync((result, purchasesList) -> { // PurchasesResponseListener OnQueryPurchasesResponse.
      final int responseCode = result.getResponseCode();

      if (responseCode == BillingClient.BillingResponseCode.OK) {
        // Validate purchases.
        final List<Purchase> validPurchases = new ArrayList<>();
        for (final Purchase purchase : purchasesList) {
          // Every purchase is validated before any is restored, so one failure aborts the whole
          // restore and native gets either no onRestoreItem calls or all of them.
          final String customValidationFailMessage = _validatePurchase(purchase, true);
          if (customValidationFailMessage != null) {
            onRestoreFail("Could not restore purchases! Validation failed for: " + String.join(",", purchase.getProducts()));
            return;
          }
          validPurchases.add(purchase);
        }

        // Restore.
        for (final Purchase purchase : validPurchases) {
          // Integer division truncates: 12,345 ms becomes 12 s.
          final long purchaseTimeSeconds = purchase.getPurchaseTime() / 1000; // Convert from millis.
          for (final String itemId : purchase.getProducts()) {
            // A purchase covering several products produces one onRestoreItem per product, all
            // with the same time.
            onRestoreItem(itemId, purchaseTimeSeconds);
          }

          if (!purchase.isAcknowledged()) {
            final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
            // The acknowledgment result is ignored, and onRestoreSuccess is sent without waiting
            // for it.
            purchaseHandler.billingClient.acknowledgePurchase(acknowledgePurchaseParams, (result1) -> { /* OnAcknowledgePurchaseResponse */ });
          }
        }

        onRestoreSuccess();
        return;
      }

      // Error, restore fail.
      onRestoreFail("Could not restore purchases! Response code: " + responseCode);
    });
    return true;
  }

  /*
   * Callbacks into native code.
   */

  public static native void onItemReceiveItem(String itemId, String name, String description, String price, long priceMicros, String priceCurrencyCode);
  public static native void onItemReceiveFinish();
  public static native void onItemReceiveFail(String errorMessage);
  public static native void onItemReceiveCancel();

  /**
   * alreadyOwned is true when billing reported the item as already owned rather than newly bought.
   */
  public static native void onPurchaseSuccess(String itemId, long purchaseTimeSeconds, boolean alreadyOwned);
  public static native void onPurchaseFail(String itemId, String errorMessage);
  public static native void onPurchaseCancel(String itemId);

  public static native void onRestoreItem(String itemId, long purchaseTimeSeconds);
  public static native void onRestoreSuccess();
  public static native void onRestoreFail(String errorMessage);
  public static native void onRestoreCancel();

  /**
   * Implement custom validation. Return an error string if validation failed, but return an empty string if you succesfully validated, and want to skip the default RSA validator.
   */
  public static native String customValidationCallback(
      String rsaKey,
      String signature,
      String signedData,
      boolean isRestored,
      String orderId,
      String purchaseToken,
      String itemId
  );

  /*
   * Internal.
   */
  public static int typeProduct = -1;
  public static int typeSubscription = -1;
  public static int typeConsumable = -1;


  /**
   * Parallel lists: the product id at offerTokenIds[i] selects subscription offer
   * offerTokenIndices[i] when a SUBS purchase flow starts.
   */
  public static List<String> offerTokenIds = new ArrayList<>();
  public static List<Integer> offerTokenIndices = new ArrayList<>();

  // Android store stuff.
  public static final String LOG_TAG = "cstore";
  public static final String STORE_NAME = "Google Play Store";
  /**
   * Set by the onCreate hook and reset to null by the onDestroy hook.
   */
  public static PurchasesHandler purchaseHandler;

  // Lock it up, when a purchase is in progress.
  public static String lastItemId;

  /**
   * Keeps its initial value until init supplies a key or getRsaKey loads one from the manifest.
   */
  public static String rsaKey = "";


  /**
   * Validations and callback to C++.
   */

  /**
   * Called on all purchase validations.
   *
   * @return Error message, if validation failed. Null if validation was successful.
   */
  public static String _validatePurchase(Purchase purchase, boolean isRestored) {
    // The original JSON is the data the signature was made over, so both are passed on together.
    final String signedData = purchase.getOriginalJson();
    final String signature = purchase.getSignature();
    final String orderId = purchase.getOrderId();
    final String purchaseToken = purchase.getPurchaseToken();

    boolean customOverride = false;

    // The native callback is asked once per product: null means no decision, an empty message
    // marks the purchase as custom-validated, and any other message fails at once. With products A
    // and B, A answering empty and B answering "bad" still fails with "bad".
    for (final String productId : purchase.getProducts()) {
      String customValidationFailMessage = customValidationCallback(getRsaKey(), signature, signedData, isRestored, orderId, purchaseToken, productId);
      if (customValidationFailMessage != null) {
        if (customValidationFailMessage.equals("")) {
          // Custom validation succeeded, skip default validation.
          customOverride = true;
        } else {
          return customValidationFailMessage;
        }
      }
    }

    // Signature verification.
    if (!customOverride && !Security.verifyPurchase(getRsaKey(), signedData, signature)) {
      return "Signature verification failed!";
    }

    return null;
  }

  /** Helpers. */
  public static boolean _containsString(final List<String> list, final String query) {
    // Linear scan with equals; an empty list gives false.
    for (final String item : list) {
      if (item.equals(query)) {
        return true;
      }
    }
    return false;
  }

  public static boolean _startPurchaseFlow(String itemId, boolean consume, String productType) {
    if (!purchaseHandler.connected) {
      Log.e(LOG_TAG, "Billing Client not connected!");
      return false;
    }
    // Stored before the asynchronous query, so a second purchase request made before the outcome
    // replaces it and the outcome is then matched against the newer id.
    lastItemId = itemId;

    final QueryProductDetailsParams queryProductDetailsParams = purchaseHandler.createQueryProductDetailsParams(itemId, productType);
    purchaseHandler.billingClient.queryProductDetailsAsync(queryProductDetailsParams,
        (billingResult, productDetailsList) -> { // OnProductDetailsResponse
          final int responseCode = billingResult.getResponseCode();
          String purchaseFailError = null;
          // A null list, an empty list and a non-OK response each end in the shared failure report
          // below, which also clears lastItemId.
          if (productDetailsList == null) {
            purchaseFailError = "No Items list received! Debug message: " + billingResult.getDebugMessage();
          } else if (productDetailsList.size() > 0) {
            if (responseCode == BillingClient.BillingResponseCode.OK) {
              // Only one id was queried, so only the first entry is used.
              final ProductDetails productDetails = productDetailsList.get(0);

              final ProductDetailsParams.Builder productParams =
                  ProductDetailsParams.newBuilder()
                      .setProductDetails(productDetails);
              if (productType.equals(BillingClient.ProductType.SUBS)) {
                // Offer 0 unless the mappings name this product: with offerTokenIds ["sub_a"],
                // offerTokenIndices [2] and lastItemId "sub_a", offer 2 is used.
                int offerIndex = 0;
                for (int i = 0; i < offerTokenIds.size(); i++) {
                  if (lastItemId.equals(offerTokenIds.get(i))) {
                    offerIndex = offerTokenIndices.get(i);
                    break;
                  }
                }
                final String offerToken = productDetails.getSubscriptionOfferDetails().get(offerIndex).getOfferToken();
                productParams.setOfferToken(offerToken);
              }

              final List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
              productDetailsParamsList.add(productParams.build());

              // Set the parameters for the purchase.
              final BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                  .setProductDetailsParamsList(productDetailsParamsList)
                  .build();

              // An OK result only means the purchase screen was shown; the outcome comes through
              // onPurchasesUpdated, which needs lastItemId to still be set.
              final BillingResult result = purchaseHandler.billingClient.launchBillingFlow(com.april.NativeInterface.activity, billingParams);
              if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                purchaseFailError = "Failed to initiate purchase! Debug message: " + result.getDebugMessage();
                onPurchaseFail(lastItemId, purchaseFailError);
                lastItemId = null;
              }
              // Returns here so the failure report below is skipped once a flow was launched, or
              // once its launch failure was already reported.
              return;
            } else {
              purchaseFailError = "Query Product Details failed! Response code " + responseCode + ". Debug message: " + billingResult.getDebugMessage();
            }
          } else {
            purchaseFailError = "Item ID could not be found in store: " + lastItemId;
          }

          onPurchaseFail(lastItemId, purchaseFailError);
          lastItemId = null;
        }
    );
    return true;
  }

  /**
   * Only the first purchase containing lastItemId is handled; false lets the caller report that
   * the item was not found.
   */
  public static boolean _checkPurchases(BillingResult result, int responseCode, List<Purchase> purchases) {
    for (final Purchase purchase : purchases) {
      for (final String productId : purchase.getProducts()) {
        if (productId.equals(lastItemId)) {
          _onPurchase(result, responseCode, purchase);
          return true;
        }
      }
    }
    return false;
  }

  public static void _onPurchase(BillingResult result, int responseCode, Purchase purchase) {
    String purchaseFailError = null;
    final List<String> itemIds = purchase.getProducts();
    // The reported id is the purchase's first product, which can differ from lastItemId when a
    // purchase covers several products.
    final String itemId = itemIds.get(0);
    boolean itemAlreadyOwned = false;

    // The already-owned state can come from either argument: onPurchasesUpdated with a null list
    // re-queries and passes its original result plus ITEM_ALREADY_OWNED, so an OK result still
    // yields alreadyOwned true.
    switch (result.getResponseCode()) {
      case BillingClient.BillingResponseCode.OK:
        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
          itemAlreadyOwned = true;
          Log.i(LOG_TAG, "Internal data indicates that the item is already owned. ID: " + itemId);
        }
        break;

      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
        itemAlreadyOwned = true;
        Log.i(LOG_TAG, "Billing client indicates that the item is already owned. ID: " + itemId);
        break;

      default:
        purchaseFailError = "Response code error! Make sure your Internet connection is working. Response code: " + result.getResponseCode() + "; Error: " + result.getDebugMessage();
        onPurchaseFail(itemId, purchaseFailError);
        return;
    }

    // A purchase that is not PURCHASED (for example pending) is reported as a failure and is not
    // acknowledged.
    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
      purchaseFailError = "Item purchase is still pending! ID: " + itemId;
    } else {
      // Validate & verify.
      final String customValidationFailMessage = _validatePurchase(purchase, itemAlreadyOwned);
      // Owned items are validated with isRestored true, the same flag requestRestore passes.
      if (customValidationFailMessage != null) {
        purchaseFailError = "Could not complete purchase! Validation failed for: " + itemId;
      } else {
        // Success.
        final long purchaseTimeSeconds = purchase.getPurchaseTime() / 1000; // Convert from millis.
        // Success is reported before the acknowledgment is sent, and the acknowledgment result is
        // ignored.
        onPurchaseSuccess(itemId, purchaseTimeSeconds, itemAlreadyOwned);

        // Acknowledge.
        if (!purchase.isAcknowledged()) {
          final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
              .setPurchaseToken(purchase.getPurchaseToken())
              .build();
          purchaseHandler.billingClient.acknowledgePurchase(acknowledgePurchaseParams, (result1) -> { /* OnAcknowledgePurchaseResponse */ });
        }

        return; // Success.
      }
    }
    onPurchaseFail(itemId, purchaseFailError);
  }

  /** Internal callback from purchase engine. */
  public static void onPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) { // PurchasesUpdatedListener onPurchasesUpdated()
    // Updates that arrive when no purchase is pending, for example after the outcome was already
    // reported, are dropped.
    if (lastItemId == null) {
      Log.w(LOG_TAG, "Received onPurchasesUpdated() without any purchase requests!");
      return;
    }

    final int responseCode = result.getResponseCode();

    // These four codes end the purchase at once, without looking at the purchase list.
    if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
      // Purchase canceled by user.
      onPurchaseCancel(lastItemId);
      lastItemId = null;
      return;
    } else if (responseCode == BillingClient.BillingResponseCode.ERROR) {
      onPurchaseFail(lastItemId, "Purchase system has not responded properly! Make sure your Internet connection is working. Response code: " + responseCode + "; " + result.getDebugMessage());
      lastItemId = null;
      return;
    } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
      onPurchaseFail(lastItemId, "Google play is not responding, please try again later. " + result.getDebugMessage());
      lastItemId = null;
      return;
    } else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
      onPurchaseFail(lastItemId, "Unable to purchase '" + lastItemId + "', item not available, please try again later. " + result.getDebugMessage());
      lastItemId = null;
      return;
    }

    // With no list, the owned purchases are queried, and lastItemId is cleared only inside that
    // callback, so it stays set until the query returns.
    if (purchases == null) {
      // Item already owned.
      purchaseHandler.queryAllPurchasesAsync((result1, purchasesList) -> { // PurchasesResponseListener OnQueryPurchasesResponse.
        if (result1.getResponseCode() != BillingClient.BillingResponseCode.OK ||
            !_checkPurchases(result, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, purchasesList)) {
          onPurchaseFail(lastItemId, "Purchase system has not responded properly! Item ID could not be found: " + lastItemId);
          Log.e(LOG_TAG, "Received onPurchasesUpdated(), but purchase with ID '" + lastItemId + "' is not among the IDs.");
        }
        lastItemId = null;
      });
      return;
    }

    // Otherwise the delivered list is searched for lastItemId, and lastItemId is cleared whatever
    // the result.
    if (!_checkPurchases(result, responseCode, purchases)) {
      onPurchaseFail(lastItemId, "Purchase system has not responded properly! Item ID could not be found: " + lastItemId);
      Log.e(LOG_TAG, "Received onPurchasesUpdated(), but purchase with ID '" + lastItemId + "' is not among the IDs.");
    }

    lastItemId = null;
  }

  /**
   * Loads the key once from the manifest metadata; a missing app info or metadata bundle throws a
   * RuntimeException, which propagates out of validation.
   */
  public static String getRsaKey() {
    if (rsaKey == "") {
      final ApplicationInfo appInfo = getAppInfo();
      if (appInfo == null || appInfo.metaData == null) {
        Log.e(LOG_TAG, "RSA_KEY not found in app manifest!");
        throw new RuntimeException("RSA_KEY not found in app manifest!");
      }
      rsaKey = appInfo.metaData.getString("RSA_KEY");
    }
    return rsaKey;
  }

  public static ApplicationInfo getAppInfo() {
    Context context = com.april.NativeInterface.aprilActivity.getApplicationContext();
    ApplicationInfo appInfo;
    try {
      // API level 33 and later use the ApplicationInfoFlags overload, earlier levels the int-flag
      // overload; both request the metadata bundle.
      appInfo = Build.VERSION.SDK_INT >= 33 ?
          context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA)) :
          context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      // A null result makes getRsaKey throw.
      appInfo = null;
    }
    return appInfo;
  }
}
