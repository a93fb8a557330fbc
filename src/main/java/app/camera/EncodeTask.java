/*
 * Runs the encoder's output side as two threads. The drain mode takes each MediaCodec output
 * buffer, copies it into a new array with the trailer added, and offers it to a three-slot queue.
 * A sender thread, started in mode 0, writes and flushes each array to the stream. Both loops run
 * while owner.encoding is true, and the sender also keeps going until the queue is empty. Failures
 * go to owner.postOnRig with this task's id, but only while encoding is still on. Mode 1 is a
 * separate short job: the decode side posts it to deliver a scan result.
 */
package app.camera;

import android.media.MediaCodec;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One runnable for three jobs, picked by {@link #mode}: 0 writes queued encoded
 * frames to the output stream, 1 hands decoded QR text to the listener, any other
 * value drains the encoder into the send queue.
 */
public final class EncodeTask implements Runnable {
    public final int mode;
    public final int id;
    public final CameraRig owner;
    /**
     * Holds the queue in mode 0, the listener in mode 1 and the MediaCodec otherwise; payload
     * holds the output stream or the decode result to match.
     */
    public final Object target;
    public final Object payload;

    /**
     * Builds a mode-1 delivery task; id is the generation the result was decoded for, and it is
     * compared again when the task runs.
     */
    public EncodeTask(int id, CameraRig owner, CameraListener listener, com.google.zxing.Result result) {
        this.mode = 1;
        this.id = id;
        this.owner = owner;
        this.target = listener;
        this.payload = result;
    }

    public EncodeTask(CameraRig owner, Object target, BufferedOutputStream out, int id, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
        this.payload = out;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                CameraRig owner = this.owner;
                ArrayBlockingQueue queue = (ArrayBlockingQueue) this.target;
                OutputStream out = (BufferedOutputStream) this.payload;
                int id = this.id;
                try {
                    // Testing !queue.isEmpty() as well means frames queued just before encoding
                    // was switched off are still written.
                    while (owner.encoding || !queue.isEmpty()) {
                        // The 50 ms timed poll lets the loop recheck owner.encoding instead of
                        // blocking forever on an empty queue.
                        byte[] frame = (byte[]) queue.poll(50L, TimeUnit.MILLISECONDS);
                        if (frame == null) {
                            continue;
                        }
                        out.write(frame);
                        // Each frame is flushed as soon as it is written, so it does not wait in
                        // the BufferedOutputStream for more data.
                        out.flush();
                    }
                } catch (Exception e) {
                    // A write that fails after encoding was already turned off is treated as part
                    // of shutdown and is not reported.
                    if (owner.encoding) {
                        owner.postOnRig(id, "The connection to DeckCast dropped.");
                    }
                }
                return;
            }
            case 1: {
                // The result is delivered only if no newer generation has started since the frame
                // was queued for decoding; otherwise it is dropped silently.
                if (this.id == this.owner.generation) {
                    CameraListener listener = (CameraListener) this.target;
                    if (listener != null) {
                        String text = ((com.google.zxing.Result) this.payload).getText();
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
                        listener.onText(text);
                    }
                }
                return;
            }
            default: {
                CameraRig owner = this.owner;
                MediaCodec codec = (MediaCodec) this.target;
                BufferedOutputStream out = (BufferedOutputStream) this.payload;
                int id = this.id;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Capacity 3 limits how many frames can wait for the sender, which bounds delay on
                // a slow connection.
                ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(3);
                Thread sender = new Thread(new EncodeTask(owner, queue, out, id, 0), "sender");
                sender.start();
                // after the queue overflows, frames are dropped until the next key frame
                boolean dropping = false;
                try {
                    while (owner.encoding) {
                        // The timeout is in microseconds, so 20000 is 20 ms, after which
                        // owner.encoding is checked again; negative indices carry no buffer, so
                        // they are skipped and nothing is released.
                        int index = codec.dequeueOutputBuffer(info, 20000L);
                        if (index < 0) {
                            continue;
                        }
                        ByteBuffer buffer = codec.getOutputBuffer(index);
                        if (buffer != null && info.size > 0) {
                            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                            boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                            // every frame except codec config gets the 6-byte trailer
                            byte[] frame = new byte[info.size + (config ? 0 : CameraRig.FRAME_SUFFIX.length)];
                            ((Buffer) buffer).position(info.offset);
                            ((Buffer) buffer).limit(info.offset + info.size);
                            buffer.get(frame, 0, info.size);
                            if (!config) {
                                System.arraycopy(CameraRig.FRAME_SUFFIX, 0, frame, info.size, CameraRig.FRAME_SUFFIX.length);
                            }
                            // Dropping is cleared before the queue step, so the key frame itself
                            // can be queued again.
                            if (keyFrame) {
                                dropping = false;
                            }
                            // Config buffers are never dropped: put blocks until the sender frees
                            // a slot.
                            if (config) {
                                queue.put(frame);
                            } else if (!dropping && !queue.offer(frame)) {
                                queue.clear();
                                owner.requestSyncFrame();
                                dropping = true;
                            }
                        }
                        // Every non-negative index is released, including empty or null buffers,
                        // so the codec always gets its buffer back.
                        codec.releaseOutputBuffer(index, false);
                        // The loop stops after releasing the end-of-stream buffer.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    if (owner.encoding) {
                        owner.postOnRig(id, "The phone's encoder stopped.");
                    }
                } finally {
                    try {
                        // Waits at most 300 ms for the sender to finish; if it is still running,
                        // this task returns anyway.
                        sender.join(300L);
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
        }
    }
}
