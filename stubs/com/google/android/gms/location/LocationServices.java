/*
 * Stand-in for Google Play services' fused location API (com.google.android.gms.location). The real
 * client needs Play services on the phone, so this one is backed by the framework's LocationManager
 * (GPS provider) and has only the members the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

  private LocationServices() {
  }

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }
}
