package app.camera;

import com.teachslides.cam.MainActivity;

public final class ControlMessageHandler implements CameraListener {
    public final MainActivity activity;

    public ControlMessageHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // app.camera.CameraListener
    public void onResult(CameraCaps cameraCaps) {
    }

    @Override // app.camera.CameraListener
    public void onError(String message) {
        MainActivity mainActivity = this.activity;
        mainActivity.handler.post(new ErrorNotifier(mainActivity, message, 4));
    }

    @Override // app.camera.CameraListener
    public void onText(String text) {
        PcTarget target = CaptureUtils.parseUrl(text);
        if (target == null) {
            return;
        }
        MainActivity mainActivity = this.activity;
        mainActivity.handler.post(new WorkerTask(mainActivity, target, 4));
    }

    public void onStatus(ConnectionState status) {
        MainActivity mainActivity = this.activity;
        mainActivity.handler.post(new WorkerTask(mainActivity, status, 2));
    }
}
