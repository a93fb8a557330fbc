/*
 * Rebuilds the preview output when the on-screen texture or its size changes. While the old window
 * surface is destroyed, the pbuffer surface stays current, which keeps the context bound to a
 * valid surface.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;

/**
 * Swaps in a new preview SurfaceTexture: the old preview EGL surface is destroyed
 * (with the pbuffer surface made current first), then the new texture and size are
 * stored and a new preview surface is created.
 */
public final class ResizeTask implements Runnable {
    public final CameraRig rig;
    public final SurfaceTexture surfaceTexture;
    public final int width;
    public final int height;

    public ResizeTask(CameraRig rig, SurfaceTexture surfaceTexture, int width, int height) {
        this.rig = rig;
        this.surfaceTexture = surfaceTexture;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // Runs only when EGL is up and a preview surface exists; otherwise just the new texture
        // and size are recorded.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(rig.eglDisplay, EGL14.EGL_NO_DISPLAY)
                && !kotlin.jvm.internal.Intrinsics.areEqual(rig.previewEglSurface, EGL14.EGL_NO_SURFACE)) {
            EGL14.eglMakeCurrent(rig.eglDisplay, rig.pbufferSurface,
                    rig.pbufferSurface, rig.eglContext);
            EGL14.eglDestroySurface(rig.eglDisplay, rig.previewEglSurface);
            rig.previewEglSurface = EGL14.EGL_NO_SURFACE;
        }
        // Stored before createPreviewSurface runs, so the new texture and dimensions are already
        // in place for it.
        rig.pendingTexture = surfaceTexture;
        rig.previewWidth = width;
        rig.previewHeight = height;
        rig.createPreviewSurface();
    }
}
