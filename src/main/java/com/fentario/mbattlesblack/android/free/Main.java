/*
 * Activity that loads the mbattles_gplay native library when the class loads, sets up the store
 * bridge in its constructor, and passes the APK path to forceArchivePath on creation.
 */
package com.fentario.mbattlesblack.android.free;

import android.os.Bundle;

import com.april.Activity;
import com.obnetia.NativeInterface;

public class Main extends Activity {
  static {
    System.loadLibrary("mbattles_gplay");
  }

  public static final String GAME_NAME = "mbattles_gplay";

  public Main() {
    // Initialize NativeInterface to handle cstore events.
    NativeInterface.init();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

	forceArchivePath(com.april.NativeInterface.apkPath);
  }
}
