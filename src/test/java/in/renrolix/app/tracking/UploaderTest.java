/*
 * Checks Uploader's rule for API bases and how it turns HTTP answers into outcomes, using a local
 * ApiServer that answers each request with the status and body the test sets.
 */
package in.renrolix.app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class UploaderTest {

  private final ApiServer api;

  public UploaderTest() throws Exception {
    api = new ApiServer();
  }

  @After
  public void tearDown() {
    api.close();
  }

  @Test
  public void allowedBaseTakesOnlyHttpsToOurDomainOutsideDebug() {
    assertTrue(Uploader.allowedBase("https://renrolix.in", false));
    assertTrue(Uploader.allowedBase("https://api.renrolix.in/v1", false));
    // The domain must match whole labels: a longer name ending in the same letters is refused, and
    // so is the domain used as the front of another host and any plain http base.
    assertFalse(Uploader.allowedBase("https://xrenrolix.in", false));
    assertFalse(Uploader.allowedBase("https://renrolix.in.example.com", false));
    assertFalse(Uploader.allowedBase("http://api.renrolix.in", false));
    assertFalse(Uploader.allowedBase("http://127.0.0.1:8080", false));
    assertFalse(Uploader.allowedBase("not a url", false));
    assertFalse(Uploader.allowedBase(null, false));

    assertTrue(Uploader.allowedBase("https://staging.example.com", true));
    assertTrue(Uploader.allowedBase("http://localhost:8080", true));
    assertTrue(Uploader.allowedBase("http://10.0.2.2:8080", true));
    assertFalse(Uploader.allowedBase("http://example.com", true));
  }

  private Uploader.Result answer(int status, String body) {
    api.status = status;
    api.answer = body;
    return Uploader.sendState(api.base(), "trip-a", "sharing", null, null, null);
  }

  @Test
  public void answersMapToOutcomes() throws Exception {
    assertEquals(Uploader.Outcome.SENT, answer(200, "{}").outcome);
    // 200 and 204 both count as sent, even with an empty body, and a null stop field counts the
    // same as none.
    assertEquals(Uploader.Outcome.SENT, answer(204, "").outcome);
    assertEquals(Uploader.Outcome.SENT, answer(200, "{\"stop\":null}").outcome);
    Uploader.Result stop = answer(200, "{\"stop\":\"delivered\"}");
    assertEquals(Uploader.Outcome.STOP, stop.outcome);
    assertEquals("delivered", stop.stop);
    // 404 and 410 both mean the trip is gone, and both carry the reason closed.
    for (int gone : new int[] {404, 410}) {
      Uploader.Result result = answer(gone, "");
      assertEquals(Uploader.Outcome.GONE, result.outcome);
      assertEquals("closed", result.stop);
    }
    assertEquals(Uploader.Outcome.DROP, answer(400, "{}").outcome);
    assertEquals(Uploader.Outcome.DROP, answer(422, "{}").outcome);
    // 400 and 422 drop the batch, while 409 and 503 keep it for a retry; the error text is HTTP
    // followed by the code.
    assertEquals(Uploader.Outcome.RETRY, answer(409, "{}").outcome);
    Uploader.Result failed = answer(503, "");
    assertEquals(Uploader.Outcome.RETRY, failed.outcome);
    assertEquals("HTTP 503", failed.error);

    int closedPort;
    // Binding port 0 takes a free port, and closing the socket leaves nothing listening, so the
    // connect fails with ConnectException; it is reported by its simple class name and retried.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    Uploader.Result offline = Uploader.sendState("http://127.0.0.1:" + closedPort, "trip-a", "sharing", null, null, null);
    assertEquals(Uploader.Outcome.RETRY, offline.outcome);
    assertEquals("ConnectException", offline.error);
  }

  @Test
  public void pingValuesAreClampedAndMissingOnesLeftOut() throws Exception {
    // The first point's readings lie past each end: 70,000 m accuracy becomes 65535, -3 km/h
    // becomes 0, heading 360 becomes 359 and battery 120 becomes 100.
    Uploader.sendPoints(api.base(), "trip-a", Arrays.asList(
        new PointQueue.Point(1, "c1", 18.5, 73.8, 70_000, -3, 360, 120, 0),
        new PointQueue.Point(2, "c2", 18.5, 73.8, null, null, null, null, 1_000)), null);

    assertEquals("/public/trip/trip-a/app/pings", api.requests.get(0)[0]);
    JSONObject clamped = api.pings().get(0);
    assertEquals(65535, clamped.getInt("accuracyM"));
    assertEquals(0, clamped.getInt("speedKmh"));
    assertEquals(359, clamped.getInt("heading"));
    assertEquals(100, clamped.getInt("batteryPct"));
    // recordedAt values of 0 and 1,000 ms print as UTC ISO times with milliseconds.
    assertEquals("1970-01-01T00:00:00.000Z", clamped.getString("recordedAt"));
    JSONObject bare = api.pings().get(1);
    assertFalse(bare.has("accuracyM") || bare.has("speedKmh") || bare.has("heading") || bare.has("batteryPct"));
    assertEquals("1970-01-01T00:00:01.000Z", bare.getString("recordedAt"));
    // A null app version leaves the field out of the batch body.
    assertFalse(new JSONObject(api.requests.get(0)[1]).has("appVersion"));
  }
}
