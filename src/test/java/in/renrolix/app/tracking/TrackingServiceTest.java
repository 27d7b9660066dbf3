/*
 * Runs TrackingService end to end under Robolectric against a local ApiServer. startTrip starts a
 * trip through the plugin and builds the service from its intent, Phone feeds GPS fixes and flips
 * the location switch, and settle drains the service's io thread and main looper after each step
 * so uploads finish before the asserts. The assertions read the requests ApiServer recorded,
 * TrackingState's status and the posted notifications. The queue database and the static
 * TrackingState.listeners outlive a single step, so tearDown closes the queue and clears the
 * listeners.
 */
package in.renrolix.app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.getcapacitor.JSObject;

import in.renrolix.app.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

  private static final String TOKEN = "trip-4hq8zt2w1c";
  /**
   * Ten minutes (600,000 ms) before now, so each fix's wall time lies in the recent past; fix()
   * adds its seconds to this.
   */
  private static final long T0 = System.currentTimeMillis() - 600_000;

  private final Application app = RuntimeEnvironment.getApplication();
  private ApiServer api;
  private PointQueue queue;
  private ServiceController<TrackingService> controller;

  @Before
  public void setUp() throws Exception {
    api = new ApiServer();
    queue = new PointQueue(app);
  }

  @After
  public void tearDown() {
    if (controller != null) controller.destroy();
    api.close();
    queue.close();
    TrackingState.listeners.clear();
  }

  /**
   * The page starts a trip through the plugin, and Android builds the service from the intent it
   * sent. The trip's apiBase is then pointed at the local server, as the service reads it.
   */
  private MainActivity startTrip() throws Exception {
    MainActivity page = Robolectric.setupActivity(MainActivity.class);
    page.call("Tracking", "start", new JSObject().put("token", TOKEN)
        .put("apiBase", "https://api.renrolix.in").put("company", "Acme Roadways")
        .put("route", "Pune - Nashik").put("lr", "LR-2231"));
    Intent intent = shadowOf(app).getNextStartedService();
    // The intent carries only ACTION_START, so rewriting the stored trip after the plugin's call
    // changes where the service uploads without touching the intent.
    TrackingState.begin(app, TOKEN, api.base(), "Acme Roadways", "Pune - Nashik", "LR-2231", "1.0.0");
    controller = Robolectric.buildService(TrackingService.class, intent).create();
    // The service gets flags 0 and start id 1; settle then lets its opening state report reach the
    // server.
    controller.startCommand(0, 1);
    settle();
    return page;
  }

  private void grantLocation() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  private void settle() throws Exception {
    Phone.settle(controller.get());
  }

  private void fix(double lat, double lng, float accuracy, float speed, long seconds) throws Exception {
    Phone.fix(app, lat, lng, accuracy, speed, T0, seconds);
    settle();
  }

  private void switchLocation(boolean on) throws Exception {
    Phone.switchLocation(app, on);
    settle();
  }

  private JSObject status() {
    return TrackingState.status(app, queue.count());
  }

  private List<JSONObject> states() throws Exception {
    return api.bodies("/app/state");
  }

  private JSONObject lastState() throws Exception {
    List<JSONObject> states = states();
    return states.get(states.size() - 1);
  }

  private String notificationText(int id) {
    Notification notification =
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    // Returns null when nothing is posted under that id, so a test can tell a missing notification
    // from an empty text.
    return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  @Test
  public void acceptedFixesReachPingsAndStatusShowsLastSent() throws Exception {
    grantLocation();
    startTrip();

    fix(18.5204, 73.8567, 12f, 10f, 0);
    // The second fix has 150 m accuracy and fails the sampler's accuracy gate, so only the first
    // fix becomes a ping.
    fix(18.5300, 73.8600, 150f, 10f, 70);

    // The start's state report comes first, so the ping upload is the second request.
    assertEquals("/public/trip/" + TOKEN + "/app/pings", api.requests.get(1)[0]);
    List<JSONObject> pings = api.pings();
    assertEquals(1, pings.size());
    JSONObject ping = pings.get(0);
    assertEquals(18.5204, ping.getDouble("lat"), 1e-9);
    assertEquals(73.8567, ping.getDouble("lng"), 1e-9);
    assertEquals(12, ping.getInt("accuracyM"));
    // 10 m/s times 3.6 gives 36 km/h.
    assertEquals(36, ping.getInt("speedKmh"));
    // The fix was taken 0 s after T0, so recordedAt is T0 in the uploader's ISO format.
    assertEquals(Uploader.iso(T0), ping.getString("recordedAt"));
    assertNotNull(ping.getString("clientId"));
    assertEquals("1.0.0", api.bodies("/app/pings").get(0).getString("appVersion"));
    assertFalse(status().isNull("lastSentAt"));
    assertEquals(0, status().getInt("queued"));
  }

  @Test
  public void reportsSharingAtStartAndStoppedWithReasonOnDriverStop() throws Exception {
    grantLocation();
    MainActivity page = startTrip();
    fix(18.5204, 73.8567, 12f, 10f, 0);
    // The 500 answer leaves the second fix queued, so the stop has a point to flush.
    api.status = 500;
    fix(18.5300, 73.8600, 12f, 10f, 70);
    api.status = 200;

    page.call("Tracking", "stop", new JSObject().put("reason", "unloaded"));
    // The stop intent from the plugin goes to the same controller as start id 2.
    controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    settle();

    assertEquals("sharing", states().get(0).getString("state"));
    assertEquals("stopped", lastState().getString("state"));
    assertEquals("unloaded", lastState().getString("reason"));
    // The second-to-last request is the final ping flush carrying the point at 18.53, sent before
    // the closing stopped report.
    String[] finalFlush = api.requests.get(api.requests.size() - 2);
    assertTrue(finalFlush[0].endsWith("/app/pings") && finalFlush[1].contains("18.53"));
    assertEquals(0, status().getInt("queued"));
    assertFalse(TrackingState.active(app));
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
  }

  @Test
  public void serverStopAnswerEndsTrackingWithItsNotice() throws Exception {
    grantLocation();
    startTrip();
    // This is set after startTrip, so the start's state report got {} and it is the reply to the
    // ping upload that ends the trip.
    api.answer = "{\"stop\":\"delivered\"}";

    fix(18.5204, 73.8567, 12f, 10f, 0);

    assertFalse(TrackingState.active(app));
    assertEquals("delivered", status().getString("stopReason"));
    assertEquals(0, status().getInt("queued"));
    assertEquals("The trip is delivered.", notificationText(4102));
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
  }

  @Test
  public void goneTripOnStateReportEndsTrackingAsClosed() throws Exception {
    grantLocation();
    // The 404 is set before startTrip, so the start's own state report finds the trip gone, and
    // the uploader maps that to the reason closed.
    api.status = 404;

    startTrip();

    assertFalse(TrackingState.active(app));
    assertEquals("closed", status().getString("stopReason"));
    assertEquals("The trip is closed.", notificationText(4102));
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
  }

  @Test
  public void failedUploadKeepsPointsAndBacksOffThenNetworkReturnDropsBadBatch() throws Exception {
    grantLocation();
    startTrip();
    api.status = 500;

    fix(18.5204, 73.8567, 12f, 10f, 0);
    // Request count after the failed first upload; the fix at 70 s adds no request, so the service
    // waits after a failure instead of sending at once.
    int requests = api.requests.size();
    fix(18.5300, 73.8600, 12f, 10f, 70);

    assertEquals(requests, api.requests.size());
    assertEquals(2, status().getInt("queued"));
    assertEquals("HTTP 500", status().getString("lastError"));

    api.status = 400;
    // Telling each registered network callback that a network is available makes the service send
    // the queue right away.
    for (ConnectivityManager.NetworkCallback callback
        : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
      callback.onAvailable(null);
    }
    settle();

    // One request carries both queued points; the 400 answer maps to DROP, so the batch is removed
    // instead of being kept for another try.
    assertEquals(requests + 1, api.requests.size());
    assertEquals(2, api.bodies("/app/pings").get(1).getJSONArray("pings").length());
    assertEquals(0, status().getInt("queued"));
  }

  @Test
  public void locationSwitchPausesWithNotificationLineAndResumes() throws Exception {
    grantLocation();
    startTrip();

    switchLocation(false);

    assertEquals("location_off", status().getString("paused"));
    assertEquals(app.getString(in.renrolix.app.R.string.tracking_location_off),
        notificationText(4101));
    assertEquals("paused", lastState().getString("state"));
    assertEquals("location_off", lastState().getString("reason"));

    switchLocation(true);

    assertTrue(status().isNull("paused"));
    assertEquals("sharing", lastState().getString("state"));

    // A restart while the switch is off shows the location-off line, not the trip line.
    switchLocation(false);
    controller.startCommand(0, 2);
    settle();
    assertEquals(app.getString(in.renrolix.app.R.string.tracking_location_off),
        notificationText(4101));
  }

  @Test
  public void withoutPermissionPausesWithResumeNoticeAndStandsDown() throws Exception {
    // No location permission is granted in this test, so the service pauses as soon as the trip
    // starts.
    startTrip();

    assertEquals("permission_off", status().getString("paused"));
    assertEquals(app.getString(in.renrolix.app.R.string.tracking_permission_off),
        notificationText(4102));
    assertEquals("permission_off", lastState().getString("reason"));
    // There is no foreground notification at all: the permission notice appears under its own id
    // and the service stops itself.
    assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
  }

  @Test
  public void stickyRestartResumesStoredTripOrStandsDown() throws Exception {
    grantLocation();
    // Only stored state exists here: the trip is begun directly and the service is built without
    // an intent.
    TrackingState.begin(app, TOKEN, api.base(), "Acme Roadways", "Pune - Nashik", "LR-2231", "1.0.0");
    controller = Robolectric.buildService(TrackingService.class).create();

    // onStartCommand is called with a null intent, which is how Android restarts a sticky service.
    controller.get().onStartCommand(null, 0, 1);
    settle();

    assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
    assertEquals("sharing", lastState().getString("state"));

    controller.destroy();
    // Once the stored trip has ended, the same null-intent start makes no request and the service
    // stops itself.
    TrackingState.end(app, "closed");
    controller = Robolectric.buildService(TrackingService.class).create();
    int requests = api.requests.size();

    controller.get().onStartCommand(null, 0, 2);
    settle();

    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    assertEquals(requests, api.requests.size());
  }

  @Test
  public void queuedPointsGoUpInBatchesOfFiftyWithOtherTripsLeftovers() throws Exception {
    grantLocation();
    // 120 points of this trip and 3 of another trip are queued before the trip starts, one second
    // apart from T0.
    for (int i = 0; i < 120; i++) queue.add(TOKEN, 18.5, 73.8, 10, 30, 0, 80, T0 + i * 1000L);
    for (int i = 0; i < 3; i++) queue.add("trip-old8vd2k", 19.0, 72.8, 10, 30, 0, 80, T0 + i * 1000L);

    startTrip();

    // Batches hold at most 50, so 120 points go up as 50, 50 and 20 in order; any ping request
    // outside this trip's path counts as leftovers.
    int[] own = {50, 50, 20};
    int ownIndex = 0;
    int leftovers = 0;
    for (String[] request : api.requests) {
      if (!request[0].endsWith("/app/pings")) continue;
      int size = new JSONObject(request[1]).getJSONArray("pings").length();
      if (request[0].contains(TOKEN)) assertEquals(own[ownIndex++], size);
      else leftovers += size;
    }
    assertEquals(3, ownIndex);
    assertEquals(3, leftovers);
    assertEquals(0, queue.count());
  }
}
