/*
 * Runs on the main thread a task chosen by mode, reading message as either an error text or a
 * session id. Mode 0 reports the text to the control channel for the current audio session and
 * stops audio. Modes 1 and 2 stop the audio or video session, and mode 3 requests a sync frame,
 * but only when the current session's id equals the given id. Any other mode resets the views and
 * shows the text. Because the ids must match, a task posted for one session has no effect once a
 * session with another id is current.
 */
package app.camera;

import com.teachslides.cam.MainActivity;

import java.util.Objects;

import org.json.JSONObject;

/** Session tasks posted to the main thread, given an error message or a session id. */
public final class ErrorNotifier implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String message;

    public ErrorNotifier(MainActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override public final void run() {
        try {
            MainActivity a = this.activity;
            String sid = this.message;
            int kind = this.mode;
            if (kind == 0) {
                MicLink microphoneSession = a.audioSession;
                // With no audio session, mode 0 drops the message and sends nothing.
                if (microphoneSession != null) {
                    ControlChannel control = a.control;
                    JSONObject put = new JSONObject().put("t", "error").put("sid", microphoneSession.sid).put("msg", sid);
                    control.send(put);
                    a.stopAudio();
                }
                return;
            }
            if (kind != 1) {
                if (kind != 2) {
                    if (kind != 3) {
                        a.resetViews();
                        a.showMessage(sid);
                    } else {
                        Stream session = a.session;
                        // Stays null when there is no session or no request, and Objects.equals
                        // then matches only a null id.
                        String associatedSessionId = null;
                        if (session != null) {
                            StartCommand request = session.request;
                            String requestSessionId = request != null ? request.sid : null;
                            associatedSessionId = requestSessionId;
                        }
                        if (Objects.equals(associatedSessionId, sid)) {
                            CameraRig rig = a.rig;
                            rig.requestSyncFrame();
                        }
                    }
                } else {
                    Stream session = a.session;
                    String associatedSessionId = null;
                    if (session != null) {
                        StartCommand request = session.request;
                        String requestSessionId = request != null ? request.sid : null;
                        associatedSessionId = requestSessionId;
                    }
                    if (Objects.equals(associatedSessionId, sid)) {
                        a.stopSession();
                    }
                }
            } else {
                MicLink microphoneSession = a.audioSession;
                if (Objects.equals(microphoneSession != null ? microphoneSession.sid : null, sid)) {
                    a.stopAudio();
                }
            }
        } catch (Throwable t) {
            // Rethrows any throwable unchanged through the unchecked helper.
            throw rethrow(t);
        }
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
