package in.renrolix.app.tracking;

/**
 * Time / distance / speed gate that decides which GPS fixes are worth sending.
 *
 *   moving   : keep a fix every 60 s or 500 m, whichever comes first
 *   stopped  : after 3 consecutive still fixes, a fix every 5 min is enough
 *   jitter   : drop fixes whose accuracy is worse than 100 m
 *   stillness: a fix counts as "moving" if device speed >= 1.5 m/s OR it has
 *              drifted more than 75 m from the last kept fix
 *
 * Pure Java, no Android dependencies.
 */
public final class Sampler {

  public static final long MOVING_EVERY_MS = 60_000;
  public static final double MOVING_EVERY_M = 500.0;
  public static final long STOPPED_EVERY_MS = 300_000;
  public static final float MAX_ACCURACY_M = 100f;
  public static final float MOVING_SPEED_MS = 1.5f; // ~5.4 km/h
  public static final double STILL_RADIUS_M = 75.0;

  // Adaptive GPS request intervals (ms): frequent fixes while moving,
  // a longer interval while stopped.
  public static final long REQUEST_MOVING_MS = 30_000;
  public static final long REQUEST_STOPPED_MS = 120_000;

  /** Fixes are slightly irregular, so early arrivals by this much still pass. */
  static final long SLACK_MS = 5_000;

  /** Consecutive still fixes required before we call the vehicle stopped. */
  static final int STILL_FIXES_FOR_STOPPED = 3;

  public static final class Fix {

    public final double lat;
    public final double lng;
    public final float accuracyM;
    public final float speedMs;
    public final long timeMs;

    public Fix(double lat, double lng, float accuracyM, float speedMs, long timeMs) {
      this.lat = lat;
      this.lng = lng;
      this.accuracyM = accuracyM;
      this.speedMs = speedMs;
      this.timeMs = timeMs;
    }
  }

  private Fix lastKept;
  private int stillFixes;
  private boolean stopped;

  /** @return true if this fix should be queued and uploaded. */
  public boolean offer(Fix fix) {
    // Jitter: too inaccurate to be worth a row.
    if (fix.accuracyM <= 0 || fix.accuracyM > MAX_ACCURACY_M) return false;

    // Fixes with accuracy 0 or below are rejected along with those over 100 m. The first fix that
    // passes after construction or reset() is always kept and becomes the reference.
    if (lastKept == null) {
      lastKept = fix;
      return true;
    }

    // Never store points out of order (an old cached fix can arrive late).
    if (fix.timeMs <= lastKept.timeMs) return false;

    double dist = distanceM(lastKept.lat, lastKept.lng, fix.lat, fix.lng);

    // Distance is measured from the last kept fix, not the previous fix. At 0.5 m/s and 80 m away,
    // the fix counts as moving.
    boolean isMoving = fix.speedMs >= MOVING_SPEED_MS || dist > STILL_RADIUS_M;
    if (isMoving) {
      stillFixes = 0;
      stopped = false;
    } else {
      // Every in-order fix that passes the accuracy check counts, including ones not kept. One
      // moving fix resets the count.
      stillFixes++;
      if (stillFixes >= STILL_FIXES_FOR_STOPPED) stopped = true;
    }

    long elapsed = fix.timeMs - lastKept.timeMs;
    boolean keep;
    if (stopped) {
      // While stopped, distance is ignored. A fix 295 s after the last kept one passes (300,000 −
      // 5,000).
      keep = elapsed >= STOPPED_EVERY_MS - SLACK_MS;
    } else {
      // A fix 40 s after the last kept one but 520 m away is still kept.
      keep = elapsed >= MOVING_EVERY_MS - SLACK_MS || dist >= MOVING_EVERY_M;
    }

    // Because lastKept only advances here, elapsed and dist grow across dropped fixes.
    if (keep) lastKept = fix;
    return keep;
  }

  /** Clears all sampling state. */
  public void reset() {
    lastKept = null;
    stillFixes = 0;
    stopped = false;
  }

  public boolean isStopped() {
    return stopped;
  }

  /** GPS request interval to use right now. */
  public long requestIntervalMs() {
    return stopped ? REQUEST_STOPPED_MS : REQUEST_MOVING_MS;
  }

  /** Great-circle (haversine) distance in metres. */
  public static double distanceM(double lat1, double lng1, double lat2, double lng2) {
    final double R = 6371000.0;
    double dLat = Math.toRadians(lat2 - lat1);
    double dLng = Math.toRadians(lng2 - lng1);
    double a =
      Math.sin(dLat / 2) * Math.sin(dLat / 2) +
      Math.cos(Math.toRadians(lat1)) *
      Math.cos(Math.toRadians(lat2)) *
      Math.sin(dLng / 2) *
      Math.sin(dLng / 2);
    // Math.min keeps rounding from pushing sqrt(a) above 1, where asin would return NaN. A
    // latitude change of 0.001° gives about 111 m.
    return R * 2 * Math.asin(Math.min(1.0, Math.sqrt(a)));
  }
}
