package com.teachslides.cam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaCodec;
import android.os.Looper;
import android.widget.TextView;

import app.camera.CameraRig;
import app.camera.VideoSpec;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Runs the app in its host, Robolectric, and hands it a pairing URL the way its scanner does
 * (ControlMessageHandler.onText), then idles the main looper and prints the status line whenever
 * it changes, until the link ends (the PC says bye or denies the phone). Not part of the default
 * test run: see the README's "Run" section.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        AppHarness.addCameras(app);
        AppHarness.addEncoder();
        // The microphone gives silence at its real pace: 48 kHz, 16-bit mono is 96 bytes a millisecond.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 96);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread pictures = new Thread(() -> feedEncoder(activity.rig), "camera pictures");
        pictures.setDaemon(true);
        pictures.start();
        activity.control.listener.onText(System.getProperty("pairing.url", ""));
        String shown = null;
        boolean linked = false;
        while (!(linked && activity.state.phase == 1)) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            linked |= activity.state.phase != 1;
            TextView message = activity.findViewById(R.id.message);
            TextView live = activity.findViewById(R.id.live_info);
            String now = ((TextView) activity.findViewById(R.id.status)).getText() + " | " + message.getText()
                    + " | " + live.getText();
            if (!now.equals(shown)) System.out.println("[phone] " + (shown = now));
            if (!linked && activity.control.linkThread == null) {
                System.out.println("[phone] the pairing URL was not accepted");
                return;
            }
        }
    }

    /**
     * Stands in for the camera's pictures, which Robolectric's camera never draws into the
     * encoder's input surface: while a stream runs, queues one input buffer a frame, at the
     * stream's frame rate and of a size that gives its bit rate, into the app's own encoder, with
     * a key frame every 2 s (the app's I-frame interval). Draining the encoder, the video
     * connection, the frame trailer, stop and key stay the app's code.
     */
    private static void feedEncoder(CameraRig rig) {
        MediaCodec last = null;
        long frame = 0;
        while (true) {
            MediaCodec codec = rig.encoder;
            VideoSpec spec = rig.videoSpec;
            int fps = spec == null ? 50 : Math.max(1, spec.fps);
            if (codec != null && spec != null) {
                if (codec != last) frame = 0;
                last = codec;
                int flags = frame++ % (2L * fps) == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                try {
                    AppHarness.encode(rig, Math.min(AppHarness.ENCODER_BUFFER, spec.bitrate / 8 / fps), flags);
                } catch (RuntimeException e) {
                    // the stream stopped and the app released its encoder meanwhile
                }
            }
            try {
                Thread.sleep(1000 / fps);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
