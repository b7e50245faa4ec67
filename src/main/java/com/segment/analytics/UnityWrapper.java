package com.segment.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity wrapper for the Segment.io Analytics library
 * Utilizes the segment.io singleton instance and offers a wrapper
 * for all access methods
 */
public class UnityWrapper {
  // LogCat log category
  private static final String TAG = "Segment_Unity_Integration";

  /**
   * Holds the context from SetContext; it stays null until SetContext runs, and every later call
   * reads it.
   */
  private static Context context;

  private static Context getAppContext() {
    return context;
  }

  /**
   * Required Initialization method.
   * Sets internal context variable for later use (each call needs a context).
   * This must be invoked prior to Initialize method.
   */
  public static String SetContext(Context cxt) {
    context = cxt;
    // A null cxt throws here. The returned text is only a status message for the caller to log.
    return "segment :: set context complete :: context: " + context.getApplicationInfo().processName;
  }

  /**
   * Required Initialization method.
   * Builds an instance of Segment.io with valid key passed in from C# layer.
   * This must be invoked prior to any segment call in C# layer.
   */
  public static String Initialize(String key) {
    // Uses the stored context, so SetContext must come first. Failures here are not caught and
    // reach the caller.
    Analytics analytics = new Analytics.Builder(getAppContext(), key).build();
    Analytics.setSingletonInstance(analytics);
    return "segment :: initialize complete :: tag: " + analytics.tag;
  }

  /**
   * Invokes Segment.io identify call
   * @param userId unique user id to track
   * @param userName the user name
   */
  public static String Identify(String userId, String userName)
  {
    String result;
    try {
      // Errors are caught and come back as a message string, so the C# side never sees an
      // exception.
      Analytics.with(getAppContext()).identify(userId, new Traits().putName(userName), null);
      result = "segment :: identify complete :: id: " + userId + ", name: " + userName;
    } catch (Exception e) {
      result = "IDENTIFY ERROR. id: " + userId + ", " + userName + "(" + e.getMessage() + ")";
      Log.w("SEGMENT", result);
    }
    return result;
  }

  /**
   * Simple screen invocation
   * @param screenName the screen name to show
   * @param showTime the time spent on screen
   */
  public static String Screen(String screenName, double showTime) {
    return Screen(screenName, showTime, "");
  }

  /**
   * Screen invocation with alternate "mode" support
   * @param screenName the screen name to show
   * @param showTime the time spent on screen
   * @param mode the mode string
   */
  public static String Screen(String screenName, double showTime, String mode) {
    String result;
    String category;
    try {
      // A null mode throws here and ends in the catch. Any non-empty mode is the category.
      if (mode.equals("")) {
        category = "screen_viewed";
      } else {
        category = mode;
      }
      // The time is sent as text, for example 2.5 becomes "2.5".
      Analytics.with(getAppContext()).screen(category, screenName, new Properties().putValue("time_on_screen", Double.toString(showTime)));
      result = "segment :: screen view complete :: category: " + category + ", screenName: " + screenName + ", showTime: " + Double.toString(showTime);
    } catch (Exception e) {
      result = "SCREEN ERROR. screenName: " + screenName + ", showTime: " + Double.toString(showTime);
      Log.w("SEGMENT", result);
    }
    return result;
  }


  /**
   * Track wrapper method.
   * Expect Json string to supply additional values, which we marshal into a Properties collection
   * @param eventName the event name
   * @param jsonDataHash the serialized json properties collection
   */
  public static String Track(String eventName, String jsonDataHash) {
    Properties props = new Properties();
    String result;
    try {
      // Malformed JSON returns an error string and sends no track call.
      JSONObject jObject = new JSONObject(jsonDataHash);
      // names() is null for an empty object
      for (int i = 0; jObject.names() != null && i < jObject.names().length(); i++) {
        String field = jObject.names().getString(i);
        // The "product" key itself is not copied. Its object becomes a one-element list under
        // "products", with every value made a string. For example, {"price":3} gives
        // [{"price":"3"}].
        if (!field.equals("product")) {
          props.putValue(field, jObject.get(field));
        } else {
          // special handling of product
          JSONObject productHash = new JSONObject(jObject.getString(field));
          Map<String, String> hm = new HashMap<>();
          for(int jj=0; productHash.names() != null && jj<productHash.names().length(); jj++) {
            String field2 = productHash.names().getString(jj);
            String val = productHash.getString(field2);
            hm.put(field2, val);
          }
          props.putValue("products", Arrays.asList(hm));
        }
      }
    } catch (JSONException e) {
      result = "JSON decoding error. category: " + eventName + ", json: " + jsonDataHash;
      Log.w("SEGMENT", result);
      return result;
    }
    // Failures from the track call are caught and logged in the overload below.
    return Track(eventName, props);
  }

  /**
   * Simple wrapper for eventName only invocations
   * @param eventName the event name
   */
  public static String Track(String eventName) {
    return Track(eventName, new Properties());
  }

  /**
   * Main invocation method for Segment.io track method.
   * @param eventName The event name to publish. Important: This should be as consistent as possible
   *                  between similar events.
   * @param props the Properties map to add. Eg. "numAttacks":2
   */
  public static String Track(String eventName, Properties props) {
    String result;
    try {
      // Any exception is turned into an error string, never rethrown.
      Analytics.with(getAppContext()).track(eventName, props);
      result = "segment :: track complete :: category: " + eventName + ", properties: " + props.toString();
    } catch (Exception e) {
      result = "TRACK ERROR. category: " + eventName + ", properties: " + props.toString();
      Log.w("SEGMENT", result);
    }
    return result;
  }
}
