package app.camera;

import com.teachslides.cam.MainActivity;

import java.io.BufferedOutputStream;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public final class StreamStarter implements Runnable {
    public final MainActivity activity;
    public final Stream link;
    public final Socket socket;
    public final StartCommand request;
    public final int width;
    public final int height;
    public final BufferedOutputStream stream;

    public StreamStarter(MainActivity mainActivity, Stream link, Socket socket, StartCommand startCommand, int width, int height, BufferedOutputStream bufferedOutputStream) {
        this.activity = mainActivity;
        this.link = link;
        this.socket = socket;
        this.request = startCommand;
        this.width = width;
        this.height = height;
        this.stream = bufferedOutputStream;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            MainActivity mainActivity = this.activity;
            Stream current = mainActivity.session;
            Stream link = this.link;
            Socket socket = this.socket;
            if (current != link) {
                try {
                    socket.close();
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            }
            link.socket = socket;
            CameraRig rig = mainActivity.rig;
            StartCommand startCommand = this.request;
            String facing = startCommand.facing;
            int fps = startCommand.fps;
            int width = this.width;
            int height = this.height;
            int bitrate = startCommand.bitrate;
            VideoSpec videoSpec = new VideoSpec(facing, width, height, fps, bitrate, false);
            CameraSession cameraSession = new CameraSession(mainActivity, startCommand, link);
            BufferedOutputStream bufferedOutputStream = this.stream;
            rig.rigHandler.post(new ActionTask(rig, videoSpec, cameraSession, bufferedOutputStream, 1));
            ControlChannel phoneLink = mainActivity.control;
            JSONObject started = new JSONObject().put("t", "started").put("sid", startCommand.sid).put("w", width).put("h", height).put("fps", startCommand.fps).put("bitrate", startCommand.bitrate);
            phoneLink.send(started);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
