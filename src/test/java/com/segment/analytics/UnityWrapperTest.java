/*
 * Drives UnityWrapper under Robolectric and checks both the status string each call returns and
 * the payloads that reach Segment's disk queue. The @Before hook does its setup only once per JVM:
 * it records two calls made before Initialize, initializes under KEY, then pumps the main looper
 * until the Segment.io integration reports ready. Tests then call next(), which rereads the whole
 * queue file and returns the first payload not yet consumed, so the shared counter seen ties every
 * payload-reading test to queue order.
 */
package com.segment.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs through UnityWrapper, with Robolectric as the device. Analytics keeps one singleton for the
 * JVM: the first test initializes it, and each test reads the payloads queued on disk after its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityWrapperTest {
  /**
   * Serves as the write key and also as the name of the queue file that next() opens.
   */
  private static final String KEY = "test-write-key";
  /**
   * Static so the values outlive the per-test instances that JUnit creates; initialized stays null
   * until setup has run.
   */
  private static String[] beforeInitialize;
  private static String initialized;
  /**
   * Count of queued payloads already handed out by next(), shared by all tests.
   */
  private static int seen;

  @Before
  public void initializeOnce() throws Exception {
    if (initialized == null) {
      shadowOf(getApplication()).grantPermissions(Manifest.permission.INTERNET);
      UnityWrapper.SetContext(getApplication());
      // Made before Initialize so that callsBeforeInitializeComeBackAsErrors can check their error
      // strings.
      beforeInitialize = new String[] {UnityWrapper.Identify("u1", "Ann"), UnityWrapper.Track("start")};
      initialized = UnityWrapper.Initialize(KEY);
      // The library readies its integrations on the main looper, which Robolectric empties after each test.
      boolean[] ready = {false};
      Analytics.with(null).onIntegrationReady("Segment.io", instance -> ready[0] = true);
      // Polls up to 500 times, 20 ms apart (about ten seconds); if the integration never becomes
      // ready, setup carries on without failing.
      for (int tries = 0; !ready[0] && tries < 500; tries++, Thread.sleep(20)) {
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
  }

  /** The next payload in Segment's disk queue, once the library's threads have put it there. */
  private static JSONObject next() throws Exception {
    File dir = Analytics.with(null).getApplication().getDir("segment-disk-queue", 0);
    // The library writes from its own threads, so each try idles the main looper and reopens the
    // file to see new writes.
    for (int tries = 0; tries < 500; tries++, Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      List<String> payloads = new ArrayList<>();
      QueueFile queue = new QueueFile(new File(dir, KEY));
      queue.forEach((in, length) -> {
        byte[] data = new byte[length];
        new DataInputStream(in).readFully(data);
        return payloads.add(new String(data, "UTF-8"));
      });
      // Closed on every try before the next one reopens it.
      queue.close();
      // Returns only the payload at index seen. For example, with seen at 2 and three payloads on
      // disk, it returns index 2 and seen becomes 3.
      if (payloads.size() > seen) {
        return new JSONObject(payloads.get(seen++));
      }
    }
    // Reached after about ten seconds with no unread payload.
    throw new AssertionError("nothing queued");
  }

  @Test
  public void setContextReturnsTheProcessName() {
    // The expected string ends in the process name Robolectric gives the default application.
    assertEquals("segment :: set context complete :: context: org.robolectric.default",
        UnityWrapper.SetContext(getApplication()));
  }

  @Test
  public void initializeMakesTheSingletonUnderTheKey() {
    assertEquals("segment :: initialize complete :: tag: " + KEY, initialized);
    assertEquals(KEY, Analytics.with(null).tag);
  }

  @Test
  public void callsBeforeInitializeComeBackAsErrors() {
    assertEquals("IDENTIFY ERROR. id: u1, Ann(writeKey must not be null or empty.)", beforeInitialize[0]);
    assertEquals("TRACK ERROR. category: start, properties: {}", beforeInitialize[1]);
  }

  @Test
  public void identifySendsTheNameAsATrait() throws Exception {
    assertEquals("segment :: identify complete :: id: u7, name: Ann", UnityWrapper.Identify("u7", "Ann"));
    JSONObject payload = next();
    assertEquals("u7 Ann", payload.get("userId") + " " + payload.getJSONObject("traits").get("name"));
  }

  @Test
  public void screenIsScreenViewedWithoutModeAndTheModeWithIt() throws Exception {
    assertEquals("segment :: screen view complete :: category: screen_viewed, screenName: menu, showTime: 2.5",
        UnityWrapper.Screen("menu", 2.5));
    // Queues a second payload, which the second next() call below reads after the menu screen.
    UnityWrapper.Screen("map", 10, "tutorial");
    JSONObject payload = next();
    // The showTime of 2.5 arrives as the string "2.5" under time_on_screen.
    assertEquals("screen_viewed menu {\"time_on_screen\":\"2.5\"}",
        payload.get("category") + " " + payload.get("name") + " " + payload.get("properties"));
    assertEquals("tutorial", next().get("category"));
  }

  @Test
  public void trackJsonSendsFieldsAndTheProductAsTextInProducts() throws Exception {
    // The product object comes back as a one-element products list, and its price is stored as
    // text in the payload.
    assertEquals("segment :: track complete :: category: buy, properties: {level=3, products=[{price=2.5}]}",
        UnityWrapper.Track("buy", "{\"level\":3,\"product\":{\"price\":2.5}}"));
    JSONObject payload = next();
    assertEquals("buy {\"level\":3,\"products\":[{\"price\":\"2.5\"}]}",
        payload.get("event") + " " + payload.get("properties"));
  }

  @Test
  public void trackMalformedJsonSendsNothingAndEmptyJsonNoProperties() throws Exception {
    // Malformed JSON queues nothing, so the next() call below returns the "empty" track.
    assertEquals("JSON decoding error. category: bad, json: {\"a\":", UnityWrapper.Track("bad", "{\"a\":"));
    UnityWrapper.Track("empty", "{}");
    JSONObject payload = next();
    assertEquals("empty {}", payload.get("event") + " " + payload.get("properties"));
  }

  @Test
  public void trackEventNameAloneSendsAPlainTrack() throws Exception {
    assertEquals("segment :: track complete :: category: level_start, properties: {}",
        UnityWrapper.Track("level_start"));
    JSONObject payload = next();
    assertEquals("track level_start", payload.get("type") + " " + payload.get("event"));
  }

  @Test
  public void everyManifestNamesTheOnePermission() {
    // Each listed Manifest class must carry the same C2D_MESSAGE permission string.
    for (String permission : new String[] {com.dralatec.DralatecApp.Manifest.permission.C2D_MESSAGE,
        com.segment.analytics.core.Manifest.permission.C2D_MESSAGE, io.branch.unity.Manifest.permission.C2D_MESSAGE,
        me.leolin.shortcutbadger.Manifest.permission.C2D_MESSAGE,
        tv.zenbelio.ZenbeLioUniverse.Manifest.permission.C2D_MESSAGE}) {
      assertEquals("app.bundle.identifier.permission.C2D_MESSAGE", permission);
    }
  }
}
