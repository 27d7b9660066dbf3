/*
 * Launches MainActivity under Robolectric and checks that the Tracking plugin is registered and
 * loaded, and that the decor view takes the window insets as its padding, with the keyboard
 * setting the bottom.
 */
package in.renrolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchRegistersAndLoadsTrackingPlugin() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // status reads queue.count(), and the queue is only created in the plugin's load(), so a
    // non-null result shows load ran.
    assertNotNull(activity.call("Tracking", "status", new JSObject()).getResult());
  }

  @Test
  public void insetsPadDecorViewAndKeyboardRaisesBottom() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    View root = activity.getWindow().getDecorView();
    WindowInsets.Builder insets = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 60, 0, 0))
        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
        .setInsets(WindowInsets.Type.displayCutout(), Insets.of(20, 0, 0, 0));

    root.dispatchApplyWindowInsets(insets.build());
    // Each side comes from its own inset type: left 20 from the cutout, top 60 from the status
    // bar, bottom 48 from the navigation bar.
    assertEquals(20, root.getPaddingLeft());
    assertEquals(60, root.getPaddingTop());
    assertEquals(48, root.getPaddingBottom());

    // With the keyboard visible at 900 px, the bottom padding becomes 900 instead of adding it to
    // the bar's 48.
    root.dispatchApplyWindowInsets(insets
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900))
        .setVisible(WindowInsets.Type.ime(), true)
        .build());
    assertEquals(900, root.getPaddingBottom());
  }
}
