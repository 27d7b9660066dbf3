package in.renrolix.app.tracking;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The trip API on this machine for the tests: records each request and answers as the test sets. */
final class ApiServer implements AutoCloseable {

  /** Path and body of each request, in order. */
  final List<String[]> requests = new CopyOnWriteArrayList<>();
  volatile int status = 200;
  volatile String answer = "{}";
  private final HttpServer server;

  ApiServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      requests.add(new String[] {exchange.getRequestURI().getPath(), body});
      byte[] out = answer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, out.length);
      try (OutputStream stream = exchange.getResponseBody()) {
        stream.write(out);
      }
    });
    server.start();
  }

  String base() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The bodies posted to paths that end with suffix, such as "/app/state". */
  List<JSONObject> bodies(String suffix) throws JSONException {
    List<JSONObject> out = new ArrayList<>();
    for (String[] request : requests) {
      if (request[0].endsWith(suffix)) out.add(new JSONObject(request[1]));
    }
    return out;
  }

  /** Every ping posted, across batches. */
  List<JSONObject> pings() throws JSONException {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject body : bodies("/app/pings")) {
      JSONArray batch = body.getJSONArray("pings");
      for (int i = 0; i < batch.length(); i++) out.add(batch.getJSONObject(i));
    }
    return out;
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
