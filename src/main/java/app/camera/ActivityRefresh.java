package app.camera;

import com.teachslides.cam.MainActivity;

public final class ActivityRefresh implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Stream stream;

    public ActivityRefresh(MainActivity mainActivity, Stream stream, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.stream = stream;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                if (mainActivity.session == this.stream) {
                    mainActivity.stopSession();
                    return;
                }
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                if (mainActivity2.session == this.stream) {
                    mainActivity2.stopSession();
                    return;
                }
                return;
        }
    }
}
