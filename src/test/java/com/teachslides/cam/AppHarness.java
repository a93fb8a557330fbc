package com.teachslides.cam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.widget.TextView;

import app.camera.CameraRig;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import pc.StandInPc;

/** Starts the app with a back and a front camera, and the stand-in PC; cleans both up after each test. */
public abstract class AppHarness {
    /** The size of the encoder's input and output buffers. */
    static final int ENCODER_BUFFER = 1 << 16;
    protected StandInPc pc;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity launch(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        addCameras(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Gives the phone a back camera "0" (1920x1080, with flash) and a front camera "1" (1280x720). */
    public static void addCameras(Application app) {
        CameraManager manager = app.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, new Size(1920, 1080), true));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, new Size(1280, 720), false));
    }

    /** Gives the phone an H.264 encoder that passes each input buffer through as its output. */
    public static void addEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        ShadowMediaCodec.addEncoder("test.avc", new ShadowMediaCodec.CodecConfig(ENCODER_BUFFER, ENCODER_BUFFER, (in, out) -> out.put(in)));
    }

    /** Puts bytes (at most ENCODER_BUFFER) through the app's encoder as a frame, or as codec config. */
    static void encode(CameraRig rig, int size, int flags) {
        MediaCodec codec = rig.encoder;
        int index = codec.dequeueInputBuffer(1000);
        codec.getInputBuffer(index).put(new byte[size]);
        codec.queueInputBuffer(index, 0, size, 0, flags);
    }

    private static CameraCharacteristics camera(int facing, Size size, boolean flash) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(cc);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(size).addOutputSize(new Size(640, 480)).build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 2.5f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3});
        return cc;
    }

    /** Starts the app and pairs it with a new stand-in PC by its pairing URL, as a scan would. */
    protected MainActivity paired(String... permissions) throws Exception {
        pc = new StandInPc(0, "123456", "Desk", Files.createTempDirectory("pc"));
        launch(permissions);
        activity.control.listener.onText(pc.url());
        waitUntil(() -> activity.state.phase == 3);
        return activity;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the PC gets a line of this type (skipping others). */
    protected JSONObject awaitLine(String type) throws Exception {
        String[] line = new String[1];
        waitUntil(() -> {
            try {
                return (line[0] = pc.await(type, 20)) != null;
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return new JSONObject(line[0]);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (pc != null) pc.close();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
