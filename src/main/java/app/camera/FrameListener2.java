/*
 * Renders each new camera frame. It binds the first existing surface among encoder, preview and
 * pbuffer, then latches the texture. It draws to the encoder surface with the frame's timestamp
 * and, if the preview is shown, to the preview surface. Every draw is rotated by (360 -
 * sensorOrientation) % 360 and reflected again when mirrored. Frames from an old generation, or
 * that arrive before surfaceTexture and videoSpec are set, are dropped.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

public final class FrameListener2 implements SurfaceTexture.OnFrameAvailableListener {
    public final int id;
    public final CameraRig owner;

    public FrameListener2(int id, CameraRig owner) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // drop frames queued for a camera session that has since been replaced
        if (id != owner.generation) return;
        SurfaceTexture surfaceTexture = owner.surfaceTexture;
        if (surfaceTexture == null) return;
        VideoSpec spec = owner.videoSpec;
        if (spec == null) return;

        // updateTexImage needs a current context, so any existing surface will do; the pbuffer is
        // the last fallback.
        EGLSurface target = !kotlin.jvm.internal.Intrinsics.areEqual(owner.encoderEglSurface, EGL14.EGL_NO_SURFACE) ? owner.encoderEglSurface
                : (!kotlin.jvm.internal.Intrinsics.areEqual(owner.previewEglSurface, EGL14.EGL_NO_SURFACE) ? owner.previewEglSurface
                : owner.pbufferSurface);
        // If the context cannot be bound, the frame is skipped and no texture is latched.
        if (!EGL14.eglMakeCurrent(owner.eglDisplay, target, target, owner.eglContext)) return;
        try {
            // A failed latch, such as on a released texture, skips the frame.
            surfaceTexture.updateTexImage();
        } catch (Exception e) {
            return;
        }
        surfaceTexture.getTransformMatrix(owner.transformMatrix);

        if (!kotlin.jvm.internal.Intrinsics.areEqual(owner.encoderEglSurface, EGL14.EGL_NO_SURFACE)) {
            // Example: sensorOrientation 90 gives 270, and mirrored gives (360 - 270) % 360 = 90;
            // orientation 0 stays 0.
            int oriented = (360 - owner.sensorOrientation) % 360;
            if (owner.mirrored) {
                oriented = (360 - oriented) % 360;
            }
            owner.drawFrame(owner.computeTransform(oriented, (float) spec.width / spec.height),
                    0, 0, spec.width, spec.height, true);
            // The encoder frame is stamped with the camera's capture timestamp rather than the
            // time it was rendered.
            EGLExt.eglPresentationTimeANDROID(owner.eglDisplay, owner.encoderEglSurface,
                    surfaceTexture.getTimestamp());
            EGL14.eglSwapBuffers(owner.eglDisplay, owner.encoderEglSurface);
        }

        // Fill when scanning; letterbox otherwise.
        if (owner.showPreview && !kotlin.jvm.internal.Intrinsics.areEqual(owner.previewEglSurface, EGL14.EGL_NO_SURFACE)
                && owner.previewWidth > 0 && owner.previewHeight > 0) {
            if (EGL14.eglMakeCurrent(owner.eglDisplay, owner.previewEglSurface,
                    owner.previewEglSurface, owner.eglContext)) {
                if (spec.scan) {
                    int oriented = (360 - owner.sensorOrientation) % 360;
                    if (owner.mirrored) {
                        oriented = (360 - oriented) % 360;
                    }
                    owner.drawFrame(owner.computeTransform(oriented, (float) owner.previewWidth / owner.previewHeight),
                            0, 0, owner.previewWidth, owner.previewHeight, true);
                } else {
                    // Example: a 1080x1920 view and a 1920x1080 spec give aspect 1.777, so dh =
                    // 607 and dw = 1080, with ox = 0 and oy = (1920 - 607) / 2 = 656. A 1920x1080
                    // view and a 1440x1080 spec overflow (dh 1440 > 1080), so dh = 1080, dw = 1440
                    // and ox = 240.
                    float srcAspect = (float) spec.width / spec.height;
                    int vw = owner.previewWidth;
                    int vh = owner.previewHeight;
                    int dw = vw;
                    int dh = (int) (vw / srcAspect);
                    if (dh > vh) {
                        dh = vh;
                        dw = (int) (vh * srcAspect);
                    }
                    int ox = (vw - dw) / 2;
                    int oy = (vh - dh) / 2;
                    GLES20.glViewport(0, 0, vw, vh);
                    GLES20.glClearColor(0f, 0f, 0f, 1f);
                    // The whole surface is cleared to black first, so the bars around the fitted
                    // image are black.
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    int oriented = (360 - owner.sensorOrientation) % 360;
                    if (owner.mirrored) {
                        oriented = (360 - oriented) % 360;
                    }
                    owner.drawFrame(owner.computeTransform(oriented, srcAspect), ox, oy, dw, dh, false);
                }
                EGL14.eglSwapBuffers(owner.eglDisplay, owner.previewEglSurface);
            }
        }
    }
}
