/*
 * Runs a foreground location service for one trip: fused-provider fixes are filtered by a Sampler,
 * accepted points go into a PointQueue, and flush uploads them in batches through Uploader, while
 * report sends paused/sharing/stopped state changes. Location callbacks, the heartbeat and the
 * stop decision run on the main looper. Every queue write, upload and report runs on the single io
 * thread, so backoffUntil and failures are only changed there. Each start command reads
 * TrackingState from shared preferences, so a sticky restart with no intent either resumes the
 * stored trip or stands down. A server STOP/GONE answer or an ACTION_STOP intent ends tracking
 * through stopTracking, which runs once.
 */
package in.renrolix.app.tracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import in.renrolix.app.BuildConfig;
import in.renrolix.app.MainActivity;
import in.renrolix.app.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The continuous-trip-live-location foreground service.
 *
 * It only runs while `TrackingState.active` is true. `START_STICKY` lets Android restart it.
 * Stopping is decided here once — on a server stop response or a driver Stop. When GPS is off,
 * the same notification just says location is off and resumes on its own.
 */
public class TrackingService extends Service {

  /**
   * ACTION_STOP is handled in onStartCommand; any other action, or a null intent, is treated as a
   * start.
   */
  static final String ACTION_START = "in.renrolix.app.tracking.START";
  static final String ACTION_STOP = "in.renrolix.app.tracking.STOP";
  static final String EXTRA_REASON = "reason";

  /**
   * The ongoing notification uses the low-importance channel. Resume prompts and stopped notices
   * share the alerts channel and the second ID, so each one replaces the previous one.
   */
  private static final String CHANNEL = "trip_tracking";
  private static final String CHANNEL_ALERTS = "trip_tracking_alerts";
  private static final int NOTIFICATION_ID = 4101;
  private static final int NOTIFICATION_RESUME_ID = 4102;

  /**
   * Period of the main-looper heartbeat, which rechecks the location switch and nudges an upload
   * about every two minutes.
   */
  private static final long HEARTBEAT_MS = 120_000;

  /** True while the foreground service is alive. */
  private static volatile boolean running = false;

  static boolean isRunning() {
    return running;
  }

  /**
   * Decides which fixes are kept and which request interval to use; it is only touched from the
   * main looper, through onFix and onStartCommand.
   */
  private final Sampler sampler = new Sampler();
  /**
   * Single worker thread: queue writes, flush and report run here in submission order, which keeps
   * uploads serialized and keeps network work off the main thread.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());

  private FusedLocationProviderClient fused;
  private PointQueue queue;
  /**
   * Interval last passed to the fused client, so requestUpdates(false) can skip re-requesting when
   * the sampler's interval has not changed.
   */
  private long requestedIntervalMs = 0;
  private ConnectivityManager.NetworkCallback networkCallback;

  // Upload backoff. Starts immediately.
  private long backoffUntil = 0;
  /**
   * Consecutive upload failures. It drives the exponential backoff in flush and is reset after a
   * sent or dropped batch, or when a network becomes available.
   */
  private int failures = 0;

  /**
   * Makes sure a driver stop and a server stop arriving together end the trip only once; cleared
   * again when a start command arrives.
   */
  private boolean stopping = false;

  /**
   * Delivered on the main looper, as requested in requestUpdates; a batched result can carry
   * several fixes, each handled in order.
   */
  private final LocationCallback callback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult result) {
      for (Location loc : result.getLocations()) {
        onFix(loc);
      }
    }

    @Override
    public void onLocationAvailability(LocationAvailability availability) {
      if (availability.isLocationAvailable()) return;
      // Surface a GPS drop now, instead of waiting for the heartbeat.
      checkLocationSwitch();
    }
  };

  private final Runnable heartbeat = new Runnable() {
    @Override
    public void run() {
      // The heartbeat reschedules itself, so this check ends the chain once the service has
      // stopped.
      if (!running) return;
      checkLocationSwitch();
      io.execute(() -> {
        // Never wait more than a minute past a heartbeat for the next upload attempt.
        backoffUntil = Math.min(backoffUntil, System.currentTimeMillis() + 60_000L);
        // A flush right after the clamp still returns early if the clamped time is in the future.
        // For example, a backoff eight minutes out becomes one minute out, and the next heartbeat
        // two minutes later finds it expired and uploads.
        flush();
      });
      main.postDelayed(this, HEARTBEAT_MS);
    }
  };

  /**
   * Fires when location providers change, so the pause state and notification follow the location
   * switch without waiting for the heartbeat.
   */
  private final BroadcastReceiver providersReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      checkLocationSwitch();
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    // Clients and channels are set up once per service instance, before any start command arrives.
    fused = LocationServices.getFusedLocationProviderClient(this);
    queue = new PointQueue(this);
    createChannels();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is the sticky-restart path; it falls through to the start logic and relies on
    // the stored TrackingState.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      stopTracking(intent.getStringExtra(EXTRA_REASON), true);
      return START_NOT_STICKY;
    }

    // A new start clears any earlier stop guard, so a later stop is honoured again.
    stopping = false;
    if (!TrackingState.active(this) || TrackingState.token(this) == null) {
      // Nothing to run for (e.g. a sticky restart after a clean stop). Stand down quietly.
      stopSelf();
      return START_NOT_STICKY;
    }

    // No location permission: never call startForeground. Mark Paused and stand down.
    if (!hasLocationPermission()) {
      io.execute(() -> report("paused", "permission_off"));
      TrackingState.setPaused(this, "permission_off");
      showResumeNotification(getString(R.string.tracking_permission_off));
      stopSelf();
      return START_NOT_STICKY;
    }

    try {
      // The location foreground type is only passed on Android Q and later; earlier versions pass
      // 0.
      int types = 0;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        types = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
      }
      ServiceCompat.startForeground(this, NOTIFICATION_ID, ongoingNotification(), types);
    } catch (Exception e) {
      // The system can refuse a foreground start; surface a tap-to-resume and stop.
      showResumeNotification(getString(R.string.tracking_tap_to_resume));
      stopSelf();
      return START_NOT_STICKY;
    }

    // On the first start in this process, updates are requested, receivers registered and the
    // heartbeat posted exactly once. A repeat start must not register or post them again.
    if (!running) {
      running = true;
      requestUpdates(true);
      registerReceivers();
      main.postDelayed(heartbeat, HEARTBEAT_MS);
    } else {
      // Already running: restart the distance baseline so a fresh request does not
      // compare against a stale position.
      sampler.reset();
      requestUpdates(true);
    }

    // Once the service is in the foreground, any stale resume prompt is cleared. The io thread
    // then reports sharing or location_off, shows the location-off line when off, and tries an
    // upload.
    cancelResumeNotification();
    io.execute(() -> {
      boolean enabled = locationEnabled();
      report(enabled ? "sharing" : "paused", enabled ? null : "location_off");
      TrackingState.setPaused(this, enabled ? null : "location_off");
      if (!enabled) updateNotification(getString(R.string.tracking_location_off));
      flush();
    });
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Cleared first so that a running heartbeat stops rescheduling and updateNotification stops
    // posting.
    running = false;
    // Drops the heartbeat and any posted stopTracking or finish callbacks.
    main.removeCallbacksAndMessages(null);
    try {
      fused.removeLocationUpdates(callback);
    } catch (Exception ignored) {
      // Not connected — nothing to remove.
    }
    unregisterReceivers();
    // Tasks already queued still finish, but no new ones are accepted.
    io.shutdown();
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Rebuilds the fused request when the sampler's interval changes, or every time when force is
   * true. For example, a 60000 ms interval gives a 15000 ms minimum update interval and up to
   * 120000 ms of batching delay; a 5000 ms interval keeps 5000 ms as its minimum.
   */
  private void requestUpdates(boolean force) {
    long interval = sampler.requestIntervalMs();
    if (!force && interval == requestedIntervalMs) return;
    requestedIntervalMs = interval;
    // PRIORITY_HIGH_ACCURACY = a live GPS lock for the whole trip.
    LocationRequest request =
        new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval)
            .setMinUpdateIntervalMillis(Math.min(interval, 15_000))
            .setMaxUpdateDelayMillis(interval * 2)
            .setWaitForAccurateLocation(false)
            .build();
    try {
      fused.removeLocationUpdates(callback); // clean slot when the rung changes
      fused.requestLocationUpdates(request, callback, Looper.getMainLooper());
    } catch (SecurityException e) {
      // Permission revoked between check and request. Treat as permission loss.
      onPermissionLost();
    }
  }

  /**
   * Stamps lastFixAt for every fix, even ones the sampler rejects, then queues accepted fixes on
   * io. Missing accuracy or speed become -1 for the sampler, and a fix without a time takes the
   * current clock.
   */
  private void onFix(Location loc) {
    long now = System.currentTimeMillis();
    TrackingState.fixAt(this, now);
    Sampler.Fix fix = new Sampler.Fix(
        loc.getLatitude(),
        loc.getLongitude(),
        loc.hasAccuracy() ? loc.getAccuracy() : -1f,
        loc.hasSpeed() ? loc.getSpeed() : -1f,
        loc.getTime() > 0 ? loc.getTime() : now);

    boolean accepted = sampler.offer(fix);
    requestUpdates(false); // the rung may have changed

    if (accepted) {
      String token = TrackingState.token(this);
      if (token != null) {
        // Battery is read here on the main thread and captured for the io task.
        Integer battery = batteryPct();
        io.execute(() -> {
          // Speed goes from m/s to km/h, so 10 m/s becomes 36. Bearing is rounded and wrapped, so
          // 359.6 degrees rounds to 360 and becomes 0.
          queue.add(
              token,
              fix.lat,
              fix.lng,
              loc.hasAccuracy() ? Math.round(loc.getAccuracy()) : null,
              loc.hasSpeed() ? Math.round(loc.getSpeed() * 3.6f) : null,
              loc.hasBearing() ? Math.round(loc.getBearing()) % 360 : null,
              battery,
              fix.timeMs);
          flush();
        });
        // An accepted fix clears any pause reason, permission_off included, and reports sharing.
        if (TrackingState.paused(this) != null) {
          TrackingState.setPaused(this, null);
          io.execute(() -> report("sharing", null));
        }
      }
    }
  }

  /** Drain the queue (oldest-first) until empty, a network failure, or a server stop. */
  private void flush() {
    // Only runs on the io thread. While a backoff is pending it returns without touching the
    // queue.
    if (System.currentTimeMillis() < backoffUntil) return;
    String base = TrackingState.apiBase(this);
    String ownToken = TrackingState.token(this);
    // Pruning runs against the current time before any trip is read. Every queued trip is drained,
    // not only the current token.
    queue.pruneOld(System.currentTimeMillis());

    for (String trip : queue.trips()) {
      List<PointQueue.Point> batch;
      do {
        // For example, 120 queued points go up as batches of 50, 50 and 20, and the short last
        // batch ends the loop. With exactly 100 points, a third pass gets an empty batch and
        // breaks.
        batch = queue.oldest(trip, Uploader.BATCH);
        if (batch.isEmpty()) break;
        Uploader.Result result = Uploader.sendPoints(base, trip, batch, TrackingState.appVersion(this));
        if (result.outcome == Uploader.Outcome.STOP || result.outcome == Uploader.Outcome.GONE) {
          // Server said the trip is over: drop that trip's backlog and stop its tracking.
          queue.clearTrip(trip);
          if (trip.equals(ownToken)) {
            // Stopping touches the service and the fused client, so it is posted to the main
            // looper instead of running on io.
            main.post(() -> stopTracking(result.stop, false));
          }
          break;
        }
        if (result.outcome != Uploader.Outcome.SENT && result.outcome != Uploader.Outcome.DROP) {
          // Exponential backoff, capped at 10 minutes. Points stay queued, oldest-first.
          failures++;
          // For example, failures 1 to 5 give waits of 30 s, 60 s, 120 s, 240 s and 480 s. From
          // the sixth failure the shift stays at 5 (960 s), and the cap holds the wait to 600 s.
          // Returning here also leaves all later trips for the next flush.
          backoffUntil = System.currentTimeMillis() + Math.min(600_000L, 30_000L << Math.min(failures - 1, 5));
          TrackingState.error(this, result.error);
          return;
        }
        // Sent or dropped: either way the batch is done with.
        queue.delete(batch);
        failures = 0;
        if (trip.equals(ownToken)) TrackingState.sentAt(this, System.currentTimeMillis());
      } while (batch.size() >= Uploader.BATCH); // a full batch: maybe more
    }
  }

  /** Report a status change (paused/sharing/stopped). Bypasses the backoff: state must land now. */
  private void report(String statusName, String reason) {
    // Makes a blocking network call, so every caller runs it on the io thread. Does nothing
    // without a stored token or API base.
    String token = TrackingState.token(this);
    String base = TrackingState.apiBase(this);
    if (token == null || base == null) return;
    Uploader.Result result = Uploader.sendState(base, token, statusName, reason, batteryPct(), TrackingState.appVersion(this));
    // A stop answer to a paused or sharing report ends tracking. The final stopped report from
    // stopTracking is excluded so that it does not start a second stop.
    if ((result.outcome == Uploader.Outcome.STOP || result.outcome == Uploader.Outcome.GONE)
        && !"stopped".equals(statusName)) {
      queue.clearTrip(token);
      main.post(() -> stopTracking(result.stop, false));
    }
  }

  /**
   * Removes location updates and marks TrackingState ended before anything else, so a sticky
   * restart finds the trip inactive. TrackingState.end keeps the token, which lets the final flush
   * and stopped report still send. For example, a driver stop with no reason ends with
   * driver_stopped; a server stop with none ends with closed.
   */
  private void stopTracking(String reason, boolean byDriver) {
    if (stopping) return;
    stopping = true;
    final String finalReason = reason != null ? reason : (byDriver ? "driver_stopped" : "closed");
    try {
      fused.removeLocationUpdates(callback);
    } catch (Exception ignored) {
      // Not connected — nothing to remove.
    }
    TrackingState.end(this, finalReason);

    if (byDriver) {
      // Send the final points + a stopped-state change to the server BEFORE releasing the
      // foreground service.
      io.execute(() -> {
        // Clearing the backoff makes this last flush upload at once instead of returning early.
        backoffUntil = 0;
        flush();
        report("stopped", finalReason);
        // Posted back to the main looper so the foreground is released only after the upload and
        // report have returned.
        main.post(this::finish);
      });
    } else {
      showStoppedNotification(finalReason);
      finish();
    }
  }

  /**
   * Clears running, drops the foreground state together with its notification, then stops the
   * service; onDestroy does the remaining cleanup.
   */
  private void finish() {
    running = false;
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  /**
   * Reached when the fused client throws SecurityException. It marks the trip paused and prompts a
   * resume, but leaves the service running.
   */
  private void onPermissionLost() {
    TrackingState.setPaused(this, "permission_off");
    io.execute(() -> report("paused", "permission_off"));
    showResumeNotification(getString(R.string.tracking_permission_off));
  }

  // ── Location switch / receivers ────────────────────────────────────────────

  private boolean hasLocationPermission() {
    // Either fine or coarse location permission counts as granted.
    return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
  }

  private boolean locationEnabled() {
    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // A missing LocationManager counts as location off.
    return lm != null && LocationManagerCompat.isLocationEnabled(lm);
  }

  /**
   * Only switches between sharing and location_off, and repeated calls in the same state do
   * nothing. A permission_off pause is overwritten when location goes off, but is never cleared
   * here when location comes back; that is left to an accepted fix.
   */
  private void checkLocationSwitch() {
    boolean enabled = locationEnabled();
    String paused = TrackingState.paused(this);
    if (!enabled && !"location_off".equals(paused)) {
      TrackingState.setPaused(this, "location_off");
      updateNotification(getString(R.string.tracking_location_off));
      io.execute(() -> report("paused", "location_off"));
    } else if (enabled && "location_off".equals(paused)) {
      TrackingState.setPaused(this, null);
      updateNotification(null);
      io.execute(() -> report("sharing", null));
    }
  }

  private Integer batteryPct() {
    BatteryManager bm = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
    if (bm == null) return null;
    int pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    // Values outside 0 to 100 from the battery property are sent as null rather than as a
    // percentage.
    return (pct >= 0 && pct <= 100) ? pct : null;
  }

  private void registerReceivers() {
    // Registered as not exported; the system providers-changed broadcast still reaches it.
    ContextCompat.registerReceiver(this, providersReceiver,
        new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
        ContextCompat.RECEIVER_NOT_EXPORTED);

    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm != null) {
      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          // Network came back: retry now, not at the end of the capped backoff.
          io.execute(() -> {
            backoffUntil = 0;
            failures = 0;
            flush();
          });
        }
      };
      // If registration throws, the callback is dropped so that unregisterReceivers skips it.
      try {
        cm.registerDefaultNetworkCallback(networkCallback);
      } catch (Exception e) {
        networkCallback = null;
      }
    }
  }

  /**
   * Each unregister is wrapped so that a receiver or callback that was never registered does not
   * break onDestroy.
   */
  private void unregisterReceivers() {
    try {
      unregisterReceiver(providersReceiver);
    } catch (Exception ignored) {
      // Not registered.
    }
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm != null && networkCallback != null) {
      try {
        cm.unregisterNetworkCallback(networkCallback);
      } catch (Exception ignored) {
        // Not registered.
      }
    }
  }

  // ── Notifications ──────────────────────────────────────────────────────────

  private void createChannels() {
    // Channels exist only from Android O; earlier versions rely on the builder's priority.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    // LOW importance: no heads-up, no sound.
    NotificationChannel tracking = new NotificationChannel(
        CHANNEL, getString(R.string.tracking_channel), NotificationManager.IMPORTANCE_LOW);
    tracking.setDescription(getString(R.string.tracking_channel_desc));
    tracking.setShowBadge(false);
    nm.createNotificationChannel(tracking);
    // Default importance so that resume and stopped alerts get noticed, unlike the silent ongoing
    // channel.
    NotificationChannel alerts = new NotificationChannel(
        CHANNEL_ALERTS, getString(R.string.tracking_alerts_channel), NotificationManager.IMPORTANCE_DEFAULT);
    nm.createNotificationChannel(alerts);
  }

  /**
   * Request code 0 with FLAG_UPDATE_CURRENT means every caller shares one PendingIntent that opens
   * or reuses the app's activity.
   */
  private PendingIntent openApp() {
    Intent intent = new Intent(this, MainActivity.class).setFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(
        this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private Notification ongoingNotification() {
    return ongoingNotification(null);
  }

  /** The single ongoing notification. When GPS is off it shows the given status line instead. */
  private Notification ongoingNotification(String statusLine) {
    // An empty company falls back to the app name in the title. The stored route fills the trip
    // line unless a status line replaces it.
    String company = TrackingState.company(this);
    String route = TrackingState.route(this);
    String title = getString(R.string.tracking_sharing_with,
        company.isEmpty() ? getString(R.string.app_name) : company);
    String text = statusLine != null ? statusLine : getString(R.string.tracking_trip, route);
    return new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_tracking)
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .setContentIntent(openApp())
        .addAction(0, getString(R.string.tracking_open), openApp())
        .build();
  }

  private void updateNotification(String statusLine) {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Only updates while running, so a late location-switch change cannot repost the ongoing
    // notification after finish removed it.
    if (nm != null && running) nm.notify(NOTIFICATION_ID, ongoingNotification(statusLine));
  }

  /**
   * Uses the alerts channel and is dismissed on tap; it is also shown when the service never
   * reached the foreground.
   */
  private void showResumeNotification(String text) {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    nm.notify(NOTIFICATION_RESUME_ID, new NotificationCompat.Builder(this, CHANNEL_ALERTS)
        .setSmallIcon(R.drawable.ic_stat_tracking)
        .setContentTitle(getString(R.string.tracking_paused_title))
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setAutoCancel(true)
        .setContentIntent(openApp())
        .build());
  }

  private void cancelResumeNotification() {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(NOTIFICATION_RESUME_ID);
  }

  /**
   * Reuses the resume ID, so the stopped notice replaces any resume prompt. Known server reasons
   * get their own text, and any other reason falls back to the closed text.
   */
  private void showStoppedNotification(String reason) {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    int bodyRes;
    switch (reason) {
      case "delivered": bodyRes = R.string.tracking_stopped_delivered; break;
      case "reassigned": bodyRes = R.string.tracking_stopped_reassigned; break;
      case "cancelled": bodyRes = R.string.tracking_stopped_cancelled; break;
      case "removed": bodyRes = R.string.tracking_stopped_removed; break;
      default: bodyRes = R.string.tracking_stopped_closed; break;
    }
    nm.notify(NOTIFICATION_RESUME_ID, new NotificationCompat.Builder(this, CHANNEL_ALERTS)
        .setSmallIcon(R.drawable.ic_stat_tracking)
        .setContentTitle(getString(R.string.tracking_stopped_title))
        .setContentText(getString(bodyRes))
        .setAutoCancel(true)
        .setContentIntent(openApp())
        .build());
  }

  static boolean debugBuild() {
    return BuildConfig.DEBUG;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
