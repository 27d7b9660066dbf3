/*
 * Keeps one trip's tracking state in a private SharedPreferences file. begin and end switch it on
 * and off, the service updates health fields (fixes, sends, errors, pause reason), and status
 * turns it all into a JSObject for listeners and callers. Writes use apply, so readers in the same
 * process see new values at once while the disk write happens later. Every write except fixAt and
 * error pushes a fresh status to all registered listeners.
 */
package in.renrolix.app.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The single source of truth for "is this driver sharing, for which trip".
 *
 * Everything lives in app-private SharedPreferences so the foreground service can read it and a
 * restarted process (START_STICKY) can recover the trip from here.
 */
final class TrackingState {

  private static final String PREFS = "bilty_tracking";

  /**
   * notifyListeners iterates over a snapshot of this copy-on-write list, so listeners can be added
   * or removed from other threads during a notification.
   */
  static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

  interface Listener {
    void onChanged(JSObject status);
  }

  private TrackingState() {
  }

  /**
   * Uses the application context so that every caller, service or activity, shares the same
   * preferences file.
   */
  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Start tracking a trip. Resets health fields. */
  static void begin(
      Context context,
      String token,
      String apiBase,
      String company,
      String route,
      String lrNumber,
      String appVersion) {
    prefs(context).edit()
        .putBoolean("active", true)
        .putString("token", token)
        .putString("apiBase", apiBase)
        .putString("company", company)
        .putString("route", route)
        .putString("lr", lrNumber)
        .putString("appVersion", appVersion)
        .putLong("startedAt", System.currentTimeMillis())
        .remove("lastFixAt")
        .remove("lastSentAt")
        .remove("lastError")
        .remove("stopReason")
        .remove("stoppedAt")
        .remove("paused")
        .apply();
    notifyListeners(context);
  }

  /**
   * Leaves the token, apiBase and trip details in place, so a final flush and stopped report can
   * still send after active turns false.
   */
  static void end(Context context, String reason) {
    prefs(context).edit()
        .putBoolean("active", false)
        .putString("stopReason", reason)
        .putLong("stoppedAt", System.currentTimeMillis())
        .remove("paused")
        .apply();
    notifyListeners(context);
  }

  static boolean active(Context context) {
    return prefs(context).getBoolean("active", false);
  }

  static String token(Context context) {
    return prefs(context).getString("token", null);
  }

  static String apiBase(Context context) {
    return prefs(context).getString("apiBase", null);
  }

  /**
   * Company and route default to empty strings, never null, for use in the notification text.
   */
  static String company(Context context) {
    return prefs(context).getString("company", "");
  }

  static String route(Context context) {
    return prefs(context).getString("route", "");
  }

  static String appVersion(Context context) {
    return prefs(context).getString("appVersion", null);
  }

  static String paused(Context context) {
    return prefs(context).getString("paused", null);
  }

  /**
   * A null reason removes the key, so paused then reads as null, meaning sharing.
   */
  static void setPaused(Context context, String reason) {
    SharedPreferences.Editor editor = prefs(context).edit();
    if (reason == null) {
      editor.remove("paused");
    } else {
      editor.putString("paused", reason);
    }
    editor.apply();
    notifyListeners(context);
  }

  static void fixAt(Context context, long ms) {
    prefs(context).edit().putLong("lastFixAt", ms).apply();
  }

  /**
   * A successful send also clears lastError.
   */
  static void sentAt(Context context, long ms) {
    prefs(context).edit().putLong("lastSentAt", ms).remove("lastError").apply();
    notifyListeners(context);
  }

  /**
   * Like fixAt, this does not notify listeners; they see the new value with the next write that
   * does.
   */
  static void error(Context context, String code) {
    prefs(context).edit().putString("lastError", code).apply();
  }

  /** The status object handed to listeners and callers. */
  static JSObject status(Context context, int queued) {
    SharedPreferences p = prefs(context);
    JSObject out = new JSObject();
    out.put("running", p.getBoolean("active", false));
    out.put("company", p.getString("company", null));
    out.put("route", p.getString("route", null));
    out.put("lr", p.getString("lr", null));
    out.put("tokenHint", hint(p.getString("token", null))); // last 6 only — never the full token
    putTime(out, "startedAt", p.getLong("startedAt", 0));
    putTime(out, "lastFixAt", p.getLong("lastFixAt", 0));
    putTime(out, "lastSentAt", p.getLong("lastSentAt", 0));
    putTime(out, "stoppedAt", p.getLong("stoppedAt", 0));
    out.put("paused", p.getString("paused", null));
    out.put("stopReason", p.getString("stopReason", null));
    out.put("lastError", p.getString("lastError", null));
    out.put("queued", queued);
    return out;
  }

  /**
   * For example, a token xyz123abcdef gives abcdef; a null token, or one shorter than six
   * characters, gives null.
   */
  static String hint(String token) {
    if (token == null || token.length() < 6) return null;
    return token.substring(token.length() - 6);
  }

  private static void putTime(JSObject out, String key, long ms) {
    if (ms > 0) {
      out.put(key, ms);
    } else {
      // Explicit null rather than absence.
      out.put(key, JSObject.NULL);
    }
  }

  /**
   * Builds one status snapshot for all listeners, with queued set to -1 because no queue count is
   * passed here. When nobody is listening it does not read preferences at all.
   */
  static void notifyListeners(Context context) {
    if (listeners.isEmpty()) return;
    JSObject status = status(context, -1);
    for (Listener listener : listeners) {
      try {
        listener.onChanged(status);
      } catch (Exception ignored) {
        // A bad listener must never break the tracker.
      }
    }
  }
}
