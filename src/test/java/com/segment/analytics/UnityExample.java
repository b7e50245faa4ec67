package com.segment.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: plays the part of the game's C# layer, which Unity runs on the device and which can't
 * run here, with Robolectric as the device. It calls UnityWrapper in a game's order and prints each
 * status line that comes back; it asserts nothing. Run it with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
  @Test
  public void playTheGamesCalls() {
    Application application = RuntimeEnvironment.getApplication();
    // The device grants INTERNET, which Segment's library manifest asks for in the game's build.
    shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
    System.out.println(UnityWrapper.SetContext(application));
    System.out.println(UnityWrapper.Initialize("example-write-key"));
    System.out.println(UnityWrapper.Identify("player-42", "Ann"));
    System.out.println(UnityWrapper.Screen("main_menu", 4.5));
    System.out.println(UnityWrapper.Screen("level_1", 63.0, "tutorial"));
    System.out.println(UnityWrapper.Track("purchase", "{\"coins\":120,\"product\":{\"sku\":\"sword\",\"price\":1.99}}"));
    System.out.println(UnityWrapper.Track("level_complete"));
  }
}
