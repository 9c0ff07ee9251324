package com.obnetia;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks that a purchase's data was signed by Play with the app's RSA key. */
public class Security {
  /**
   * @param base64PublicKey The app's key: the base64 of an X.509 RSA public key.
   * @param signedData The purchase's original JSON.
   * @param signature The base64 SHA1withRSA signature of signedData.
   * @return true only when the signature verifies.
   */
  public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
    if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
      Log.e(NativeInterface.LOG_TAG, "Purchase verification failed: missing key, data or signature.");
      return false;
    }
    try {
      final PublicKey key = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
      final Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(key);
      verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
      if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
        return true;
      }
      Log.e(NativeInterface.LOG_TAG, "Purchase signature does not verify.");
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      Log.e(NativeInterface.LOG_TAG, "Purchase key or signature is invalid: " + e);
    }
    return false;
  }
}
