/*
 * Stand-in for the fused location API's client (see LocationServices): each callback becomes a
 * LocationManager listener on the GPS provider, delivered on the given looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each LocationCallback to one GPS LocationListener and first drops any earlier listener for
 * that callback, so it is never registered twice; both methods return void, unlike Play services,
 * which returns a Task.
 */
public class FusedLocationProviderClient {

  private final LocationManager manager;
  private final Map<LocationCallback, LocationListener> listeners = new ConcurrentHashMap<>();

  FusedLocationProviderClient(Context context) {
    manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    removeLocationUpdates(callback);
    LocationListener listener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
      }

      @Override
      public void onProviderEnabled(String provider) {
        callback.onLocationAvailability(new LocationAvailability(true));
      }

      @Override
      public void onProviderDisabled(String provider) {
        callback.onLocationAvailability(new LocationAvailability(false));
      }
    };
    manager.requestLocationUpdates(
        LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, 0f, listener, looper);
    listeners.put(callback, listener);
  }

  public void removeLocationUpdates(LocationCallback callback) {
    LocationListener listener = listeners.remove(callback);
    if (listener != null) manager.removeUpdates(listener);
  }
}
