package in.renrolix.app.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Android's part under Robolectric: runs the service's threads, delivers GPS fixes, flips the location switch. */
final class Phone {

  private Phone() {
  }

  /** Lets the service's io thread and the main looper run until neither has work left. */
  static void settle(TrackingService service) throws Exception {
    Field field = TrackingService.class.getDeclaredField("io");
    field.setAccessible(true);
    ExecutorService io = (ExecutorService) field.get(service);
    for (int i = 0; i < 4; i++) {
      if (io.isShutdown()) {
        io.awaitTermination(30, TimeUnit.SECONDS);
      } else {
        io.submit(() -> { }).get(30, TimeUnit.SECONDS);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** A GPS fix taken the given seconds after t0Ms, as the GPS provider delivers it. */
  static void fix(Context context, double lat, double lng, float accuracy, float speed, long t0Ms,
      long seconds) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lng);
    location.setAccuracy(accuracy);
    location.setSpeed(speed);
    location.setTime(t0Ms + seconds * 1000);
    location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(seconds));
    shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
  }

  /** The location switch, with the providers-changed broadcast that Android sends for it. */
  static void switchLocation(Context context, boolean on) {
    shadowOf(context.getSystemService(LocationManager.class)).setLocationEnabled(on);
    context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
  }
}
