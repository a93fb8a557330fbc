/*
 * Maps an action code to one click behaviour. For codes 0 to 8, target is the MainActivity: stop
 * preview, open tethering settings, ask the PC to switch camera, apply control changes with a
 * toast, toggle or hide the quality card, or dim and undim. Any other code calls target as a
 * Function0. Every exception, checked ones included, leaves onClick unchanged through rethrow.
 */
package app.camera;

import android.content.Intent;
import android.view.View;

import com.teachslides.cam.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

import org.json.JSONObject;

public final class ControlClick implements View.OnClickListener {
  public final int action;
  /**
   * Holds the MainActivity for actions 0 to 8 and a Function0 for any other action. A mismatch
   * fails with ClassCastException when the click happens.
   */
  public final Object target;

  public ControlClick(int action, Object target) {
    this.action = action;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    try {
      switch (action) {
        case 0:
        {
          ((MainActivity) target).stopPreview();
          break;
        }
        case 1:
        {
          MainActivity activity = (MainActivity) target;
          // Settings screens are tried from the most specific tethering page down to the general
          // settings page.
          Iterator it = CollectionsKt.listOf(new Intent[]{new Intent().setClassName("com.android.settings", "com.android.settings.TetherSettings"), new Intent().setClassName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity"), new Intent("android.settings.WIRELESS_SETTINGS"), new Intent("android.settings.SETTINGS")}).iterator();
          while (it.hasNext()) {
            Object next = it.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            Intent intent = (Intent) next;
            try {
              // The first intent that starts shows the toast and stops the loop. A failure moves
              // on to the next intent, and if none starts the click does nothing visible.
              activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
              activity.showToast("Plug in the cable and turn on USB tethering");
              return;
            } catch (Exception ignored) {
              continue;
            }
          }
          return;
        }
        case 2:
        {
          MainActivity activity = (MainActivity) target;
          Stream stream = activity.session;
          if (stream != null) {
            String facing = stream.request.facing;
            // "front" becomes "back", and any other value becomes "front".
            String nextFacing = facing.equals("front") ? "back" : "front";
            CameraSession cameras = activity.cameras;
            if (cameras == null) {
              Intrinsics.throwUninitializedPropertyAccessException("cameras");
              throw null;
            }
            // The switch is only asked for when this phone has a camera with that facing.
            if (!cameras.idToFacing.containsKey(nextFacing)) {
              activity.showToast("This phone has one camera TeachSlides can use.");
            } else {
              ControlChannel control = activity.control;
              if (control == null) {
                Intrinsics.throwUninitializedPropertyAccessException("control");
                throw null;
              }
              // The PC is asked to switch, rather than the phone changing camera locally.
              JSONObject put = new JSONObject().put("t", "switch").put("facing", nextFacing);
              Intrinsics.checkNotNullExpressionValue(put, "put(...)");
              control.send(put);
            }
          }
          break;
        }
        case 3:
        {
          ((MainActivity) target).applyControls(new CodecCapsProvider(2));
          break;
        }
        case 4:
        {
          MainActivity activity = (MainActivity) target;
          activity.applyControls(new CodecCapsProvider(1));
          CameraRig rig = activity.rig;
          if (rig == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rig");
            throw null;
          }
          // The lock state is read after applyControls, so the toast reports the new state.
          activity.showToast(rig.controls.locked ? "Focus and brightness locked" : "Focus and brightness follow the picture again");
          break;
        }
        case 5:
        {
          MainActivity activity = (MainActivity) target;
          View view2 = activity.qualityCard;
          if (view2 != null) {
            // Toggles the quality card between visible and gone, then shows the quality options.
            view2.setVisibility(view2.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            activity.showQualityOptions();
            return;
          } else {
            Intrinsics.throwUninitializedPropertyAccessException("qualityCard");
            throw null;
          }
        }
        case 6:
        {
          MainActivity activity = (MainActivity) target;
          View view3 = activity.qualityCard;
          if (view3 != null) {
            view3.setVisibility(View.GONE);
            return;
          } else {
            Intrinsics.throwUninitializedPropertyAccessException("qualityCard");
            throw null;
          }
        }
        case 7:
        {
          ((MainActivity) target).setDimmed(true);
          return;
        }
        case 8:
        {
          ((MainActivity) target).setDimmed(false);
          return;
        }
        default:
        {
          ((Function0) target).invoke();
          return;
        }
      }
    } catch (Throwable failure) {
      // onClick can't declare checked exceptions, so rethrow passes them through unchanged and
      // unwrapped.
      throw rethrow(failure);
    }
  }

  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original throwable is thrown as it is.
    throw (T) thrown;
  }
}
