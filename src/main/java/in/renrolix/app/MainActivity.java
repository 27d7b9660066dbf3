package in.renrolix.app;

import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import in.renrolix.app.tracking.TrackingPlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register the background-tracking plugin before the bridge starts.
    registerPlugin(TrackingPlugin.class);
    // Capacitor registers plugins when the bridge is created in super.onCreate, so moving this
    // call below it would leave TrackingPlugin out.
    super.onCreate(savedInstanceState);

    // Apply the system bar and display cutout insets as padding on the
    // decor view. While the keyboard is open the bottom padding is the
    // larger of the keyboard and bar insets, so the bottom of the content
    // stays above the keyboard. The handled insets are consumed.
    final View root = getWindow().getDecorView();
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      Insets bars = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
      );
      Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
      boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());

      // With the keyboard open, bottom padding is max(ime, bars): for bars.bottom 48 and
      // ime.bottom 900 it is 900. With the keyboard closed it is 48.
      view.setPadding(
        bars.left,
        bars.top,
        bars.right,
        imeVisible ? Math.max(ime.bottom, bars.bottom) : bars.bottom
      );
      // Returning zeroed insets keeps child views from applying the same insets a second time.
      return new WindowInsetsCompat.Builder(insets)
        .setInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(), Insets.NONE)
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
        .build();
    });
  }
}
