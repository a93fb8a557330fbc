/*
 * Both modes call owner.stopCamera first. The full teardown then unbinds and destroys the EGL
 * surfaces, context and display before asking rigThread and decodeThread to quit.
 */
package app.camera;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Mode 0 stops the camera, tears down EGL and quits the rig's threads;
 * any other mode only stops the camera.
 */
public final class ReleaseTask implements Runnable {
    public final int mode;
    public final CameraRig owner;

    public ReleaseTask(int mode, CameraRig owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                CameraRig owner = this.owner;
                owner.stopCamera();
                // Skipped once eglDisplay is EGL_NO_DISPLAY, so a second full release does not
                // touch EGL objects that are already destroyed.
                if (!kotlin.jvm.internal.Intrinsics.areEqual(owner.eglDisplay, EGL14.EGL_NO_DISPLAY)) {
                    EGLDisplay display = owner.eglDisplay;
                    EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
                    // The context is unbound before its surfaces and the context itself are
                    // destroyed.
                    EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
                    if (!kotlin.jvm.internal.Intrinsics.areEqual(owner.previewEglSurface, EGL14.EGL_NO_SURFACE)) {
                        EGL14.eglDestroySurface(owner.eglDisplay, owner.previewEglSurface);
                    }
                    EGL14.eglDestroySurface(owner.eglDisplay, owner.pbufferSurface);
                    EGL14.eglDestroyContext(owner.eglDisplay, owner.eglContext);
                    EGL14.eglTerminate(owner.eglDisplay);
                    // The reset is what the check above, ResizeTask and FrameListener2's surface
                    // choice rely on to see that EGL is gone.
                    owner.eglDisplay = EGL14.EGL_NO_DISPLAY;
                }
                // quitSafely lets messages that are already due run before each looper exits, so
                // this task's own message finishes first.
                owner.rigThread.quitSafely();
                owner.decodeThread.quitSafely();
                return;
            }
            default:
                this.owner.stopCamera();
                return;
        }
    }
}
