package app.camera;

import com.teachslides.cam.MainActivity;

import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.SettingsStore;

public final class MicLinkConnector implements Runnable {
    public final MainActivity activity;
    public final String host;
    public final MicLink link;
    public final int port;
    public final String key;
    public final String sid;

    public MicLinkConnector(String host, int port, MainActivity mainActivity, String key, String sid, MicLink micLink) {
        this.host = host;
        this.port = port;
        this.activity = mainActivity;
        this.key = key;
        this.sid = sid;
        this.link = micLink;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String host = this.host;
        int port = this.port;
        MainActivity mainActivity = this.activity;
        String key = this.key;
        String sid = this.sid;
        MicLink micLink = this.link;
        try {
            try {
                Socket socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(host, port), 3000);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream(), 8192);
                JSONObject hello = new JSONObject().put("t", "audio");
                SettingsStore settingsStore = mainActivity.prefs;
                // One JSON header line, then raw audio follows on the same socket
                String line = hello.put("id", settingsStore.deviceId).put("key", key).put("sid", sid).put("rate", 48000).put("ch", 1) + "\n";
                byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                bufferedOutputStream.write(bytes);
                bufferedOutputStream.flush();
                mainActivity.handler.post(new ActionTask(mainActivity, micLink, socket, bufferedOutputStream, 0));
            } catch (Exception e) {
                ControlChannel phoneLink = mainActivity.control;
                JSONObject error = new JSONObject().put("t", "error").put("sid", sid).put("msg", "The phone couldn't send its sound to LessonBoard.");
                phoneLink.send(error);
                mainActivity.handler.post(new WorkerTask(mainActivity, micLink, 1));
            }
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
