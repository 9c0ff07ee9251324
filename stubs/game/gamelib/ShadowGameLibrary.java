// Stand-in for the game's native library, libmbattles_gplay, which Robolectric can't load: a shadow
// of com.obnetia.NativeInterface's native methods. Each callback appends one line, its name and its
// arguments separated by spaces, to calls, and prints it.
package gamelib;

import com.obnetia.NativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(NativeInterface.class)
public class ShadowGameLibrary {
  public static final List<String> calls = new ArrayList<>();

  private static void record(Object... parts) {
    final StringBuilder line = new StringBuilder();
    for (Object part : parts) {
      line.append(line.length() == 0 ? "" : " ").append(part);
    }
    calls.add(line.toString());
    System.out.println(line);
  }

  @Implementation
  protected static void onItemReceiveItem(String itemId, String name, String description, String price, long priceMicros, String priceCurrencyCode) {
    record("onItemReceiveItem", itemId, name, description, price, priceMicros, priceCurrencyCode);
  }

  @Implementation
  protected static void onItemReceiveFinish() {
    record("onItemReceiveFinish");
  }

  @Implementation
  protected static void onItemReceiveFail(String errorMessage) {
    record("onItemReceiveFail", errorMessage);
  }

  @Implementation
  protected static void onItemReceiveCancel() {
    record("onItemReceiveCancel");
  }

  @Implementation
  protected static void onPurchaseSuccess(String itemId, long purchaseTimeSeconds, boolean alreadyOwned) {
    record("onPurchaseSuccess", itemId, purchaseTimeSeconds, alreadyOwned);
  }

  @Implementation
  protected static void onPurchaseFail(String itemId, String errorMessage) {
    record("onPurchaseFail", itemId, errorMessage);
  }

  @Implementation
  protected static void onPurchaseCancel(String itemId) {
    record("onPurchaseCancel", itemId);
  }

  @Implementation
  protected static void onRestoreItem(String itemId, long purchaseTimeSeconds) {
    record("onRestoreItem", itemId, purchaseTimeSeconds);
  }

  @Implementation
  protected static void onRestoreSuccess() {
    record("onRestoreSuccess");
  }

  @Implementation
  protected static void onRestoreFail(String errorMessage) {
    record("onRestoreFail", errorMessage);
  }

  @Implementation
  protected static void onRestoreCancel() {
    record("onRestoreCancel");
  }

  /** The game adds no check of its own: null leaves the decision to the RSA check. */
  @Implementation
  protected static String customValidationCallback(String rsaKey, String signature, String signedData, boolean isRestored, String orderId, String purchaseToken, String itemId) {
    record("customValidationCallback", rsaKey, signature, signedData, isRestored, orderId, purchaseToken, itemId);
    return null;
  }
}
