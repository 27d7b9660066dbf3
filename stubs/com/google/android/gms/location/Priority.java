/* Stand-in for the fused location API's Priority (see LocationServices). */
package com.google.android.gms.location;

public final class Priority {

  /** The GPS provider: the only one this stand-in uses. */
  public static final int PRIORITY_HIGH_ACCURACY = 100;

  private Priority() {
  }
}
