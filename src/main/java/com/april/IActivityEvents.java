package com.april;

import android.os.Bundle;

import java.util.function.Function;
import java.util.function.Supplier;

/** Lets other code hook into the activity's lifecycle. */
public interface IActivityEvents {
  /** The hook gets the create's saved state. */
  void registerOnCreate(Function<Bundle, Object> hook);

  void registerOnDestroy(Supplier<Object> hook);
}
