package app.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.teachslides.cam.MainActivity;

public final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {
    public final MainActivity activity;

    public PreviewSurfaceListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureAvailable(SurfaceTexture t, int width, int height) {
        CameraRig rig = this.activity.rig;
        rig.rigHandler.post(new ResizeTask(rig, t, width, height));
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture t) {
        CameraRig rig = this.activity.rig;
        rig.rigHandler.post(new ResizeTask(rig, null, 0, 0));
        return true;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureSizeChanged(SurfaceTexture t, int width, int height) {
        CameraRig rig = this.activity.rig;
        rig.rigHandler.post(new ResizeTask(rig, t, width, height));
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureUpdated(SurfaceTexture t) {
    }
}
