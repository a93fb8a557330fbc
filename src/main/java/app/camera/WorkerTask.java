/*
 * Runs one of several short jobs, chosen by an integer kind, on whichever thread executes it. Kind
 * 0 listens for UDP announcements and passes each sender's address and id to the control channel,
 * 1 stops the microphone, 2 shows a new connection state, 3 starts a video stream, 4 calls the
 * activity's connect, 5 pumps microphone samples into a stream, and any other value reapplies
 * camera control values. The activity constructor serves the kinds that cast owner to the
 * activity, and the other constructor serves those that cast it to a stream or camera rig. Any
 * throwable leaving a job is rethrown unchecked.
 */
package app.camera;

import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.teachslides.cam.MainActivity;

import java.io.BufferedOutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;

/**
 * A single {@link Runnable} for several small jobs, chosen by {@link #kind}.
 */
public final class WorkerTask implements Runnable {
    /** Which job {@link #run()} does. */
    public final int kind;

    /** The object the job acts on: the activity, the microphone's output stream or the camera recorder. */
    public final Object owner;

    /** The job's input. */
    public final Object holder;

    /**
     * Kinds 0 to 4 cast owner to MainActivity, so they must be built with this constructor. Its
     * payload comes second here but first in the other constructor.
     */
    public WorkerTask(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.owner = activity;
        this.holder = payload;
    }

    /** For the jobs whose owner isn't the activity. */
    public WorkerTask(Object payload, Object owner, int kind) {
        // Kind 5 expects a BufferedOutputStream owner with a MicThreadHolder holder. Any kind
        // above 5 expects a CameraRig owner with a ControlValues holder.
        this.kind = kind;
        this.holder = payload;
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
        // Each case casts owner and holder to the types its job needs, so a mismatched pairing
        // fails with ClassCastException, which is rethrown unchecked at the end.
        switch (kind) {
            case 0: {
            /* Listens for UDP beacons announcing PCs. */
            ControlChannel control = (ControlChannel) holder;
            // The multicast lock is created only if the Wi-Fi service exists; it lets the Wi-Fi
            // stack pass multicast packets up while listening.
            android.net.wifi.WifiManager wifi = ((MainActivity) owner).getApplicationContext()
                    .getSystemService(android.net.wifi.WifiManager.class);
            Object lockRaw;
            try {
                android.net.wifi.WifiManager.MulticastLock mc = null;
                if (wifi != null) {
                    mc = wifi.createMulticastLock("teachslides-beacon");
                    if (mc != null) {
                        // Because the lock is not reference-counted, the single release in the
                        // finally block frees it.
                        mc.setReferenceCounted(false);
                        mc.acquire();
                    }
                }
                lockRaw = mc;
            } catch (Throwable e) {
                // A failure to create or acquire the lock is kept as a failure value and becomes
                // null below, so the listener still runs without a lock.
                lockRaw = new kotlin.Result.Failure(e);
            }
            android.net.wifi.WifiManager.MulticastLock lock =
                    (android.net.wifi.WifiManager.MulticastLock) (lockRaw instanceof kotlin.Result.Failure ? null : lockRaw);
            try {
                /* Created unbound so address reuse can be turned on before binding. */
                DatagramSocket s = new DatagramSocket(null);
                try {
                    s.setReuseAddress(true);
                    s.setBroadcast(true);
                    // Binds port 47821 on all local addresses, with reuse enabled so other sockets
                    // can share the port.
                    s.bind(new InetSocketAddress(47821));
                    // Datagrams longer than 1024 bytes are cut to this size, so their truncated
                    // JSON usually fails to parse and is skipped.
                    byte[] buf = new byte[1024];
                    // The loop has no normal exit and ends only when receiving or handling a
                    // packet throws.
                    while (true) {
                        // A fresh packet on each pass restores the full buffer length, because
                        // receive shrinks the length to the last datagram's size.
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        Object objRaw;
                        try {
                            // Only the bytes actually received are decoded as UTF-8, and any
                            // payload that isn't a JSON object becomes null and is ignored.
                            objRaw = new JSONObject(new String(p.getData(), 0, p.getLength(), kotlin.text.Charsets.UTF_8));
                        } catch (Throwable e) {
                            objRaw = new kotlin.Result.Failure(e);
                        }
                        JSONObject o = (JSONObject) (objRaw instanceof kotlin.Result.Failure ? null : objRaw);
                        if (o == null) continue;
                        InetAddress addr = p.getAddress();
                        if (addr == null) continue;
                        String ip = addr.getHostAddress();
                        // Only messages whose t field equals teachslides are reported, each with
                        // the sender's address and its id field.
                        if (ip != null && kotlin.jvm.internal.Intrinsics.areEqual(o.optString("t"), "teachslides")) {
                            String id = o.optString("id");
                            control.handleAnnounce(ip, id);
                        }
                    }
                } catch (Throwable e) {
                    /* Close the socket, keeping a failure to close as a suppressed exception. */
                    try {
                        s.close();
                    } catch (Throwable closeError) {
                        // An exception is never added to itself as suppressed. On API levels below
                        // 19, addSuppressed is reached by reflection instead.
                        if (e != closeError) {
                            Integer sdk = android.os.Build.VERSION.SDK_INT;
                            if (sdk != null && sdk.intValue() < 19) {
                                Method addSuppressed = Throwable.class.getMethod("addSuppressed", Throwable.class);
                                if (addSuppressed != null) {
                                    addSuppressed.invoke(e, closeError);
                                }
                            } else {
                                e.addSuppressed(closeError);
                            }
                        }
                    }
                    // The original failure is rethrown after the socket is closed. The outer catch
                    // swallows any Exception, while an Error still runs the finally and leaves
                    // run.
                    throw e;
                }
            } catch (Exception ignored) {
                /* Any failure ends the listener. */
            } finally {
                // Runs on every exit, so the lock never outlives the listener.
                if (lock != null) try { lock.release(); } catch (Throwable ignored) { }
            }
            return;
        }
        case 1: {
            /* Stops the microphone if this link is still the current one. */
            MainActivity activity = (MainActivity) owner;
            // The comparison is by identity, so a task queued for an earlier audio link does
            // nothing once audioSession refers to another object.
            if (activity.audioSession == holder) activity.stopAudio();
            return;
        }

        case 2: {
            /* Shows a new connection state. */
            MainActivity activity = (MainActivity) owner;
            // The state is stored before rendering so that render reads the new value.
            activity.state = (ConnectionState) holder;
            activity.render();
            return;
        }

        case 3: {
            /* Starts a video stream, asking for the camera permission first if it is missing. */
            MainActivity activity = (MainActivity) owner;
            // Any scan and previous session are stopped before the permission check, so a refused
            // start also leaves nothing running.
            if (activity.scanning) activity.stopScan();
            activity.stopSession();
            if (activity.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                ControlChannel control = activity.control;
                // Without the camera permission, the PC gets an error carrying the request's sid.
                // The permission is then requested, with scan recorded as the pending action.
                JSONObject json = new JSONObject()
                        .put("t", "error")
                        .put("sid", ((StartCommand) holder).sid)
                        .put("msg", "Open TeachSlides Cam on the phone and allow the camera.");
                control.send(json);
                activity.pendingPermissionAction = "scan";
                activity.requestPermissions(new String[]{"android.permission.CAMERA"}, MainActivity.CAMERA_REQUEST_CODE);
            } else {
                boolean landscape = activity.isLandscape();
                int rawW = ((StartCommand) holder).w;
                int rawH = ((StartCommand) holder).h;
                boolean swap = false;
                // Only in landscape is the camera asked about the requested size with height and
                // width passed in exchanged order at the requested fps; if that is supported, the
                // uploader gets the exchanged size. For example, w=1280 and h=720 become 720 by
                // 1280 when the check passes.
                if (landscape) {
                    CameraSession list = activity.cameras;
                    swap = list.isSizeAndRateSupported(((StartCommand) holder).h, ((StartCommand) holder).w, ((StartCommand) holder).fps);
                }
                int eachRightW = swap ? rawH : rawW;
                int eachRightH = swap ? rawW : rawH;
                // The new Stream records whether the sizes were swapped and becomes the activity's
                // current session before render runs.
                Stream stream = activity.session = new Stream((StartCommand) holder, swap);
                // cameraCaps is dropped before the first render of the new session.
                activity.cameraCaps = null;
                activity.render();
                android.os.Handler handler = activity.handler;
                Runnable runnable = activity.startTimeout;
                // Removing the callback before posting leaves exactly one pending start timeout
                // from this handler and restarts its 30 s countdown.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 30000L);
                // Capture and upload run on a separate thread named video, so this job returns at
                // once.
                new Thread(new VideoUploader((StartCommand) holder, activity, stream, eachRightW, eachRightH), "video").start();
            }
            return;
        }

        case 4:
            /* Connects to a PC. */
            ((MainActivity) owner).connect((PcTarget) holder);
            return;
        case 5: {
            /* Records from the microphone and writes the raw samples to the stream until stopped. */
            MicThreadHolder mic = (MicThreadHolder) holder;
            BufferedOutputStream out = (BufferedOutputStream) owner;
            /* 48 kHz, mono, 16-bit PCM. */
            int minBuf = android.media.AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            android.media.AudioRecord rec;
            try {
                // The buffer is at least 19,200 bytes (200 ms of audio), or the platform minimum
                // if that is larger. A negative error code from getMinBufferSize also ends up as
                // 19,200.
                rec = new android.media.AudioRecord(
                        MediaRecorder.AudioSource.CAMCORDER, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 19200));
            } catch (Exception e) {
                // A constructor failure clears running and reports through the handler. There is
                // nothing to release because no recorder exists.
                mic.running = false;
                mic.handler.invoke("The phone's microphone didn't start.");
                return;
            }
            // A recorder that fails to initialize is released at once, and the job ends with
            // running cleared and a message reported.
            if (rec.getState() != android.media.AudioRecord.STATE_INITIALIZED) {
                rec.release();
                mic.running = false;
                mic.handler.invoke("The phone's microphone is busy or not allowed.");
            } else {
                // 1,920 bytes is 960 samples, which is 20 ms of audio per read.
                byte[] buf = new byte[1920];
                try {
                    rec.startRecording();
                    // Loops until running is cleared. A read returning zero or a negative error
                    // code writes nothing, and the loop continues.
                    while (mic.running) {
                        int read = rec.read(buf, 0, 1920);
                        if (read > 0) {
                            out.write(buf, 0, read);
                            // Flushing after each chunk keeps the buffered stream from holding
                            // audio back.
                            out.flush();
                        }
                    }
                } catch (Exception e) {
                    // A failure is reported only while running is still set. If running was
                    // already cleared, the failure counts as part of stopping and is not reported.
                    if (mic.running) mic.handler.invoke("The connection to TeachSlides dropped.");
                } finally {
                    // However the loop ends, running is cleared and the recorder is stopped and
                    // released. A failure to stop is ignored so that release still runs.
                    mic.running = false;
                    try { rec.stop(); } catch (Throwable ignored) {}
                    rec.release();
                }
            }
            return;
        }
        default: {
            /* Applies new control values to the running capture session. */
            ControlValues values = (ControlValues) holder;
            CameraRig rig = (CameraRig) owner;
            // This is computed before rig.controls is replaced, because after the assignment the
            // comparison would always be false.
            boolean lockChanged = values.locked != rig.controls.locked;
            rig.controls = values;
            CaptureRequest.Builder builder = rig.lastBuilder;
            // If the builder, the characteristics or the capture session is still null, only
            // rig.controls changes.
            if (builder != null) {
                CameraCharacteristics cc = rig.lastCharacteristics;
                if (cc != null) {
                    CameraCaptureSession capSession = rig.captureSession;
                    if (capSession != null) {
                        try {
                            // Settings are written into the stored builder, focus is retriggered
                            // only when the lock flag changed, and then the repeating request is
                            // replaced. Any exception on this path is ignored.
                            rig.applyCaptureSettings(builder, cc);
                            if (lockChanged) {
                                rig.triggerFocus(capSession, builder, cc, values.locked);
                            }
                            capSession.setRepeatingRequest(builder.build(), null, rig.rigHandler);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return;
        }
    }
        } catch (Throwable e) {
            // Lets checked exceptions escape run, whose signature declares none, without wrapping
            // them.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
