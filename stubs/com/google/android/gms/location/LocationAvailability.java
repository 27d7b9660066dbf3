/*
 * Stand-in for the fused location API's LocationAvailability (see LocationServices): whether the
 * GPS provider is on.
 */
package com.google.android.gms.location;

public final class LocationAvailability {

  private final boolean available;

  LocationAvailability(boolean available) {
    this.available = available;
  }

  public boolean isLocationAvailable() {
    return available;
  }
}
