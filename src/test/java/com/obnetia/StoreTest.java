package com.obnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.fentario.mbattlesblack.android.free.Main;

import gamelib.ShadowGameLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** The store jobs, as the game's native code calls them once Main is created. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
  /**
   * Only createMain sets this, so it stays null in a test that never creates Main, and destroyMain
   * then skips it.
   */
  private ActivityController<Main> main;

  @Before
  public void emptyStore() {
    ShadowGameLibrary.calls.clear();
    BillingClient.products.clear();
    BillingClient.purchases.clear();
    // This is cleared so that a handler left by an earlier test can't answer; creating Main sets a
    // new one.
    NativeInterface.purchaseHandler = null;
    NativeInterface.lastItemId = null;
    NativeInterface.rsaKey = "";
    sell("coins", "Coins", "A bag of coins", "$0.99", 990000);
    sell("gems", "Gems", "A box of gems", "$1.99", 1990000);
  }

  @After
  public void destroyMain() {
    if (main != null) {
      main.destroy();
    }
  }

  private static void sell(String id, String title, String description, String price, long micros) {
    BillingClient.products.add(new ProductDetails(id, BillingClient.ProductType.INAPP, title, description,
        new ProductDetails.OneTimePurchaseOfferDetails(price, micros, "USD")));
  }

  /**
   * Adds an owned purchase with a fixed order, token and signature. The stub reads a JSON
   * purchaseState of 0 as PURCHASED and 2 as PENDING.
   */
  private static void own(String id, int purchaseState) throws Exception {
    BillingClient.purchases.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + id
        + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + purchaseState + ",\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl"));
  }

  private void createMain() {
    main = Robolectric.buildActivity(Main.class).create().resume();
  }

  private static List<String> calls() {
    // Tasks posted to the main looper run first. The stub delivers a billing flow's outcome that
    // way, so without idling, purchase results would be missing from the list.
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowGameLibrary.calls;
  }

  @Test
  public void itemsReportEachSoldItemThenFinish() {
    createMain();
    // "unknown" is not stocked, so it gets no line. Each description's spaces show up as separate
    // words because the shadow joins every argument with a space.
    assertTrue(NativeInterface.requestItems(new String[] {"coins", "gems", "unknown"}));
    assertEquals(Arrays.asList(
        "onItemReceiveItem coins Coins A bag of coins $0.99 990000 USD",
        "onItemReceiveItem gems Gems A box of gems $1.99 1990000 USD",
        "onItemReceiveFinish"), calls());
  }

  @Test
  public void itemsNeedMainAndFinishAtOnceWhenNoneAreAsked() {
    // With no Main created yet, the request returns false.
    assertFalse(NativeInterface.requestItems(new String[] {"coins"}));
    createMain();
    // An empty list still gets onItemReceiveFinish, and nothing else.
    assertTrue(NativeInterface.requestItems(new String[0]));
    assertEquals(Arrays.asList("onItemReceiveFinish"), calls());
  }

  @Test
  public void purchaseOfASoldItemIsCancelledByTheStore() {
    createMain();
    // The stub takes no payment: with nothing owned it posts USER_CANCELED, which reaches the game
    // as onPurchaseCancel once calls() idles the looper.
    assertTrue(NativeInterface.requestPurchase("coins", false));
    assertEquals(Arrays.asList("onPurchaseCancel coins"), calls());
  }

  @Test
  public void purchaseFailsForAnUnknownItemAndAnOwnedOneThatDoesNotValidate() throws Exception {
    createMain();
    NativeInterface.requestPurchase("unknown", false);
    assertEquals(Arrays.asList("onPurchaseFail unknown Item ID could not be found in store: unknown"), calls());

    // This drops the first request's line so that the second request's lines are checked on their
    // own.
    ShadowGameLibrary.calls.clear();
    own("gems", 0);
    // Owned gems make the stub's flow answer ITEM_ALREADY_OWNED. The expected lines show the
    // purchase going through customValidationCallback and then failing validation.
    NativeInterface.requestPurchase("gems", false);
    final List<String> calls = calls();
    assertEquals(2, calls.size());
    // Only the prefix is checked; the rest of the line holds the key, the signature, the JSON and
    // the other arguments.
    assertTrue(calls.get(0), calls.get(0).startsWith("customValidationCallback "));
    assertEquals("onPurchaseFail gems Could not complete purchase! Validation failed for: gems", calls.get(1));
  }

  @Test
  public void purchaseStillPendingIsNotValidated() throws Exception {
    createMain();
    own("gems", 2);
    // A pending purchase gets no customValidationCallback line: it fails before any validation.
    NativeInterface.requestPurchase("gems", false);
    assertEquals(Arrays.asList("onPurchaseFail gems Item purchase is still pending! ID: gems"), calls());
  }

  @Test
  public void purchaseUpdatesFromPlayCloseTheOpenRequest() {
    createMain();
    for (int code : new int[] {BillingClient.BillingResponseCode.ERROR,
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE}) {
      // Each update needs an open request, so lastItemId is set again before every one. The three
      // codes give three different messages, and ERROR shows as response code 6.
      NativeInterface.lastItemId = "coins";
      NativeInterface.purchaseHandler.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), null);
    }
    // No request is open now, so this one is ignored.
    NativeInterface.purchaseHandler.onPurchasesUpdated(
        BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
    assertEquals(Arrays.asList(
        "onPurchaseFail coins Purchase system has not responded properly! Make sure your Internet connection is working. Response code: 6; ",
        "onPurchaseFail coins Google play is not responding, please try again later. ",
        "onPurchaseFail coins Unable to purchase 'coins', item not available, please try again later. "), calls());
  }

  @Test
  public void restoreWithNothingOwnedSucceeds() {
    createMain();
    // With nothing owned there is nothing to validate, so restore succeeds without any
    // onRestoreItem line.
    assertTrue(NativeInterface.requestRestore());
    assertEquals(Arrays.asList("onRestoreSuccess"), calls());
  }

  @Test
  public void restoreFailsWholeWhenAnOwnedPurchaseDoesNotValidate() throws Exception {
    createMain();
    own("coins", 0);
    NativeInterface.requestRestore();
    final List<String> calls = calls();
    // There are exactly two lines: one failed validation fails the whole restore, and coins gets
    // no onRestoreItem.
    assertEquals(2, calls.size());
    assertTrue(calls.get(0), calls.get(0).startsWith("customValidationCallback "));
    assertEquals("onRestoreFail Could not restore purchases! Validation failed for: coins", calls.get(1));
  }

  @Test
  public void securityRefusesAKeyThatDoesNotDecode() {
    // Security catches a failure to decode or parse the key and returns false instead of throwing.
    assertFalse(Security.verifyPurchase("not a key", "{}", "c2lnbmF0dXJl"));
  }
}
