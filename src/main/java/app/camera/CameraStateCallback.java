/*
 * Follows the camera device for one generation. On open it stores the device on owner and asks for
 * a capture session. The SessionCallback it creates carries the same generation, spec,
 * characteristics and surface list forward. Disconnects and errors close the device and post a
 * user-facing message through owner.postOnRig, tagged with this generation.
 */
package app.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.view.Surface;

import java.util.ArrayList;

/**
 * Once the camera opens, collects the output surfaces and asks it for a capture
 * session; devices opened for an outdated generation are closed.
 */
public final class CameraStateCallback extends CameraDevice.StateCallback {
    public final int id;
    public final CameraRig owner;
    public final CameraCharacteristics characteristics;
    public final VideoSpec config;

    public CameraStateCallback(int id, CameraRig owner, CameraCharacteristics characteristics, VideoSpec config) {
        this.id = id;
        this.owner = owner;
        this.characteristics = characteristics;
        this.config = config;
    }

    @Override
    public void onOpened(CameraDevice d) {
        try {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(d, "d");
            CameraRig owner = this.owner;
            int myGeneration = this.id;
            // A device that opens after the rig has moved to a newer generation is closed at once
            // and never stored.
            if (myGeneration != owner.generation) {
                d.close();
                return;
            }
            owner.cameraDevice = d;
            ArrayList<Surface> targets = new ArrayList<>();
            // Only non-null surfaces become targets, since imageReader may be absent. The same
            // list is later used as the repeating request's targets, so the two always match.
            for (Surface s : new Surface[]{owner.textureSurface,
                    owner.imageReader != null ? owner.imageReader.getSurface() : null}) {
                if (s != null) targets.add(s);
            }
            // Session callbacks are delivered on rigHandler, the same handler used for posting.
            d.createCaptureSession(
                    targets,
                    new SessionCallback(myGeneration, owner, d, this.config, targets, this.characteristics),
                    owner.rigHandler);
        } catch (Throwable thrown) {
            // Any throwable, checked ones included, leaves onOpened unchanged rather than wrapped.
            throw rethrow(thrown);
        }
    }

    // passes checked exceptions through unchanged
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
        // return type only lets callers write throw rethrow(...); the method never returns.
        throw (T) thrown;
    }

    @Override
    public void onDisconnected(CameraDevice d) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(d, "d");
        d.close();
        this.owner.postOnRig(this.id, "Another app took the camera. Close it and try again.");
    }

    @Override
    public void onError(CameraDevice d, int error) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(d, "d");
        d.close();
        String msg;
        // Both in-use codes share one message; disabled gets its own, and any other code is shown
        // by number, for example "The camera stopped (error 4). Try again."
        if (error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE
                || error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE) {
            msg = "Another app is using the camera. Close it and try again.";
        } else if (error == CameraDevice.StateCallback.ERROR_CAMERA_DISABLED) {
            msg = "The camera is turned off on this phone (a privacy setting or policy).";
        } else {
            msg = "The camera stopped (error " + error + "). Try again.";
        }
        this.owner.postOnRig(this.id, msg);
    }
}
