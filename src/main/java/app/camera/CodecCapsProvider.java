/*
 * a() returns null when no encoder is found or it reports no AVC capabilities. b() returns a
 * CameraControls built by copy$default from the one passed in: kind 1 flips locked and any other
 * kind flips torch, each starting from the current value.
 */
package app.camera;

import android.media.MediaCodecInfo;

import com.teachslides.cam.MainActivity;

/**
 * a() returns the video capabilities of the AVC encoder found by {@link CaptureUtils};
 * b() flips one of the camera control toggles, chosen by {@link #kind}.
 */
public final class CodecCapsProvider implements l.a_2, l.b_2 {
    public final int kind;

    public CodecCapsProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public Object a() {
        MediaCodecInfo info = CaptureUtils.findSoftwareAvcEncoder();
        if (info == null) return null;
        MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType("video/avc");
        return caps == null ? null : caps.getVideoCapabilities();
    }

    @Override
    public Object b(Object o) {
        switch (kind) {
            case 1: {
                CameraControls controls = (CameraControls) o;
                int stable = MainActivity.$stable;
                m.b_2.e(controls, "it");
                return CameraControls.copy$default(controls, false, 0.0F, 0, !controls.locked, 7);
            }
            default: {
                CameraControls controls = (CameraControls) o;
                int stable = MainActivity.$stable;
                m.b_2.e(controls, "it");
                return CameraControls.copy$default(controls, !controls.torch, 0.0F, 0, false, 14);
            }
        }
    }
}
