/*
 * Stand-in for the fused location API's LocationRequest (see LocationServices). The LocationManager
 * behind it delivers fixes no closer together than the minimum update interval.
 */
package com.google.android.gms.location;

public final class LocationRequest {

  final long minUpdateIntervalMillis;

  private LocationRequest(long minUpdateIntervalMillis) {
    this.minUpdateIntervalMillis = minUpdateIntervalMillis;
  }

  public static final class Builder {

    private final long intervalMillis;
    private long minUpdateIntervalMillis = -1;

    public Builder(int priority, long intervalMillis) {
      this.intervalMillis = intervalMillis;
    }

    public Builder setMinUpdateIntervalMillis(long millis) {
      minUpdateIntervalMillis = millis;
      return this;
    }

    /** LocationManager's GPS updates are not batched, so every fix arrives at once. */
    public Builder setMaxUpdateDelayMillis(long millis) {
      return this;
    }

    /** The GPS provider never holds back its first fix. */
    public Builder setWaitForAccurateLocation(boolean wait) {
      return this;
    }

    public LocationRequest build() {
      return new LocationRequest(minUpdateIntervalMillis < 0 ? intervalMillis : minUpdateIntervalMillis);
    }
  }
}
