package app.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.io.BufferedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * The camera, GL and encoder engine. Everything but the QR decoding runs on {@link #rigThread}:
 * the camera draws into an external GL texture, which is drawn to the preview and, when streaming,
 * to the H.264 encoder's input surface; when scanning, a YUV ImageReader feeds QR decoding on
 * {@link #decodeThread}. Each start bumps {@link #generation}, and work tagged with an older one is dropped.
 */
public final class CameraRig {
    /** An H.264 access-unit delimiter, sent after every encoded frame. */
    public static final byte[] FRAME_SUFFIX = {0, 0, 0, 1, 9, (byte) 0xF0};
    public static final Map<DecodeHintType, Object> decodeHints = new EnumMap<>(DecodeHintType.class);

    static {
        decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
    }

    private static final String VERTEX_SHADER = "uniform mat4 uMvp;\nuniform mat4 uTex;\n"
            + "attribute vec4 aPos;\nattribute vec4 aUv;\nvarying vec2 vUv;\n"
            + "void main() {\n  gl_Position = uMvp * aPos;\n  vUv = (uTex * aUv).xy;\n}\n";
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\nvarying vec2 vUv;\nuniform samplerExternalOES sTex;\n"
            + "void main() {\n  gl_FragColor = texture2D(sTex, vUv);\n}\n";
    /** A full-screen quad as x, y, u, v for each corner of a triangle strip. */
    private static final float[] QUAD = {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};

    public final CameraSession cameras;
    public final HandlerThread rigThread = new HandlerThread("rig");
    public final HandlerThread decodeThread = new HandlerThread("qr");
    public final Handler rigHandler;
    public final Handler qrHandler;
    /** Set while a frame is being decoded, so newer frames are dropped meanwhile. */
    public final AtomicBoolean frameBusy = new AtomicBoolean(false);

    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLConfig eglConfig;
    public EGLSurface pbufferSurface = EGL14.EGL_NO_SURFACE;
    public EGLSurface previewEglSurface = EGL14.EGL_NO_SURFACE;
    public EGLSurface encoderEglSurface = EGL14.EGL_NO_SURFACE;
    public int program;
    public int textureId;
    public final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(QUAD);
    public final float[] transformMatrix = new float[16];
    public int sensorOrientation;
    public boolean mirrored;
    public int cameraWidth;
    public int cameraHeight;
    public volatile int displayRotation;
    public volatile boolean showPreview = true;
    public SurfaceTexture pendingTexture;
    public int previewWidth;
    public int previewHeight;

    public volatile int generation;
    public volatile VideoSpec videoSpec;
    public volatile CameraListener listener;
    public volatile ControlValues controls = new ControlValues();
    public volatile boolean encoding;

    public SurfaceTexture surfaceTexture;
    public Surface textureSurface;
    public ImageReader imageReader;
    public volatile MediaCodec encoder;
    public Surface encoderInputSurface;
    public Thread encoderThread;
    public volatile CameraDevice cameraDevice;
    public volatile CameraCaptureSession captureSession;
    public volatile CaptureRequest.Builder lastBuilder;
    public volatile CameraCharacteristics lastCharacteristics;

    public CameraRig(CameraSession cameras) {
        this.cameras = cameras;
        rigThread.start();
        decodeThread.start();
        rigHandler = new Handler(rigThread.getLooper());
        qrHandler = new Handler(decodeThread.getLooper());
        rigHandler.post(this::setUpGl);
    }

    /** Sets up EGL with a 1x1 pbuffer, the drawing program and the camera's external texture. */
    private void setUpGl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                0x3142 /* EGL_RECORDABLE_ANDROID */, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
        eglConfig = configs[0];
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        pbufferSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        createPreviewSurface();
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** Makes the preview's EGL surface on the pending TextureView texture, once EGL is up. */
    public void createPreviewSurface() {
        if (Intrinsics.areEqual(eglDisplay, EGL14.EGL_NO_DISPLAY) || pendingTexture == null
                || !Intrinsics.areEqual(previewEglSurface, EGL14.EGL_NO_SURFACE)) {
            return;
        }
        previewEglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, pendingTexture,
                new int[]{EGL14.EGL_NONE}, 0);
    }

    /**
     * A matrix that turns the camera picture by degrees (counterclockwise) and scales it to fill
     * a viewport of the given aspect, cropping what overflows.
     */
    public float[] computeTransform(int degrees, float aspect) {
        boolean sideways = degrees % 180 != 0;
        float pictureAspect = cameraHeight <= 0 ? aspect
                : sideways ? (float) cameraHeight / cameraWidth : (float) cameraWidth / cameraHeight;
        float sx = pictureAspect > aspect ? pictureAspect / aspect : 1f;
        float sy = pictureAspect > aspect ? 1f : aspect / pictureAspect;
        double radians = Math.toRadians(degrees);
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        return new float[]{sx * c, sy * s, 0f, 0f, -sx * s, sy * c, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};
    }

    /** Draws the camera texture with the given transform into a viewport, clearing it first when asked. */
    public void drawFrame(float[] transform, int x, int y, int width, int height, boolean clear) {
        GLES20.glViewport(x, y, width, height);
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, transform, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, transformMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPos");
        int uv = GLES20.glGetAttribLocation(program, "aUv");
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(uv);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Opens the camera of spec.facing for this generation: a YUV reader for QR decoding when
     * scanning, else an H.264 encoder whose output EncodeTask drains into out.
     */
    public void startCamera(VideoSpec spec, BufferedOutputStream out, int generation) throws Exception {
        String id = cameras.idToFacing.get(spec.facing);
        CameraCharacteristics chars = cameras.getCharacteristics(spec.facing);
        Size size = cameras.findOutputSize(spec.facing, spec.width, spec.height);
        if (id == null || chars == null || size == null) {
            throw new IllegalStateException("The " + spec.facing + " camera isn't available on this phone.");
        }
        Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = orientation == null ? 0 : orientation;
        mirrored = spec.facing.equals("front");
        cameraWidth = size.getWidth();
        cameraHeight = size.getHeight();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(cameraWidth, cameraHeight);
        surfaceTexture.setOnFrameAvailableListener(new FrameListener2(generation, this), rigHandler);
        textureSurface = new Surface(surfaceTexture);
        if (spec.scan) {
            imageReader = ImageReader.newInstance(cameraWidth, cameraHeight, ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(new FrameListener(generation, this), qrHandler);
        } else {
            MediaCodecInfo info = CaptureUtils.findAvcEncoder();
            if (info == null) {
                throw new IllegalStateException("This phone has no H.264 encoder.");
            }
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", spec.width, spec.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, spec.bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, spec.fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            MediaCodec codec = MediaCodec.createByCodecName(info.getName());
            encoder = codec;
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoderInputSurface = codec.createInputSurface();
            encoderEglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, encoderInputSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
            codec.start();
            encoding = true;
            encoderThread = new Thread(new EncodeTask(this, codec, out, generation, 2), "encoder");
            encoderThread.start();
        }
        cameras.manager.openCamera(id, new CameraStateCallback(generation, this, chars, spec), rigHandler);
    }

    /** Closes the camera, encoder and their surfaces; callbacks of the old generation are dropped. */
    public void stopCamera() {
        generation++;
        listener = null;
        videoSpec = null;
        encoding = false;
        Thread drain = encoderThread;
        encoderThread = null;
        if (drain != null) {
            try {
                drain.join(500L);
            } catch (InterruptedException ignored) {
            }
        }
        CameraCaptureSession session = captureSession;
        captureSession = null;
        if (session != null) {
            try {
                session.close();
            } catch (Exception ignored) {
            }
        }
        CameraDevice device = cameraDevice;
        cameraDevice = null;
        if (device != null) {
            device.close();
        }
        lastBuilder = null;
        lastCharacteristics = null;
        MediaCodec codec = encoder;
        encoder = null;
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
        }
        if (!Intrinsics.areEqual(encoderEglSurface, EGL14.EGL_NO_SURFACE)) {
            EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext);
            EGL14.eglDestroySurface(eglDisplay, encoderEglSurface);
            encoderEglSurface = EGL14.EGL_NO_SURFACE;
        }
        if (encoderInputSurface != null) {
            encoderInputSurface.release();
            encoderInputSurface = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (textureSurface != null) {
            textureSurface.release();
            textureSurface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /** Reports an error on the rig's thread for the given generation (ErrorTask). */
    public void postOnRig(int generation, String message) {
        rigHandler.post(new ErrorTask(generation, this, message));
    }

    /** Asks the encoder for a key frame. */
    public void requestSyncFrame() {
        MediaCodec codec = encoder;
        if (codec == null) {
            return;
        }
        Bundle parameters = new Bundle();
        parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        try {
            codec.setParameters(parameters);
        } catch (IllegalStateException ignored) {
        }
    }

    /** Puts torch, zoom, exposure step and lock from {@link #controls} into the request. */
    public void applyCaptureSettings(CaptureRequest.Builder builder, CameraCharacteristics chars) {
        ControlValues values = controls;
        boolean flash = Boolean.TRUE.equals(chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        builder.set(CaptureRequest.FLASH_MODE, values.torch && flash
                ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        Rect active = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active != null) {
            Float maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            float zoom = Math.max(1f, Math.min(values.zoom, maxZoom == null ? 1f : maxZoom));
            int width = (int) (active.width() / zoom);
            int height = (int) (active.height() / zoom);
            int left = active.left + (active.width() - width) / 2;
            int top = active.top + (active.height() - height) / 2;
            builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + width, top + height));
        }
        Range<Integer> evRange = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (evRange != null) {
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evRange.clamp(values.ev));
        }
        builder.set(CaptureRequest.CONTROL_AE_LOCK, values.locked);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, values.locked);
    }

    /**
     * Locking focuses once (auto focus, triggered) and holds it; unlocking cancels that and goes
     * back to continuous focus. The trigger goes out as a single capture.
     */
    public void triggerFocus(CameraCaptureSession session, CaptureRequest.Builder builder,
                             CameraCharacteristics chars, boolean locked) throws CameraAccessException {
        int[] modes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes == null) modes = new int[0];
        int mode = locked ? CaptureRequest.CONTROL_AF_MODE_AUTO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        if (ArraysKt.contains(modes, mode)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, mode);
        }
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, locked
                ? CaptureRequest.CONTROL_AF_TRIGGER_START : CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        session.capture(builder.build(), null, rigHandler);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
    }

    /**
     * The auto-exposure range for fps: the one ending at fps with the highest floor, else the
     * narrowest one holding fps, else null.
     */
    public static Range<Integer> pickFpsRange(CameraRig rig, CameraCharacteristics chars, int fps) {
        Range<Integer>[] ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges == null) return null;
        Range<Integer> best = null;
        for (Range<Integer> range : ranges) {
            if (range.getUpper() == fps && (best == null || range.getLower() > best.getLower())) best = range;
        }
        if (best != null) return best;
        for (Range<Integer> range : ranges) {
            if (range.contains(fps) && (best == null
                    || range.getUpper() - range.getLower() < best.getUpper() - best.getLower())) best = range;
        }
        return best;
    }

    /** The camera's torch, digital zoom limit and exposure compensation range and step. */
    public static CameraCaps readExposureInfo(CameraRig rig, CameraCharacteristics chars) {
        boolean torch = Boolean.TRUE.equals(chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        Float maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        Range<Integer> ev = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational step = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        return new CameraCaps(torch, maxZoom == null ? 1f : maxZoom, ev == null ? 0 : ev.getLower(),
                ev == null ? 0 : ev.getUpper(), step == null ? 0f : step.floatValue());
    }
}
