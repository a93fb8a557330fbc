package app.camera;

import android.content.pm.PackageManager;

import com.teachslides.cam.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class MicStarter implements Runnable {
    public final MainActivity activity;
    public final String sid;
    public final String host;
    public final int port;
    public final String key;

    public MicStarter(MainActivity mainActivity, String sid, String host, int port, String key) {
        this.activity = mainActivity;
        this.sid = sid;
        this.host = host;
        this.port = port;
        this.key = key;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            MainActivity mainActivity = this.activity;
            mainActivity.stopAudio();
            boolean granted = mainActivity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
            String sid = this.sid;
            if (!granted) {
                ControlChannel phoneLink = mainActivity.control;
                JSONObject error = new JSONObject().put("t", "error").put("sid", sid).put("msg", "Allow the microphone in LessonBoard Lens on the phone, then pick it again.");
                phoneLink.send(error);
                mainActivity.pendingPermissionAction = "mic";
                mainActivity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, MainActivity.MIC_REQUEST_CODE);
                return;
            }
            MicLink micLink = new MicLink(sid);
            mainActivity.audioSession = micLink;
            String key = this.key;
            String host = this.host;
            int port = this.port;
            MicLinkConnector micLinkConnector = new MicLinkConnector(host, port, mainActivity, key, sid, micLink);
            new Thread(micLinkConnector, "mic-link").start();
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
