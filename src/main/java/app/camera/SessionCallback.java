/*
 * Turns a configured capture session into a running stream for one generation. It checks the
 * generation, records the session on owner, and builds a request from the scan or record template
 * aimed at the surfaces the session was made with. Scanning asks for 30 fps and continuous-picture
 * focus. Recording uses spec.fps and continuous-video focus, adds the stabilization and capture
 * settings, and reports exposure info afterwards. A failure at any step goes to owner.postOnRig
 * with the exception message or a fallback.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.view.Surface;

import java.util.ArrayList;

/**
 * Once the session is configured, builds and starts the repeating request: output
 * targets, autofocus, FPS range and, when not scanning, stabilization and the
 * capture settings.
 */
public final class SessionCallback extends CameraCaptureSession.StateCallback {
    public final int id;
    public final CameraRig owner;
    public final CameraDevice device;
    public final VideoSpec config;
    public final ArrayList<Surface> surfaces;
    public final CameraCharacteristics characteristics;

    public SessionCallback(int id, CameraRig owner, CameraDevice device, VideoSpec config, ArrayList<Surface> surfaces, CameraCharacteristics characteristics) {
        this.id = id;
        this.owner = owner;
        this.device = device;
        this.config = config;
        this.surfaces = surfaces;
        this.characteristics = characteristics;
    }

    @Override
    public void onConfigured(CameraCaptureSession s) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(s, "s");
        CameraRig owner = this.owner;
        int myGeneration = this.id;
        // A session configured for a replaced generation is closed and never stored.
        if (myGeneration != owner.generation) {
            s.close();
            return;
        }
        owner.captureSession = s;
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(
                    this.config.scan ? CameraDevice.TEMPLATE_PREVIEW : CameraDevice.TEMPLATE_RECORD);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(builder, "createCaptureRequest(...)");
            for (Surface it : this.surfaces) {
                builder.addTarget(it);
            }

            int[] availAf = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // A missing key counts as no modes, which leaves focus to the template's default.
            if (availAf == null) availAf = new int[0];
            int preferredAf = this.config.scan
                    ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
            // The preferred mode is set only when the available list contains it;
            // otherwise the template's default stays.
            if (kotlin.collections.ArraysKt.contains(availAf, preferredAf)) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, preferredAf);
            }

            // When pickFpsRange returns null, the template's frame-rate range is kept.
            Range<Integer> fpsRange = CameraRig.pickFpsRange(owner, characteristics, config.scan ? 30 : config.fps);
            if (fpsRange != null) {
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
            }
            if (!this.config.scan) {
                // Digital stabilization is always forced off when recording, while optical
                // stabilization is added only when the lens lists it.
                builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                int[] availOis = this.characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
                if (availOis == null) availOis = new int[0];
                if (kotlin.collections.ArraysKt.contains(availOis, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON)) {
                    builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                            CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                }
                // Stored on owner before applyCaptureSettings, so the rig holds the same builder
                // that becomes the repeating request.
                owner.lastCharacteristics = characteristics;
                owner.lastBuilder = builder;
                owner.applyCaptureSettings(builder, characteristics);
                // With controls locked, triggerFocus runs on this session before the repeating
                // request is started.
                if (this.owner.controls.locked) {
                    this.owner.triggerFocus(s, builder, this.characteristics, true);
                }
            }
            // No capture callback is given, so per-frame results are not observed here.
            s.setRepeatingRequest(builder.build(), null, this.owner.rigHandler);
            // Capabilities are reported only when recording, and only after the repeating request
            // started without throwing.
            if (!this.config.scan) {
                CameraListener listener = owner.listener;
                if (listener != null) {
                    listener.onResult(CameraRig.readExposureInfo(owner, this.characteristics));
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            // Exceptions with no message fall back to a fixed text.
            owner.postOnRig(id, message == null ? "The camera didn't start." : message);
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession s) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(s, "s");
        // A size the camera cannot stream is reported with this generation, like every other
        // failure here.
        this.owner.postOnRig(this.id, "The camera can't stream at this size. Pick a lower quality in DeckCast.");
    }
}
