/*
 * Checks PointQueue's storage rules on a database in Robolectric's app context: reads are per trip
 * and oldest first, the table holds at most MAX_ROWS rows, and pruning removes points older than
 * MAX_AGE_MS.
 */
package in.renrolix.app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PointQueueTest {

  private final PointQueue queue = new PointQueue(RuntimeEnvironment.getApplication());

  @After
  public void tearDown() {
    queue.close();
  }

  @Test
  public void oldestFirstPerTripWithMissingReadingsLeftNull() {
    queue.add("trip-a", 18.5, 73.8, 10, 40, 90, 70, 3_000);
    queue.add("trip-a", 18.5, 73.8, null, null, null, null, 1_000);
    queue.add("trip-b", 19.0, 72.8, 10, 40, 90, 70, 500);
    queue.add("trip-a", 18.5, 73.8, 10, 40, 90, 70, 2_000);

    // trip-b's point at 500 is the earliest overall but belongs to another trip, and the 3000 row
    // was inserted first yet sorts last, so the result is 1000 then 2000 by recordedAt.
    List<PointQueue.Point> oldest = queue.oldest("trip-a", 2);

    assertEquals(2, oldest.size());
    assertEquals(1_000, oldest.get(0).recordedAt);
    assertEquals(2_000, oldest.get(1).recordedAt);
    assertNull(oldest.get(0).accuracyM);
    assertNull(oldest.get(0).speedKmh);
    assertNull(oldest.get(0).heading);
    assertNull(oldest.get(0).batteryPct);
  }

  @Test
  public void rowCapDropsTheEarliestInserted() {
    SQLiteDatabase db = queue.getWritableDatabase();
    // The MAX_ROWS + 1 inserts run in one transaction so they commit together rather than one by
    // one.
    db.beginTransaction();
    for (int i = 0; i <= PointQueue.MAX_ROWS; i++) queue.add("trip-a", 18.5, 73.8, 10, 40, 90, 70, i);
    db.setTransactionSuccessful();
    db.endTransaction();

    assertEquals(PointQueue.MAX_ROWS, queue.count());
    // recordedAt is the loop index here, so an oldest of 1 shows that the row inserted first (0)
    // was the one dropped.
    assertEquals(1, queue.oldest("trip-a", 1).get(0).recordedAt);
  }

  @Test
  public void pruneDropsPointsOlderThanTwoDays() {
    long now = 10 * PointQueue.MAX_AGE_MS;
    queue.add("trip-a", 18.5, 73.8, 10, 40, 90, 70, now - PointQueue.MAX_AGE_MS - 1);
    queue.add("trip-a", 18.5, 73.8, 10, 40, 90, 70, now - PointQueue.MAX_AGE_MS);

    // At the boundary, a point exactly MAX_AGE_MS old stays and one a millisecond older goes; now
    // is far enough past zero that both times stay positive.
    queue.pruneOld(now);

    assertEquals(1, queue.count());
    assertEquals(now - PointQueue.MAX_AGE_MS, queue.oldest("trip-a", 5).get(0).recordedAt);
  }
}
