/*
 * Runs off the main thread. It opens a TCP connection to the StartCommand's host and port, writes
 * one JSON header line with type, device id, key and session id, and posts StreamStarter with the
 * socket and buffered stream so streaming continues on the main thread. If any Exception occurs,
 * it closes the socket, sends an error for the session id over the control channel, and posts
 * ActivityRefresh mode 0.
 */
package app.camera;

import app.settings.SettingsStore;

import com.teachslides.cam.MainActivity;

import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import kotlin.text.Charsets;

import org.json.JSONObject;

/** Opens the video socket to the session's host, sends the stream header and hands the socket to the main thread. */
public final class VideoUploader implements Runnable {
    public final StartCommand settings;
    public final MainActivity activity;
    public final Stream session;
    public final int width;
    public final int height;

    public VideoUploader(StartCommand settings, MainActivity activity, Stream session, int width, int height) {
        this.settings = settings;
        this.activity = activity;
        this.session = session;
        this.width = width;
        this.height = height;
    }

    @Override public final void run() {
        try {
            String str = settings.sid;
            MainActivity a = activity;
            Stream s = session;
            int w = width;
            int h = height;
            Socket socket = new Socket();
            try {
                // Disables Nagle's algorithm so small writes go out at once, and asks for a 1 MiB
                // send buffer.
                socket.setTcpNoDelay(true);
                socket.setSendBufferSize(1048576);
                // Waits at most 3000 ms to connect; a timeout or refusal goes to the catch block.
                socket.connect(new InetSocketAddress(settings.host, settings.port), 3000);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream(), 262144);
                JSONObject put = new JSONObject().put("t", "video");
                SettingsStore prefs = a.prefs;
                // The header is the JSON object followed by a newline and encoded as UTF-8, so it
                // forms one complete line before any later data.
                byte[] bytes = (put.put("id", prefs.deviceId).put("key", settings.key).put("sid", str) + "\n").getBytes(Charsets.UTF_8);
                bufferedOutputStream.write(bytes);
                // Flushes so the header leaves the 256 KiB buffer before the stream is handed
                // over.
                bufferedOutputStream.flush();
                a.handler.post(new StreamStarter(a, s, socket, settings, w, h, bufferedOutputStream));
            } catch (Exception e) {
                try { socket.close(); } catch (Throwable ignored) {}
                ControlChannel control = a.control;
                JSONObject error = new JSONObject().put("t", "error").put("sid", str).put("msg", "The phone couldn't send its picture to LessonBoard.");
                control.send(error);
                a.handler.post(new ActivityRefresh(a, s, 0));
            }
        } catch (Throwable t) {
            // Errors and any exception thrown inside the catch block reach here and are rethrown
            // unchanged.
            throw rethrow(t);
        }
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
