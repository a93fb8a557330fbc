/*
 * Serves two roles through two constructors that fill disjoint sets of fields. The activity-only
 * form resolves one camera id per lens facing, and it defers the encoder capability lookup. The
 * lookup methods need that form. The three-argument form holds an activity, a start command and a
 * stream. Its callback methods send errors over the activity's control channel and post follow-up
 * work to the activity's handler. Calling a method on the wrong form dereferences a null field.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.util.Size;

import com.teachslides.cam.MainActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built from an activity alone, it looks up the cameras by facing and the encoder limits;
 * built with a session and stream, it forwards control callbacks to the activity.
 */
public final class CameraSession implements CameraListener {
    public final CameraManager manager;
    public final Map<String, String> idToFacing;
    public final Lazy<MediaCodecInfo.VideoCapabilities> capabilityProbe;
    public final MainActivity activity;
    public final StartCommand sc;
    public final Stream stream;

    public CameraSession(MainActivity activity) {
        // The activity argument is used only to obtain the CameraManager. The callback fields stay
        // null, so onError and onResult must not be called on an instance built this way.
        this.activity = null;
        this.sc = null;
        this.stream = null;
        this.manager = activity.getSystemService(CameraManager.class);
        var map = new LinkedHashMap<String, String>();
        List<String> ids;
        try {
            // If the id list cannot be read, the list is empty, idToFacing ends up empty, and
            // every later lookup returns null.
            ids = Arrays.asList(manager.getCameraIdList());
        } catch (Throwable e) {
            ids = Collections.emptyList();
        }
        for (var id : ids) {
            Integer facing;
            try {
                // A camera whose characteristics cannot be read gets a null facing and is skipped
                // below.
                facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            } catch (Throwable e) {
                facing = null;
            }
            var description = (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) ? "back"
                    : (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) ? "front"
                    : null;
            // Only the first id seen for each facing is kept, and unknown or other facings are
            // dropped; for example, ids 0 (back), 1 (front), 2 (back) give {back=0, front=1}.
            if (description == null || map.containsKey(description)) continue;
            map.put(description, id);
        }
        idToFacing = map;
        // Kotlin's lazy runs the provider on the first getValue call in isSizeAndRateSupported and
        // caches its result for later calls.
        capabilityProbe = LazyKt.lazy(new CodecCapsProvider(0));
    }

    public CameraSession(MainActivity activity, StartCommand sc, Stream stream) {
        // This form leaves manager, idToFacing and capabilityProbe null, so findOutputSize,
        // getCharacteristics and isSizeAndRateSupported must not be called on it.
        this.manager = null;
        this.idToFacing = null;
        this.capabilityProbe = null;
        this.activity = activity;
        this.sc = sc;
        this.stream = stream;
    }

    @Override
    public void onError(String message) {
        try {
            // The error message is tagged with the session id from the start command. A refresh is
            // then posted to the activity's handler, so it runs there rather than on the calling
            // thread.
            activity.control.send(new JSONObject()
                    .put("t", "error")
                    .put("sid", sc.sid)
                    .put("msg", message));
            activity.handler.post(new ActivityRefresh(activity, stream, 1));
        } catch (JSONException e) {
            // sneakyThrow throws the JSONException itself, and its declared return type only lets
            // this line use throw.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onResult(CameraCaps caps) {
        // Applying the capabilities is posted to the activity's handler instead of running on the
        // callback's thread.
        activity.handler.post(new ModeApplier(activity, stream, caps));
    }

    @Override
    public void onText(String text) {
        // Log text is ignored here.
    }

    /**
     * Returns the exact size if the camera offers it, else the smallest size at least as large,
     * else the largest size offered.
     */
    public Size findOutputSize(String facing, int w, int h) {
        // Worked example with offered sizes 1920x1080, 1280x720 and 640x480. A request of 1280x720
        // returns the exact match. A request of 1000x600 keeps 1920x1080 and 1280x720 and picks
        // the smaller area, 1280x720. A request of 4000x3000 matches none, so it falls back to the
        // largest area, 1920x1080.
        var chars = getCharacteristics(facing);
        if (chars == null) return null;
        var map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Returns null when the facing is unknown, the characteristics fail, or no configuration
        // map or size array exists; an empty size array also ends as null.
        if (map == null) return null;
        var out = map.getOutputSizes(SurfaceTexture.class);
        if (out == null) return null;
        var exact = Arrays.asList(out).stream()
                .filter(s -> s.getWidth() == w && s.getHeight() == h)
                .findFirst().orElse(null);
        if (exact != null) return exact;
        var larger = Arrays.asList(out).stream()
                .filter(s -> s.getWidth() >= w && s.getHeight() >= h)
                .min(Comparator.comparingInt(a -> a.getWidth() * a.getHeight())).orElse(null);
        if (larger != null) return larger;
        return Arrays.asList(out).stream()
                .max(Comparator.comparingInt(a -> a.getWidth() * a.getHeight())).orElse(null);
    }

    public CameraCharacteristics getCharacteristics(String facing) {
        // The facing is a key in idToFacing, that is "back" or "front"; any other value returns
        // null.
        var id = idToFacing.get(facing);
        if (id == null) return null;
        try {
            return manager.getCameraCharacteristics(id);
        } catch (Throwable e) {
            return null;
        }
    }

    public boolean isSizeAndRateSupported(int w, int h, int fps) {
        var capabilities = this.capabilityProbe.getValue();
        // Without encoder capabilities it accepts any size whose longer side is at most 1920 and
        // ignores fps, so 1080x1920 passes and 2560x1440 fails.
        if (capabilities == null) return Math.max(w, h) <= 1920;
        try {
            return capabilities.areSizeAndRateSupported(w, h, fps);
        } catch (Throwable e) {
            // Any exception from the capability query is treated as unsupported.
            return false;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception propagates unchanged
        // while callers need not declare it; the RuntimeException return is never produced.
        throw (T) thrown;
    }
}
