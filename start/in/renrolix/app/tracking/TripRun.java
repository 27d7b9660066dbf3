package in.renrolix.app.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;

import dalvik.system.CloseGuard;
import com.getcapacitor.PluginCall;

import in.renrolix.app.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import tripapi.TripApi;

/**
 * The start: runs the real MainActivity with Robolectric as the phone, the trip API stand-in on
 * this machine, and the web page's calls on the Tracking plugin, and prints what comes back. It is
 * started by the Maven profile "start" (see README) and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TripRun {

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<Integer, String> shown = new HashMap<>();
  private ServiceController<TrackingService> service;

  @Test
  public void run() throws Exception {
    // As on a release phone, leaked-resource reports are off.
    CloseGuard.setEnabled(false);
    String token = System.getProperty("trip.token", "trip-7Hq2Lx9PwA");
    try (TripApi api = new TripApi(System.getProperty("javax.net.ssl.trustStore"),
        System.getProperty("javax.net.ssl.trustStorePassword"))) {
      api.open(token);
      String end = System.getProperty("trip.end", "");
      if (!end.isEmpty()) api.endAfter(token, Integer.getInteger("trip.endAfter", 1), end);

      // The driver has granted location; the page opens and listens to the plugin.
      shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      MainActivity page = Robolectric.setupActivity(MainActivity.class);
      page.addListener("Tracking", "status", status -> System.out.println("page  <- status event " + status));

      PluginCall start = page.call("Tracking", "start", new JSObject()
          .put("token", token)
          .put("apiBase", "https://api.renrolix.in:" + api.port())
          .put("company", System.getProperty("trip.company", "Acme Roadways"))
          .put("route", System.getProperty("trip.route", "Pune - Nashik"))
          .put("lr", System.getProperty("trip.lr", "LR-2231")));
      print("Tracking.start", start);
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent != null) {
        service = Robolectric.buildService(TrackingService.class, intent).create();
        service.startCommand(0, 1);
        settle();
        feed(System.getProperty("trip.fixes", "stubs/fixes-pune-nashik.csv"));
      }

      print("Tracking.status", page.call("Tracking", "status", new JSObject()));
      if (service != null) {
        print("Tracking.stop", page.call("Tracking", "stop", new JSObject()));
        Intent stop = shadowOf(app).getNextStartedService();
        if (stop != null) {
          service.withIntent(stop).startCommand(0, 2);
          settle();
        }
      }
      System.out.println("trip API holds for " + token + ": " + api.describe(token));
    }
  }

  /** Delivers each fix of the file (lat, lng, accuracy m, speed m/s, seconds from the first) in time. */
  private void feed(String file) throws Exception {
    long t0 = System.currentTimeMillis();
    long last = 0;
    for (String line : Files.readAllLines(Paths.get(file))) {
      if (service == null) return;
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] v = line.split(",");
      long seconds = Long.parseLong(v[4].trim());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - last));
      last = seconds;
      System.out.println("gps   -> fix at +" + seconds + " s: " + line.trim());
      Phone.fix(app, Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim()),
          Float.parseFloat(v[2].trim()), Float.parseFloat(v[3].trim()), t0, seconds);
      settle();
    }
  }

  /** Runs the service's threads, prints new notifications, and ends the service once it stopped itself. */
  private void settle() throws Exception {
    Phone.settle(service.get());
    ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    for (StatusBarNotification posted : notifications.getActiveNotifications()) {
      Notification n = posted.getNotification();
      String text = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
          + n.extras.getCharSequence(Notification.EXTRA_TEXT);
      if (!text.equals(shown.put(posted.getId(), text))) {
        System.out.println("notification " + posted.getId() + ": " + text);
      }
    }
    if (shadowOf(service.get()).isStoppedBySelf()) {
      service.destroy();
      service = null;
      System.out.println("service stopped itself");
    }
  }

  private static void print(String method, PluginCall call) {
    System.out.println("page  <- " + method + (call.getError() != null
        ? " rejected: " + call.getError() : " resolved: " + call.getResult()));
  }
}
