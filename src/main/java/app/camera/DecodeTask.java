/*
 * Makes one QR decode attempt on a frame's bytes and posts any result to rigHandler as a mode-1
 * EncodeTask tagged with the generation, where a result from an outdated generation is dropped.
 */
package app.camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public final class DecodeTask implements Runnable {
    public final byte[] data;
    public final int rowStride;
    public final int height;
    public final int width;
    public final CameraRig rig;
    public final int generation;

    public DecodeTask(byte[] data, int rowStride, int height, int width, CameraRig rig, int generation) {
        this.data = data;
        this.rowStride = rowStride;
        this.height = height;
        this.width = width;
        this.rig = rig;
        this.generation = generation;
    }

    @Override
    public void run() {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, rowStride, height, 0, 0, width, height, false);
            HybridBinarizer binarizer = new HybridBinarizer(source);
            Result result = new QRCodeReader().decode(new BinaryBitmap(binarizer), CameraRig.decodeHints);
            CameraListener listener = rig.listener;
            // The listener is read here and carried inside the task, rather than read again when
            // it runs.
            rig.rigHandler.post(new EncodeTask(generation, rig, listener, result));
        } catch (Exception e) {
            // no QR found this frame, keep looking
        } finally {
            // Runs on every path, so busy is never left true after an attempt, even when decoding
            // throws.
            rig.frameBusy.set(false);
        }
    }
}
