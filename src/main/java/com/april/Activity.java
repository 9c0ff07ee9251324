/*
 * Base activity that publishes itself and its apk path in com.april.NativeInterface's static
 * fields and runs the hooks registered through IActivityEvents: create hooks after the platform's
 * create, destroy hooks before the platform's destroy, each in the order they were registered.
 */
package com.april;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/** The game's base activity: runs the hooks registered on its create and destroy. */
public class Activity extends android.app.Activity implements IActivityEvents {
  private final List<Function<Bundle, Object>> createHooks = new ArrayList<>();
  private final List<Supplier<Object>> destroyHooks = new ArrayList<>();

  /**
   * This runs when the activity is instantiated, before onCreate, and a later instance overwrites
   * both fields.
   */
  public Activity() {
    NativeInterface.aprilActivity = this;
    NativeInterface.activity = this;
  }

  @Override
  public void registerOnCreate(Function<Bundle, Object> hook) {
    createHooks.add(hook);
  }

  @Override
  public void registerOnDestroy(Supplier<Object> hook) {
    destroyHooks.add(hook);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This is set before the hooks run, so a create hook can already read apkPath.
    NativeInterface.apkPath = getPackageResourcePath();
    for (Function<Bundle, Object> hook : createHooks) {
      hook.apply(savedInstanceState);
    }
  }

  @Override
  protected void onDestroy() {
    for (Supplier<Object> hook : destroyHooks) {
      hook.get();
    }
    super.onDestroy();
  }

  public void forceArchivePath(String path) {
    NativeInterface.archivePath = path;
  }
}
