package app.camera;

import com.teachslides.cam.MainActivity;

public final class ModeApplier implements Runnable {
    public final MainActivity activity;
    public final CameraCaps caps;
    public final Stream stream;

    public ModeApplier(MainActivity mainActivity, Stream stream, CameraCaps cameraCaps) {
        this.activity = mainActivity;
        this.stream = stream;
        this.caps = cameraCaps;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.session == this.stream) {
            mainActivity.cameraCaps = this.caps;
            mainActivity.render();
        }
    }
}
