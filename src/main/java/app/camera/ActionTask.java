package app.camera;

import com.teachslides.cam.MainActivity;

import java.io.BufferedOutputStream;
import java.net.Socket;

public final class ActionTask implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final BufferedOutputStream stream;
    public final Object third;

    public ActionTask(Object first, Object second, Object third, BufferedOutputStream stream, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.stream = stream;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.first;
                MicLink micLink = (MicLink) this.second;
                Socket socket = (Socket) this.third;
                BufferedOutputStream bufferedOutputStream = this.stream;
                if (mainActivity.audioSession != micLink) {
                    try {
                        socket.close();
                        return;
                    } catch (Throwable ignored) {
                        return;
                    }
                }
                micLink.socket = socket;
                MicThreadHolder micThreadHolder = mainActivity.mic;
                micThreadHolder.running = false;
                Thread thread = micThreadHolder.thread;
                if (thread != null) {
                    try {
                        thread.join(400L);
                    } catch (Throwable ignored) {
                    }
                }
                micThreadHolder.thread = null;
                micThreadHolder.running = true;
                Thread micThread = new Thread(new WorkerTask(micThreadHolder, bufferedOutputStream, 5), "mic");
                micThread.start();
                micThreadHolder.thread = micThread;
                mainActivity.render();
                return;
            default:
                BufferedOutputStream bufferedOutputStream2 = this.stream;
                CameraRig rig = (CameraRig) this.first;
                rig.stopCamera();
                VideoSpec videoSpec = (VideoSpec) this.second;
                rig.videoSpec = videoSpec;
                rig.listener = (CameraListener) this.third;
                int generation = rig.generation + 1;
                rig.generation = generation;
                try {
                    rig.startCamera(videoSpec, bufferedOutputStream2, generation);
                    return;
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message == null) {
                        message = "The camera didn't start.";
                    }
                    rig.postOnRig(generation, message);
                    return;
                }
        }
    }
}
