/*
 * Feeds made-up fixes to Sampler and checks which ones it keeps and which request interval it asks
 * for.
 */
package in.renrolix.app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SamplerTest {

  private final Sampler sampler = new Sampler();

  /**
   * Longitude stays at 73.85 and seconds become milliseconds, so distances come from latitude
   * alone: 0.001 degree is about 111 m.
   */
  private boolean offer(double lat, float accuracy, float speed, long seconds) {
    return sampler.offer(new Sampler.Fix(lat, 73.85, accuracy, speed, seconds * 1000));
  }

  @Test
  public void accuracyGateThenFirstFixKeptThenOutOfOrderDropped() {
    // Accuracy 0 and 100.5 m fail, and 100 m passes, so the upper bound is inclusive.
    assertFalse(offer(18.5, 0f, 0f, 10));
    assertFalse(offer(18.5, 100.5f, 0f, 10));
    assertTrue(offer(18.5, 100f, 0f, 10));
    assertFalse(offer(18.6, 10f, 20f, 10));
    assertFalse(offer(18.6, 10f, 20f, 5));
  }

  @Test
  public void movingKeepsAFixEveryMinuteLessSlackOrEveryFiveHundredMetres() {
    offer(18.5, 10f, 10f, 0);
    assertFalse(offer(18.5, 10f, 10f, 54));
    assertTrue(offer(18.5, 10f, 10f, 55));
    // From the fix kept at 55 s, 18.503 is about 333 m away after 10 s and is dropped; 18.505 is
    // about 556 m away and is kept after only 15 s.
    assertFalse(offer(18.503, 10f, 10f, 65));
    assertTrue(offer(18.505, 10f, 10f, 70));
  }

  @Test
  public void threeStillFixesStopThenAFixEveryFiveMinutesUntilMovingAgain() {
    offer(18.5, 10f, 0f, 0);
    offer(18.5, 10f, 0f, 30);
    assertTrue(offer(18.5, 10f, 0f, 60));
    assertEquals(Sampler.REQUEST_MOVING_MS, sampler.requestIntervalMs());
    assertFalse(offer(18.5, 10f, 0f, 120));
    assertTrue(sampler.isStopped());
    assertEquals(Sampler.REQUEST_STOPPED_MS, sampler.requestIntervalMs());

    // Stopped spacing counts from the last kept fix at 60 s: 354 s is 294 s later and is dropped,
    // while 355 s reaches the 295 s mark.
    assertFalse(offer(18.5, 10f, 0f, 354));
    assertTrue(offer(18.5, 10f, 0f, 355));
    assertFalse(offer(18.5, 10f, 0.5f, 400));

    // 18.5008 is about 89 m from the stopped spot, and that move ends the stop; 0.5 m/s alone at
    // 400 s gave no kept fix.
    assertTrue(offer(18.5008, 10f, 0.5f, 420));
    assertFalse(sampler.isStopped());
    assertEquals(Sampler.REQUEST_MOVING_MS, sampler.requestIntervalMs());
  }
}
