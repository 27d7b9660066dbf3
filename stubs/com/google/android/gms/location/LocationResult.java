/* Stand-in for the fused location API's LocationResult (see LocationServices). */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

  private final List<Location> locations;

  LocationResult(List<Location> locations) {
    this.locations = locations;
  }

  /** The fixes of this result, oldest first. */
  public List<Location> getLocations() {
    return locations;
  }
}
