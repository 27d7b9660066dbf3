/*
 * Drives the Tracking plugin through MainActivity's bridge under Robolectric: start must check and
 * store the trip and send TrackingService its start intent, status must join the stored trip with
 * the queue's count without exposing the token, state writes must reach page listeners, and stop
 * must pass on the driver's reason.
 */
package in.renrolix.app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import in.renrolix.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingPluginTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final MainActivity page = Robolectric.setupActivity(MainActivity.class);

  @After
  public void tearDown() {
    // load() adds a listener to the static TrackingState.listeners and each test builds a new
    // activity, so without clearing, listeners from earlier tests would pile up.
    TrackingState.listeners.clear();
  }

  private static JSObject trip(String token, String apiBase) {
    return new JSObject().put("token", token).put("apiBase", apiBase)
        .put("company", "Acme Roadways").put("route", "Pune - Nashik").put("lr", "LR-2231");
  }

  @Test
  public void startStoresTripAndStartsServiceForAnAllowedBase() {
    PluginCall call = page.call("Tracking", "start", trip("trip-9xk2mq7p4z", "https://api.renrolix.in"));

    assertNull(call.getError());
    assertEquals(true, call.getResult().optBoolean("running"));
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(TrackingService.class.getName(), service.getComponent().getClassName());
    assertEquals(TrackingService.ACTION_START, service.getAction());
    // The base is read back from TrackingState rather than from the call, which shows that begin()
    // stored it.
    assertEquals("https://api.renrolix.in", TrackingState.apiBase(app));
  }

  @Test
  public void startRejectsMissingTokenAndForeignBase() {
    assertNotNull(page.call("Tracking", "start", trip(null, "https://api.renrolix.in")).getError());
    assertNotNull(page.call("Tracking", "start", trip("trip-9xk2mq7p4z", "http://127.0.0.1:8080")).getError());

    // Both rejections return before TrackingState.begin and the service start, so neither a
    // started service nor an active trip is left behind.
    assertNull(shadowOf(app).getNextStartedService());
    assertFalse(TrackingState.active(app));
  }

  @Test
  public void statusCarriesQueuedCountAndOnlyTheTokensLastSix() {
    page.call("Tracking", "start", trip("trip-9xk2mq7p4z", "https://api.renrolix.in"));
    // A second PointQueue on the same app sees the same rows as the plugin's own instance, so its
    // two points count in status.
    PointQueue queue = new PointQueue(app);
    queue.add("trip-9xk2mq7p4z", 18.52, 73.85, 8, 40, 90, 70, 1_000L);
    queue.add("trip-9xk2mq7p4z", 18.53, 73.86, 8, 40, 90, 70, 2_000L);

    JSObject status = page.call("Tracking", "status", new JSObject()).getResult();

    assertEquals(2, status.optInt("queued"));
    // The hint is the last six characters of trip-9xk2mq7p4z, and the whole status text is
    // searched so that the full token appears nowhere in it.
    assertEquals("mq7p4z", status.optString("tokenHint"));
    assertFalse(status.toString().contains("trip-9xk2mq7p4z"));
  }

  @Test
  public void stateWriteReachesThePage() {
    List<JSObject> events = new ArrayList<>();
    page.addListener("Tracking", "status", events::add);

    TrackingState.setPaused(app, "location_off");

    // setPaused writes state once, and the listener added in load() turns that single write into
    // exactly one status event.
    assertEquals(1, events.size());
    assertEquals("location_off", events.get(0).optString("paused"));
  }

  @Test
  public void stopSendsStopActionWithReason() {
    page.call("Tracking", "stop", new JSObject().put("reason", "trip_done"));

    // stop uses startService rather than startForegroundService, and the shadow records it as the
    // next started service with the reason as an extra.
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(TrackingService.ACTION_STOP, service.getAction());
    assertEquals("trip_done", service.getStringExtra(TrackingService.EXTRA_REASON));
  }
}
