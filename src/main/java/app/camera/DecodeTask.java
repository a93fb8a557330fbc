/*
 * Makes one QR decode attempt on a frame's bytes and posts any result to rigHandler as a mode-1
 * EncodeTask tagged with requestId, where a result from an outdated generation is dropped.
 */
package app.camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public final class DecodeTask implements Runnable {
    public final byte[] data;
    public final int offset;
    public final int length;
    public final int rotation;
    public final CameraRig session;
    public final int requestId;

    public DecodeTask(byte[] data, int offset, int length, int rotation, CameraRig session, int requestId) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.rotation = rotation;
        this.session = session;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        byte[] data = this.data;
        int offset = this.offset;
        int length = this.length;
        int rotation = this.rotation;

        CameraRig session = this.session;
        int requestId = this.requestId;

        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, offset, length, 0, 0, rotation, length, false);
            HybridBinarizer binarizer = new HybridBinarizer(source);
            Result result = new QRCodeReader().decode(new BinaryBitmap(binarizer), CameraRig.decodeHints);
            CameraListener listener = session.listener;
            // The listener is read here and carried inside the task, rather than read again when
            // it runs.
            session.rigHandler.post(new EncodeTask(requestId, session, listener, result));
        } catch (Exception e) {
            // no QR found this frame, keep looking
        } finally {
            // Runs on every path, so busy is never left true after an attempt, even when decoding
            // throws.
            session.frameBusy.set(false);
        }
    }
}
