package in.renrolix.app.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Offline-first buffer for GPS points, stored in SQLite. Each point gets a
 * random client_id when it is queued.
 */
final class PointQueue extends SQLiteOpenHelper {

  // Maximum number of rows kept; the oldest are dropped beyond this.
  static final int MAX_ROWS = 6000;
  // Points older than two days are dropped regardless of row count.
  static final long MAX_AGE_MS = 2L * 24 * 60 * 60 * 1000;

  /**
   * The application context is used so the helper does not hold an activity. Version 1 must be
   * raised together with onUpgrade whenever the schema changes.
   */
  PointQueue(Context context) {
    super(context.getApplicationContext(), "bilty-tracking.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(
      "CREATE TABLE points (" +
        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "trip TEXT NOT NULL, " +
        "client_id TEXT NOT NULL, " +
        "lat REAL NOT NULL, " +
        "lng REAL NOT NULL, " +
        "accuracy_m INTEGER, " +
        "speed_kmh INTEGER, " +
        "heading INTEGER, " +
        "battery_pct INTEGER, " +
        "recorded_at INTEGER NOT NULL" +
        ")"
    );
    // This index matches the trip filter and recorded_at ordering used by oldest().
    db.execSQL("CREATE INDEX ix_points_trip ON points (trip, recorded_at)");
  }

  /** Insert one point and enforce the row cap. */
  synchronized void add(
    String trip,
    double lat,
    double lng,
    Integer accuracy,
    Integer speedKmh,
    Integer heading,
    Integer battery,
    long recordedAtMs
  ) {
    ContentValues v = new ContentValues();
    v.put("trip", trip);
    // A fresh client_id is made on every insert, so adding the same fix twice gives two distinct
    // ids.
    v.put("client_id", UUID.randomUUID().toString());
    v.put("lat", lat);
    v.put("lng", lng);
    v.put("accuracy_m", accuracy);
    v.put("speed_kmh", speedKmh);
    v.put("heading", heading);
    v.put("battery_pct", battery);
    v.put("recorded_at", recordedAtMs);

    SQLiteDatabase db = getWritableDatabase();
    // The trim runs after the insert, so the table never holds more than MAX_ROWS after add
    // returns. The cap counts all trips together. "Oldest" here means lowest id, which is
    // insertion order, not recorded_at. LIMIT -1 OFFSET 6000 selects every row past the newest
    // 6000.
    db.insert("points", null, v);
    // Keep only the newest MAX_ROWS.
    db.execSQL(
      "DELETE FROM points WHERE id IN (SELECT id FROM points ORDER BY id DESC LIMIT -1 OFFSET " +
        MAX_ROWS +
        ")"
    );
  }

  /** Oldest queued points for one trip, up to limit. */
  synchronized List<Point> oldest(String trip, int limit) {
    List<Point> out = new ArrayList<>();
    // Ties on recorded_at fall back to id, so the order stays stable between calls. In SQLite a
    // negative limit means no cap, and 0 returns nothing.
    String sql =
      "SELECT id, client_id, lat, lng, accuracy_m, speed_kmh, heading, battery_pct, recorded_at " +
        "FROM points WHERE trip = ? ORDER BY recorded_at ASC, id ASC LIMIT " +
        limit;
    try (Cursor c = getReadableDatabase().rawQuery(sql, new String[] { trip })) {
      while (c.moveToNext()) {
        // isNull is checked first because getInt returns 0 for NULL, and a missing reading must
        // stay null, not 0.
        out.add(
          new Point(
            c.getLong(0),
            c.getString(1),
            c.getDouble(2),
            c.getDouble(3),
            c.isNull(4) ? null : c.getInt(4),
            c.isNull(5) ? null : c.getInt(5),
            c.isNull(6) ? null : c.getInt(6),
            c.isNull(7) ? null : c.getInt(7),
            c.getLong(8)
          )
        );
      }
    }
    return out;
  }

  /** Distinct trip codes that still have queued points. */
  synchronized List<String> trips() {
    List<String> out = new ArrayList<>();
    try (Cursor c = getReadableDatabase().rawQuery("SELECT DISTINCT trip FROM points", null)) {
      while (c.moveToNext()) out.add(c.getString(0));
    }
    return out;
  }

  /** Remove points by id. */
  synchronized void delete(List<Point> points) {
    // An empty list returns before touching the database.
    if (points.isEmpty()) return;
    StringBuilder ids = new StringBuilder();
    for (Point p : points) {
      if (ids.length() > 0) ids.append(',');
      ids.append(p.id);
    }
    // The ids come from the table as longs and are joined like "3,7,9". Ids already gone match
    // nothing.
    getWritableDatabase().execSQL("DELETE FROM points WHERE id IN (" + ids + ")");
  }

  /** Drop a whole trip's queue. */
  synchronized void clearTrip(String trip) {
    getWritableDatabase().delete("points", "trip = ?", new String[] { trip });
  }

  /** Drop everything. */
  synchronized void clearAll() {
    getWritableDatabase().delete("points", null, null);
  }

  /** Discard points older than MAX_AGE_MS. */
  synchronized void pruneOld(long nowMs) {
    // MAX_AGE_MS is 172,800,000. Rows with recorded_at strictly below now minus that are dropped,
    // so a point exactly two days old survives.
    long cutoff = nowMs - MAX_AGE_MS;
    getWritableDatabase().delete("points", "recorded_at < ?", new String[] { String.valueOf(cutoff) });
  }

  synchronized int count() {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM points", null)) {
      // An empty result gives 0.
      return c.moveToFirst() ? c.getInt(0) : 0;
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // v1 is the first schema; nothing to migrate yet.
  }

  /** A queued GPS point. */
  static final class Point {

    final long id;
    final String clientId;
    final double lat;
    final double lng;
    final Integer accuracyM;
    final Integer speedKmh;
    final Integer heading;
    final Integer batteryPct;
    final long recordedAt;

    Point(
      long id,
      String clientId,
      double lat,
      double lng,
      Integer accuracyM,
      Integer speedKmh,
      Integer heading,
      Integer batteryPct,
      long recordedAt
    ) {
      this.id = id;
      this.clientId = clientId;
      this.lat = lat;
      this.lng = lng;
      this.accuracyM = accuracyM;
      this.speedKmh = speedKmh;
      this.heading = heading;
      this.batteryPct = batteryPct;
      this.recordedAt = recordedAt;
    }
  }
}
