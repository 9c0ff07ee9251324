/*
 * Robolectric test that creates and resumes Main and checks that a connected store handler exists
 * and that the april archive path equals the app's package resource path. It then runs pause, stop
 * and destroy and checks that the handler is cleared to null.
 */
package com.fentario.mbattlesblack.android.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnetia.NativeInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: Main through create, resume and destroy. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
  @Test
  public void createConnectsTheStoreAndDestroyDropsIt() {
    final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create().resume();
    final Main main = controller.get();

    assertNotNull(NativeInterface.purchaseHandler);
    assertTrue(NativeInterface.purchaseHandler.connected);
    // This is fully qualified because the imported NativeInterface is com.obnetia's, while
    // archivePath lives in com.april's.
    assertEquals(main.getPackageResourcePath(), com.april.NativeInterface.archivePath);
    System.out.println("Main created; archive: " + com.april.NativeInterface.archivePath);

    controller.pause().stop().destroy();
    assertNull(NativeInterface.purchaseHandler);
    System.out.println("Main destroyed; store handler gone");
  }
}
