/*
 * invoke() returns null when no encoder is found or it reports no AVC capabilities. invoke(o) returns
 * a ControlValues built by copy from the one passed in: kind 1 flips locked and any other
 * kind flips torch, each starting from the current value.
 */
package app.camera;

import android.media.MediaCodecInfo;

/**
 * invoke() returns the video capabilities of the AVC encoder found by {@link CaptureUtils};
 * invoke(o) flips one of the camera control toggles, chosen by {@link #kind}.
 */
public final class CodecCapsProvider implements kotlin.jvm.functions.Function0, kotlin.jvm.functions.Function1 {
    public final int kind;

    public CodecCapsProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        MediaCodecInfo info = CaptureUtils.findAvcEncoder();
        if (info == null) return null;
        MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType("video/avc");
        return caps == null ? null : caps.getVideoCapabilities();
    }

    @Override
    public Object invoke(Object o) {
        switch (kind) {
            case 1: {
                ControlValues controls = (ControlValues) o;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controls, "it");
                return ControlValues.copy(controls, false, 0.0F, 0, !controls.locked, 7);
            }
            default: {
                ControlValues controls = (ControlValues) o;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controls, "it");
                return ControlValues.copy(controls, !controls.torch, 0.0F, 0, false, 14);
            }
        }
    }
}
