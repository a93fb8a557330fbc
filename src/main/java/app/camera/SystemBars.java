package app.camera;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class SystemBars {

  /** Lets the content draw behind the system bars. */
  public static void enableEdgeToEdge(Window window) {
    window.setDecorFitsSystemWindows(false);
  }

  /** System bars show transiently when swiped in. */
  public static void setTransientBarsBehavior(WindowInsetsController controller) {
    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }
}
