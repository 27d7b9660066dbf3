/*
 * Turns queued location pings or a trip state into JSON bodies, POSTs them to a per-token trip
 * endpoint, and reduces each HTTP reply to a Result with one of five outcomes. sendPoints and
 * sendState only build the body and URL, then hand off to post, which writes the JSON, reads the
 * reply and classifies the status. A 2xx reply carrying a non-null "stop" field becomes STOP,
 * 404/410 become GONE, 400/422 become DROP, and every other status or thrown exception becomes
 * RETRY. allowedBase is a separate check on the base URL that the sending methods do not call
 * themselves.
 */
package in.renrolix.app.tracking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST batches of pings / a state to the trip's tokenized app channel.
 * 404/410 mean the session has ended; 400/422 mean a bad batch, which is
 * dropped, never retried; network errors, other 4xx and 5xx are retried.
 */
final class Uploader {

  static final int BATCH = 50;

  /**
   * stop holds the server's "stop" value for STOP or the fixed "closed" for GONE, and error holds
   * "HTTP <status>" or an exception's simple class name; both are null for SENT.
   */
  static final class Result {
    final Outcome outcome;
    final String stop; // when outcome == STOP or GONE
    final String error;

    Result(Outcome outcome, String stop, String error) {
      this.outcome = outcome;
      this.stop = stop;
      this.error = error;
    }
  }

  enum Outcome { SENT, STOP, GONE, RETRY, DROP }

  private Uploader() {}

  /** Only https to our domain (http allowed for localhost/private in debug). */
  static boolean allowedBase(String baseUrl, boolean debug) {
    if (baseUrl == null) return false;
    try {
      // A malformed URL throws here and is caught below, so it yields false rather than an error.
      URL url = new URL(baseUrl);
      String host = url.getHost();
      if ("https".equals(url.getProtocol())) {
        // The leading dot in the suffix test means a host that only ends in the same letters
        // without a dot boundary is rejected, while debug builds accept any non-empty https host.
        return host.equals("renrolix.in") || host.endsWith(".renrolix.in") || (debug && !host.isEmpty());
      }
      if (debug && "http".equals(url.getProtocol())) {
        return host.equals("localhost")
            || host.equals("127.0.0.1")
            || host.startsWith("192.168.")
            || host.startsWith("10.");
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  static Result sendPoints(String baseUrl, String token, List<PointQueue.Point> batch,
      String appVersion) {
    try {
      JSONArray pings = new JSONArray();
      for (PointQueue.Point p : batch) {
        JSONObject ping = new JSONObject();
        ping.put("clientId", p.clientId);
        ping.put("lat", p.lat);
        ping.put("lng", p.lng);
        // Values are clamped, e.g. heading 360 becomes 359 and speed -3 becomes 0.
        if (p.accuracyM != null) ping.put("accuracyM", Math.min(65535, Math.max(0, p.accuracyM)));
        if (p.speedKmh != null) ping.put("speedKmh", Math.min(400, Math.max(0, p.speedKmh)));
        if (p.heading != null) ping.put("heading", Math.min(359, Math.max(0, p.heading)));
        if (p.batteryPct != null) ping.put("batteryPct", Math.min(100, Math.max(0, p.batteryPct)));
        // Epoch milliseconds are rendered as a UTC ISO-8601 string with millisecond precision.
        ping.put("recordedAt", iso(p.recordedAt));
        pings.put(ping);
      }
      JSONObject body = new JSONObject();
      body.put("pings", pings);
      if (appVersion != null) body.put("appVersion", appVersion);
      return post(baseUrl + "/public/trip/" + token + "/app/pings", body);
    } catch (Exception e) {
      // org.json throws on non-finite doubles such as a NaN latitude, so such a batch lands here
      // as RETRY, not DROP.
      return new Result(Outcome.RETRY, null, e.getClass().getSimpleName());
    }
  }

  static Result sendState(String baseUrl, String token, String state, String reason,
      Integer batteryPct, String appVersion) {
    try {
      JSONObject body = new JSONObject();
      body.put("state", state);
      if (reason != null) body.put("reason", reason);
      if (batteryPct != null) body.put("batteryPct", batteryPct);
      if (appVersion != null) body.put("appVersion", appVersion);
      return post(baseUrl + "/public/trip/" + token + "/app/state", body);
    } catch (Exception e) {
      return new Result(Outcome.RETRY, null, e.getClass().getSimpleName());
    }
  }

  private static Result post(String url, JSONObject body) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(20000);
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("X-Bilty-App", "android");

      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(bytes);
      }

      int status = conn.getResponseCode();
      // Statuses of 400 and above are read from the error stream, which may be null; read turns
      // null into an empty string.
      String text = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());

      if (status >= 200 && status < 300) {
        // An empty 2xx body counts as {}, giving SENT, while a non-JSON 2xx body throws and ends
        // as RETRY.
        JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        // isNull is true for both a missing key and an explicit JSON null, so {"stop":"ended"}
        // gives STOP with "ended" and {"stop":null} gives SENT.
        String stop = json.isNull("stop") ? null : json.optString("stop", null);
        return stop != null ? new Result(Outcome.STOP, stop, null)
            : new Result(Outcome.SENT, null, null);
      }
      if (status == 404 || status == 410) return new Result(Outcome.GONE, "closed", "HTTP " + status);
      if (status == 400 || status == 422) return new Result(Outcome.DROP, null, "HTTP " + status);
      // This covers codes such as 401, 429 and 503, plus 3xx replies that were not followed.
      return new Result(Outcome.RETRY, null, "HTTP " + status);
    } catch (Exception e) {
      return new Result(Outcome.RETRY, null, e.getClass().getSimpleName());
    } finally {
      // Disconnecting in finally releases the connection on every path, including early returns
      // and exceptions.
      if (conn != null) conn.disconnect();
    }
  }

  private static String read(InputStream in) throws IOException {
    if (in == null) return "";
    try (InputStream stream = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[4096];
      int n;
      while ((n = stream.read(buf)) != -1) out.write(buf, 0, n);
      // The reply is decoded as UTF-8 whatever charset the server declares.
      return out.toString("UTF-8");
    }
  }

  static String iso(long ms) {
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe and must
    // not be shared between threads.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    return fmt.format(new Date(ms));
  }
}
