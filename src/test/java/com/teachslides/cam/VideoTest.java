package com.teachslides.cam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.util.Range;
import android.view.View;

import android.graphics.Rect;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import app.camera.CameraRig;
import app.camera.CameraStateCallback;
import app.camera.SessionCallback;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoTest.RecordingCodec.class)
public class VideoTest extends AppHarness {
    static final String CAMERA = "android.permission.CAMERA";

    /** Robolectric's codec, which also keeps the parameters the app sets (a sync frame request) and can break. */
    @Implements(MediaCodec.class)
    public static class RecordingCodec extends ShadowMediaCodec {
        static final List<Bundle> parameters = new ArrayList<>();
        static volatile boolean broken;

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            if (broken) throw new IllegalStateException("the codec broke");
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }

        @Implementation
        protected void setParameters(Bundle params) {
            parameters.add(params);
        }
    }

    @Before
    public void registerEncoder() {
        addEncoder();
        RecordingCodec.parameters.clear();
        RecordingCodec.broken = false;
    }

    /** Pairs, has the PC start sid s1, and waits for the camera's repeating request. */
    CameraRig streaming(String... permissions) throws Exception {
        paired(permissions);
        pc.send("{\"t\":\"start\",\"sid\":\"s1\",\"facing\":\"back\",\"w\":1280,\"h\":720,\"fps\":30,\"bitrate\":4000000}");
        CameraRig rig = activity.rig;
        waitUntil(() -> rig.lastBuilder != null && activity.cameraCaps != null);
        return rig;
    }

    @Test
    public void startStreamsTheCamera() throws Exception {
        paired(CAMERA);
        activity.startScan();
        assertTrue(activity.scanning);
        pc.send("{\"t\":\"start\",\"sid\":\"s1\",\"facing\":\"back\",\"w\":1280,\"h\":720,\"fps\":30,\"bitrate\":4000000}");
        JSONObject header = awaitLine("video");
        assertEquals(activity.prefs.deviceId, header.getString("id"));
        assertEquals(pc.lastKey, header.getString("key"));
        assertEquals("s1", header.getString("sid"));
        JSONObject started = awaitLine("started");
        assertEquals(1280, started.getInt("w"));
        assertEquals(720, started.getInt("h"));
        assertEquals(30, started.getInt("fps"));
        assertEquals(4000000, started.getInt("bitrate"));
        assertFalse(activity.scanning);
        CameraRig rig = activity.rig;
        waitUntil(() -> rig.lastBuilder != null && activity.cameraCaps != null);
        assertEquals("0", rig.cameraDevice.getId());
        assertEquals(1920, rig.cameraWidth);
        assertEquals(new Range<>(30, 30), rig.lastBuilder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        assertEquals(Integer.valueOf(0), rig.lastBuilder.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
        assertEquals(Integer.valueOf(CaptureRequest.FLASH_MODE_OFF), rig.lastBuilder.get(CaptureRequest.FLASH_MODE));
        assertNotNull(rig.encoderEglSurface);
        MediaFormat format = rig.encoder.getOutputFormat();
        assertEquals(1280, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(720, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(30, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(4000000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        encode(rig, 20, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        encode(rig, 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        waitUntil(() -> pc.bytes("video", "s1") == 1026);
        byte[] saved = Files.readAllBytes(pc.saveDir.resolve("video-s1.h264"));
        assertArrayEquals(CameraRig.FRAME_SUFFIX, Arrays.copyOfRange(saved, 1020, 1026));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.torch).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoom_2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.zoom_4).getVisibility());
        assertEquals(12, ((android.widget.SeekBar) activity.findViewById(R.id.exposure)).getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dim_overlay).getVisibility());
    }

    @Test
    public void pingsWhilePairedAndALinkDropStopsStreamAndMic() throws Exception {
        CameraRig rig = streaming(CAMERA, "android.permission.RECORD_AUDIO");
        assertNotNull(pc.await("ping", 6000));
        pc.send("{\"t\":\"mic\",\"sid\":\"m1\"}");
        waitUntil(() -> activity.audioSession != null && activity.audioSession.socket != null);
        pc.close();
        waitUntil(() -> activity.session == null && activity.audioSession == null && rig.cameraDevice == null);
        assertFalse(activity.mic.running);
    }

    @Test
    public void startWithoutTheCameraAsksForIt() throws Exception {
        paired();
        pc.send("{\"t\":\"start\",\"sid\":\"s1\",\"w\":1280,\"h\":720}");
        assertEquals("Open TeachSlides Cam on the phone and allow the camera.", awaitLine("error").getString("msg"));
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{0});
        assertTrue(activity.scanning);
    }

    @Test
    public void refusedVideoConnectionEndsTheSession() throws Exception {
        paired(CAMERA);
        pc.stopListening();
        pc.send("{\"t\":\"start\",\"sid\":\"s1\",\"w\":1280,\"h\":720}");
        JSONObject error = awaitLine("error");
        assertEquals("s1", error.getString("sid"));
        assertEquals("The phone couldn't send its picture to LessonBoard.", error.getString("msg"));
        waitUntil(() -> activity.session == null);
    }

    @Test
    public void stopEndsOnlyItsOwnSessionAndKeyAsksForASyncFrame() throws Exception {
        CameraRig rig = streaming(CAMERA);
        pc.send("{\"t\":\"key\",\"sid\":\"s1\"}");
        waitUntil(() -> !RecordingCodec.parameters.isEmpty());
        assertTrue(RecordingCodec.parameters.get(0).containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME));
        pc.send("{\"t\":\"stop\",\"sid\":\"other\"}");
        Thread.sleep(300);
        waitUntil(() -> true);
        assertNotNull(activity.session);
        java.net.Socket socket = activity.session.socket;
        pc.send("{\"t\":\"stop\",\"sid\":\"s1\"}");
        waitUntil(() -> activity.session == null && rig.cameraDevice == null && rig.encoder == null && socket.isClosed());
        assertEquals(View.GONE, activity.findViewById(R.id.stream_controls).getVisibility());
        assertEquals("Connected to Desk via Wi-Fi", text(R.id.status));
    }

    @Test
    public void failuresReachThePcAndEndTheSession() throws Exception {
        CameraRig rig = streaming(CAMERA);
        String[] expected = {"Another app is using the camera. Close it and try again.",
                "The camera is turned off on this phone (a privacy setting or policy).",
                "Another app took the camera. Close it and try again.",
                "The camera can't stream at this size. Pick a lower quality in DeckCast.",
                "The phone's encoder stopped.", "The connection to DeckCast dropped."};
        for (int i = 0; i < expected.length; i++) {
            if (i > 0) {
                RecordingCodec.broken = false;
                pc.send("{\"t\":\"start\",\"sid\":\"s" + (i + 1) + "\",\"w\":1280,\"h\":720}");
                waitUntil(() -> rig.lastBuilder != null && activity.cameraCaps != null);
            }
            CameraStateCallback camera = new CameraStateCallback(rig.generation, rig, rig.lastCharacteristics, rig.videoSpec);
            switch (i) {
                case 0 -> camera.onError(rig.cameraDevice, CameraStateCallback.ERROR_CAMERA_IN_USE);
                case 1 -> camera.onError(rig.cameraDevice, CameraStateCallback.ERROR_CAMERA_DISABLED);
                case 2 -> camera.onDisconnected(rig.cameraDevice);
                case 3 -> new SessionCallback(rig.generation, rig, rig.cameraDevice, rig.videoSpec, new ArrayList(),
                        rig.lastCharacteristics).onConfigureFailed(rig.captureSession);
                case 4 -> RecordingCodec.broken = true;
                default -> {
                    activity.session.socket.close();
                    encode(rig, 100, 0);
                }
            }
            JSONObject error = awaitLine("error");
            assertEquals("s" + (i + 1), error.getString("sid"));
            assertEquals(expected[i], error.getString("msg"));
            waitUntil(() -> activity.session == null);
        }
    }

    @Test
    public void controlsChangeTheRepeatingRequest() throws Exception {
        CameraRig rig = streaming(CAMERA);
        activity.findViewById(R.id.torch).performClick();
        assertEquals(Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH), rig.lastBuilder.get(CaptureRequest.FLASH_MODE));
        activity.findViewById(R.id.lock).performClick();
        assertEquals("Focus and brightness locked", ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.TRUE, rig.lastBuilder.get(CaptureRequest.CONTROL_AE_LOCK));
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_AUTO), rig.lastBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        activity.findViewById(R.id.lock).performClick();
        assertEquals("Focus and brightness follow the picture again", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO),
                rig.lastBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        activity.findViewById(R.id.zoom_2).performClick();
        assertEquals(new Rect(1000, 750, 3000, 2250), rig.lastBuilder.get(CaptureRequest.SCALER_CROP_REGION));
        SeekBar exposure = activity.findViewById(R.id.exposure);
        shadowOf(exposure).getOnSeekBarChangeListener().onProgressChanged(exposure, 8, true);
        assertEquals(Integer.valueOf(2), rig.lastBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void switchQualityDimAndDisplayChanges() throws Exception {
        streaming(CAMERA);
        activity.findViewById(R.id.switch_camera).performClick();
        assertEquals("front", awaitLine("switch").getString("facing"));
        activity.findViewById(R.id.quality).performClick();
        assertEquals(View.VISIBLE, activity.qualityCard.getVisibility());
        ViewGroup sizes = activity.findViewById(R.id.quality_sizes);
        assertEquals(2, sizes.getChildCount());
        ViewGroup rates = activity.findViewById(R.id.quality_rates);
        assertEquals("30", ((Button) rates.getChildAt(1)).getText().toString());
        sizes.getChildAt(1).performClick();
        JSONObject quality = awaitLine("quality");
        assertEquals("1920x1080", quality.getString("size"));
        assertEquals("best", quality.getString("fps"));
        activity.findViewById(R.id.quality_close).performClick();
        assertEquals(View.GONE, activity.qualityCard.getVisibility());
        activity.findViewById(R.id.dim).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dim_overlay).getVisibility());
        activity.findViewById(R.id.dim_overlay).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.dim_overlay).getVisibility());
        ShadowDisplay.getDefaultDisplay();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        waitUntil(() -> activity.rig.displayRotation == 90);
        assertEquals("back", awaitLine("switch").getString("facing"));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        waitUntil(() -> activity.rig.displayRotation == 0);
        assertNull(pc.await("switch", 300));
        activity.cameras.idToFacing.remove("front");
        activity.findViewById(R.id.switch_camera).performClick();
        assertEquals("This phone has one camera TeachSlides can use.", ShadowToast.getTextOfLatestToast());
    }
}
