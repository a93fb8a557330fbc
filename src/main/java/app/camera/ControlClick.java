package app.camera;

import android.content.Intent;
import android.view.View;

import com.teachslides.cam.MainActivity;

import actions.ClickAction;
import checks.NullChecks;
import collections.Lists;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class ControlClick implements View.OnClickListener {
  public final int action;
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
          int i = MainActivity.REQUEST_CODE;
          ((MainActivity) target).stopPreview();
          break;
        }
        case 1:
        {
          int i2 = MainActivity.REQUEST_CODE;
          MainActivity activity = (MainActivity) target;
          Iterator it = Lists.listOf(new Intent[]{new Intent().setClassName("com.android.settings", "com.android.settings.TetherSettings"), new Intent().setClassName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity"), new Intent("android.settings.WIRELESS_SETTINGS"), new Intent("android.settings.SETTINGS")}).iterator();
          while (it.hasNext()) {
            Object next = it.next();
            NullChecks.checkValueNotNull(next, "next(...)");
            Intent intent = (Intent) next;
            try {
              activity.startActivity(intent.addFlags(268435456));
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
            String nextFacing = facing.equals("front") ? "back" : "front";
            CameraList cameras = activity.cameras;
            if (cameras == null) {
              NullChecks.throwUninitialized("cameras");
              throw null;
            }
            if (!((LinkedHashMap) cameras.byFacing).containsKey(nextFacing)) {
              activity.showToast("This phone has one camera TeachSlides can use.");
            } else {
              ControlChannel control = activity.control;
              if (control == null) {
                NullChecks.throwUninitialized("control");
                throw null;
              }
              JSONObject put = new JSONObject().put("t", "switch").put("facing", nextFacing);
              NullChecks.checkValueNotNull(put, "put(...)");
              control.send(put);
            }
          }
          break;
        }
        case 3:
        {
          int i3 = MainActivity.REQUEST_CODE;
          SortOrder sort = new SortOrder(2);
          ((MainActivity) target).applyControls(sort);
          break;
        }
        case 4:
        {
          MainActivity activity = (MainActivity) target;
          int i4 = MainActivity.REQUEST_CODE;
          activity.applyControls(new SortOrder(1));
          CameraRig rig = activity.rig;
          if (rig == null) {
            NullChecks.throwUninitialized("rig");
            throw null;
          }
          activity.showToast(rig.controls.locked ? "Focus and brightness locked" : "Focus and brightness follow the picture again");
          break;
        }
        case 5:
        {
          MainActivity activity = (MainActivity) target;
          View view2 = activity.qualityCard;
          if (view2 != null) {
            view2.setVisibility(view2.getVisibility() != 0 ? 0 : 8);
            activity.showQualityOptions();
            return;
          } else {
            NullChecks.throwUninitialized("qualityCard");
            throw null;
          }
        }
        case 6:
        {
          MainActivity activity = (MainActivity) target;
          View view3 = activity.qualityCard;
          if (view3 != null) {
            view3.setVisibility(8);
            return;
          } else {
            NullChecks.throwUninitialized("qualityCard");
            throw null;
          }
        }
        case 7:
        {
          int i5 = MainActivity.REQUEST_CODE;
          ((MainActivity) target).setDimmed(true);
          return;
        }
        case 8:
        {
          int i7 = MainActivity.REQUEST_CODE;
          ((MainActivity) target).setDimmed(false);
          return;
        }
        default:
        {
          int i6 = MainActivity.REQUEST_CODE;
          ((ClickAction) target).perform();
          return;
        }
      }
    } catch (Throwable failure) {
      throw rethrow(failure);
    }
  }

  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
