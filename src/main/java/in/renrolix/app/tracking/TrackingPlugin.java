package in.renrolix.app.tracking;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import in.renrolix.app.BuildConfig;

/**
 * The page's side of trip sharing: start and stop TrackingService, read the status, and get a
 * "status" event for every state write.
 */
@CapacitorPlugin(name = "Tracking")
public class TrackingPlugin extends Plugin {

  private PointQueue queue;

  @Override
  public void load() {
    queue = new PointQueue(getContext());
    TrackingState.listeners.add(status -> notifyListeners("status", status));
  }

  /** Stores the trip and starts the service in the foreground; rejects a missing token or a base that is not ours. */
  @PluginMethod
  public void start(PluginCall call) {
    String token = call.getString("token");
    String apiBase = call.getString("apiBase");
    if (token == null || token.isEmpty()) {
      call.reject("token is required");
      return;
    }
    if (!Uploader.allowedBase(apiBase, TrackingService.debugBuild())) {
      call.reject("apiBase is not allowed: " + apiBase);
      return;
    }
    Context context = getContext();
    TrackingState.begin(context, token, apiBase, call.getString("company"), call.getString("route"),
        call.getString("lr"), BuildConfig.VERSION_NAME);
    ContextCompat.startForegroundService(context,
        new Intent(context, TrackingService.class).setAction(TrackingService.ACTION_START));
    call.resolve(TrackingState.status(context, queue.count()));
  }

  /** The driver's stop: the service sends its last points and a stopped report, then ends. */
  @PluginMethod
  public void stop(PluginCall call) {
    Context context = getContext();
    context.startService(new Intent(context, TrackingService.class)
        .setAction(TrackingService.ACTION_STOP)
        .putExtra(TrackingService.EXTRA_REASON, call.getString("reason")));
    call.resolve();
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(TrackingState.status(getContext(), queue.count()));
  }
}
