package com.teachslides.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.camera.CameraRig;
import app.camera.CameraStateCallback;
import app.camera.DecodeTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pc.StandInPc;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppHarness {
    static final String CAMERA = "android.permission.CAMERA";
    static final int SIZE = 400;

    CameraRig scanning() throws Exception {
        activity.findViewById(R.id.scan).performClick();
        CameraRig rig = activity.rig;
        waitUntil(() -> rig.captureSession != null);
        return rig;
    }

    /** A luminance frame holding text as a QR code, or nothing when text is null; decoded as FrameListener would. */
    static void decode(CameraRig rig, String text, int generation) throws Exception {
        byte[] frame = new byte[SIZE * SIZE];
        BitMatrix code = text == null ? new BitMatrix(SIZE) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) frame[y * SIZE + x] = code.get(x, y) ? 0 : (byte) 255;
        }
        rig.frameBusy.set(true);
        new DecodeTask(frame, SIZE, SIZE, SIZE, rig, generation).run();
        assertFalse(rig.frameBusy.get());
        shadowOf(rig.rigThread.getLooper()).idle();
    }

    @Test
    public void scanStartsTheCameraInScanMode() throws Exception {
        launch(CAMERA);
        CameraRig rig = scanning();
        assertTrue(rig.videoSpec.scan);
        assertTrue(rig.imageReader != null && rig.encoder == null && rig.showPreview);
        assertEquals("Scanning: point the camera at the code on the PC", text(R.id.status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void scanWithoutTheCameraAsksAndStartsOnceGranted() throws Exception {
        launch();
        activity.findViewById(R.id.scan).performClick();
        assertFalse(activity.scanning);
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{0});
        assertTrue(activity.scanning);
    }

    @Test
    public void decodedPairingCodeConnectsAndOtherFramesAreIgnored() throws Exception {
        pc = new StandInPc(0, "123456", "Desk", Files.createTempDirectory("pc"));
        launch(CAMERA);
        CameraRig rig = scanning();
        decode(rig, "https://example.org/not-a-pairing-code", rig.generation);
        decode(rig, null, rig.generation);
        decode(rig, pc.url(), rig.generation - 1);
        waitUntil(() -> true);
        assertTrue(activity.scanning);
        assertNull(activity.control.target);
        decode(rig, pc.url(), rig.generation);
        waitUntil(() -> activity.state.phase == 3);
        assertFalse(activity.scanning);
        assertEquals("Connected to Desk via Wi-Fi", text(R.id.status));
    }

    @Test
    public void cancelReturnsToTheIdleScreen() throws Exception {
        launch(CAMERA);
        CameraRig rig = scanning();
        activity.findViewById(R.id.cancel).performClick();
        waitUntil(() -> rig.cameraDevice == null);
        assertFalse(activity.scanning);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan).getVisibility());
        assertEquals("Not connected", text(R.id.status));
    }

    @Test
    public void cameraErrorWhileScanningIsShown() throws Exception {
        launch(CAMERA);
        CameraRig rig = scanning();
        new CameraStateCallback(rig.generation, rig, rig.lastCharacteristics, rig.videoSpec)
                .onError(rig.cameraDevice, CameraStateCallback.ERROR_CAMERA_DISABLED);
        waitUntil(() -> !activity.scanning);
        assertEquals("The camera is turned off on this phone (a privacy setting or policy).", text(R.id.message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan).getVisibility());
    }
}
