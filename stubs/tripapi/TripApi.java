/*
 * Stand-in for the trip API's app channel, the server that Uploader posts to:
 * POST /public/trip/{token}/app/pings and /public/trip/{token}/app/state. It serves HTTPS with the
 * key of a PKCS12 file (made by keytool), keeps what it gets in memory, prints each request, and
 * answers from its own state: an unknown trip 404, a trip it was told to end {"stop": reason}, a
 * malformed body 400, else {}.
 */
package tripapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TripApi implements AutoCloseable {

  private static final Pattern PATH = Pattern.compile("/public/trip/([^/]+)/app/(pings|state)");
  private static final List<String> STATES = List.of("sharing", "paused", "stopped");

  /** One trip's channel: pings by clientId, state reports in order, and when it ends. */
  private static final class Trip {
    final Map<String, JSONObject> pings = new LinkedHashMap<>();
    final List<String> states = new ArrayList<>();
    String endReason;
    int endAfterPings;
    boolean ended;
  }

  private final Map<String, Trip> trips = new ConcurrentHashMap<>();
  private final HttpsServer server;

  public TripApi(String keyStoreFile, String password) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStoreFile)) {
      keys.load(in, password.toCharArray());
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/public/trip/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** Opens a trip's channel; requests for any other token get 404. */
  public void open(String token) {
    trips.put(token, new Trip());
  }

  /** Ends the trip with reason once it has stored this many pings; later requests get the stop. */
  public void endAfter(String token, int pings, String reason) {
    Trip trip = trips.get(token);
    trip.endReason = reason;
    trip.endAfterPings = pings;
    trip.ended = pings <= 0;
  }

  /** What the trip's channel holds: its stored pings and state reports. */
  public String describe(String token) {
    Trip trip = trips.get(token);
    synchronized (trip) {
      return trip.pings.size() + " pings stored, states " + trip.states
          + (trip.ended ? ", ended: " + trip.endReason : "");
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher match = PATH.matcher(path);
    int status;
    String answer;
    if (!"POST".equals(exchange.getRequestMethod()) || !match.matches()) {
      status = 404;
      answer = "{}";
    } else {
      Trip trip = trips.get(match.group(1));
      if (trip == null) {
        status = 404;
        answer = "{}";
      } else {
        synchronized (trip) {
          status = store(trip, match.group(2), body);
          answer = status == 200 && trip.ended
              ? new JSONObject(Map.of("stop", trip.endReason)).toString() : "{}";
        }
      }
    }
    System.out.println("trip API <- POST " + path + " " + body + "\ntrip API -> " + status + " " + answer);
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, out.length);
    try (OutputStream stream = exchange.getResponseBody()) {
      stream.write(out);
    }
  }

  /** Stores a well-formed body and answers 200, or leaves the trip as it was and answers 400. */
  private static int store(Trip trip, String channel, String body) {
    try {
      JSONObject json = new JSONObject(body);
      if (trip.ended) return 200;
      if ("state".equals(channel)) {
        String state = json.getString("state");
        if (!STATES.contains(state)) return 400;
        trip.states.add(json.has("reason") ? state + "/" + json.getString("reason") : state);
        return 200;
      }
      JSONArray pings = json.getJSONArray("pings");
      Map<String, JSONObject> batch = new LinkedHashMap<>();
      for (int i = 0; i < pings.length(); i++) {
        JSONObject ping = pings.getJSONObject(i);
        double lat = ping.getDouble("lat");
        double lng = ping.getDouble("lng");
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || ping.getString("recordedAt").isEmpty()) return 400;
        batch.put(ping.getString("clientId"), ping);
      }
      trip.pings.putAll(batch);
      trip.ended = trip.endReason != null && trip.pings.size() >= trip.endAfterPings;
      return 200;
    } catch (JSONException e) {
      return 400;
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
