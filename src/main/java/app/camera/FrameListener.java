package app.camera;

import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;
import java.util.Objects;

public final class FrameListener implements ImageReader.OnImageAvailableListener {
    public final CameraRig rig;
    public final int generation;

    public FrameListener(int generation, CameraRig rig) {
        this.rig = rig;
        this.generation = generation;
    }

    @Override // android.media.ImageReader.OnImageAvailableListener
    public final void onImageAvailable(ImageReader reader) {
        Image image;
        Objects.requireNonNull(reader);
        CameraRig rig = this.rig;
        try {
            image = reader.acquireLatestImage();
        } catch (Throwable th) {
            image = null;
        }
        if (image != null) {
            // Drop the frame while the previous one is still being processed
            if (rig.frameBusy.getAndSet(true)) {
                image.close();
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            int width = image.getWidth();
            int height = image.getHeight();
            int rowStride = plane.getRowStride();
            byte[] bytes = new byte[rowStride * height];
            ByteBuffer buffer = plane.getBuffer();
            buffer.get(bytes, 0, Math.min(buffer.remaining(), bytes.length));
            image.close();
            rig.qrHandler.post(new DecodeTask(bytes, rowStride, height, width, rig, this.generation));
        }
    }
}
