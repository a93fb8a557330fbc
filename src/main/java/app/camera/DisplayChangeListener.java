package app.camera;

import android.hardware.display.DisplayManager;

import com.teachslides.cam.MainActivity;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final MainActivity activity;

    public DisplayChangeListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayAdded(int displayId) {
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayChanged(int displayId) {
        MainActivity mainActivity = this.activity;
        CameraRig rig = mainActivity.rig;
        rig.displayRotation = mainActivity.getDisplayRotation();
        this.activity.requestCameraSwitch();
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayRemoved(int displayId) {
    }
}
