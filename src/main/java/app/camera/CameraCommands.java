/*
 * Runs activity callbacks chosen by the integer mode given at construction. The no-argument invoke
 * either starts a scan, reconnects the control channel, or builds a JSON array of supported 16:9
 * video modes for each camera facing. The one-argument invoke sets the zoom ratio, saves and
 * applies a route, or posts an audio error notice. setQuality sends a quality message over the
 * control channel for QualityListener. Every path rethrows any Throwable unchanged through
 * rethrow. The video-mode listing reads camera characteristics, keeps sizes within the shown
 * bounds, picks 60 or 30 fps for each size, drops duplicate sizes and sorts the result.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import app.settings.SettingsStore;

import com.teachslides.cam.MainActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

/** Activity callbacks for buttons, pickers and camera events, selected by mode. */
public final class CameraCommands implements Function1, Function0 {
    /**
     * Picks the branch in both invoke methods, so one instance is meaningful only for the call
     * shape its mode belongs to.
     */
    public final int mode;
    public final MainActivity activity;

    public CameraCommands(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /** Modes 1-6 trigger a scan or a reconnect; any other mode lists the supported video modes per camera facing. */
    @Override public Object invoke() {
        try {
            switch (mode) {
                case 1: activity.startScan(); return Unit.INSTANCE;
                case 2: activity.startScan(); return Unit.INSTANCE;
                case 3: {
                    ControlChannel control = activity.control;
                    control.reconnect();
                    return Unit.INSTANCE;
                }
                case 4: activity.startScan(); return Unit.INSTANCE;
                case 5: {
                    ControlChannel control = activity.control;
                    control.reconnect();
                    return Unit.INSTANCE;
                }
                case 6: activity.startScan(); return Unit.INSTANCE;
                default: {
                // The counter lives outside the facing loop and serves as the size-loop index, so
                // it is reset to 0 after each scan and the next facing starts at its first size.
                int index = 0;
                CameraSession cameras = activity.cameras;
                JSONArray jArray = new JSONArray();
                // Facings come in the key order of idToFacing, and each adds at most one entry to
                // the array.
                for (String facing : cameras.idToFacing.keySet()) {
                    JSONArray modes = new JSONArray();
                    CameraCharacteristics characteristics = cameras.getCharacteristics(facing);
                    // Starts empty so a facing without characteristics, a configuration map or
                    // output sizes adds no modes.
                    List found = EmptyList.INSTANCE;
                    if (characteristics != null) {
                        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        if (map != null) {
                            Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                            // A missing range array counts as empty, which leaves maxFps null and
                            // fpsLimit at 30.
                            if (ranges == null) {
                                ranges = new Range[0];
                            }
                            // Highest upper bound among the auto-exposure target FPS ranges.
                            Integer maxFps;
                            if (ranges.length == 0) {
                                maxFps = null;
                            } else {
                                maxFps = ranges[0].getUpper();
                                int last = ranges.length - 1;
                                // Index 0 already seeds maxFps, so the scan starts at 1; for
                                // example, upper bounds 30, 30 and 60 give 60.
                                if (1 <= last) {
                                    int r = 1;
                                    while (true) {
                                        Integer upper = ranges[r].getUpper();
                                        if (maxFps.compareTo(upper) < 0) {
                                            maxFps = upper;
                                        }
                                        if (r == last) {
                                            break;
                                        }
                                        r++;
                                    }
                                }
                            }
                            int fpsLimit;
                            if (maxFps != null) {
                                fpsLimit = maxFps;
                            } else {
                                fpsLimit = 30;
                            }
                            Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
                            if (outputSizes != null) {
                                ArrayList<VideoMode> list = new ArrayList<>();
                                int length = outputSizes.length;
                                sizes: for (; index < length; index++) {
                                    Size size = outputSizes[index];
                                    // 16:9 sizes from 720 lines up to 3840 wide.
                                    if (size.getWidth() * 9 == size.getHeight() * 16 && size.getWidth() <= 3840
                                            && size.getHeight() >= 720) {
                                        Object duration;
                                        try {
                                            // The minimum frame duration is in nanoseconds; a
                                            // throw is kept as a failure and replaced by 0 below.
                                            duration = map.getOutputMinFrameDuration(SurfaceTexture.class, size);
                                        } catch (Throwable t) {
                                            duration = new Result.Failure(t);
                                        }
                                        Long zero = 0L;
                                        if (duration instanceof Result.Failure) {
                                            // A zero duration means no usable value, and the rate
                                            // test then assumes 30 fps.
                                            duration = zero;
                                        }
                                        long minFrameDuration = ((Number) duration).longValue();
                                        int fps;
                                        // Example: 16,666,667 ns gives 1e9 / 16,666,667 = 59.99,
                                        // truncated to 59, so the threshold of 59 lets a 60 fps
                                        // sensor qualify; if fpsLimit is 30, the minimum is 30 and
                                        // the size gets 30 fps.
                                        if (Math.min(minFrameDuration > 0L ? (int) (1E09 / minFrameDuration) : 30, fpsLimit)
                                                >= 59) {
                                            int width = size.getWidth();
                                            int height = size.getHeight();
                                            fps = 60;
                                            // If the session rejects 60 at this size, the rate
                                            // drops to 30; the check below then tests the chosen
                                            // rate again and skips the size if that also fails.
                                            if (!cameras.isSizeAndRateSupported(width, height, 60)) {
                                                fps = 30;
                                            }
                                        } else {
                                            fps = 30;
                                        }
                                        if (cameras.isSizeAndRateSupported(size.getWidth(), size.getHeight(), fps)) {
                                            if (!list.isEmpty()) {
                                                // A size already in the list is skipped through the
                                                // labelled continue, so the first rate found for a
                                                // width and height is the one kept.
                                                for (VideoMode existing : list) {
                                                    if (existing.width == size.getWidth()) {
                                                        int height = size.getHeight();
                                                        if (existing.height == height) {
                                                            continue sizes;
                                                        }
                                                    }
                                                }
                                            }
                                            list.add(new VideoMode(size.getWidth(), size.getHeight(), fps));
                                        }
                                    }
                                }
                                index = 0;
                                FieldComparator selector = new FieldComparator(0);
                                // sortedWith returns a new sorted list and leaves list as built.
                                found = CollectionsKt.sortedWith(list, new ChainedComparator(selector));
                            }
                        }
                    }
                    for (VideoMode v : (List<VideoMode>) found) {
                        modes.put(new JSONObject().put("w", v.width).put("h", v.height).put("fps", v.fps));
                    }
                    // Facings that end with no modes are left out of the result.
                    if (modes.length() > 0)
                        jArray.put(new JSONObject().put("facing", facing).put("modes", modes));
                }
                return jArray;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Mode 0 sets the zoom ratio, mode 7 applies a chosen route, any other mode reports an audio error message. */
    @Override public Object invoke(Object value) {
        switch (mode) {
            case 0: {
                // The value must be a Float; any other type throws ClassCastException.
                float ratio = (Float) value;
                ZoomCallback callback = new ZoomCallback(ratio);
                // applyControls receives a function that copies the current controls with the new
                // zoom ratio.
                activity.applyControls(callback);
                return Unit.INSTANCE;
            }
            case 7: {
                MainActivity a = activity;
                String route = (String) value;
                // In phase 1 the route is only saved. Otherwise it is saved through the channel's
                // prefs, and the channel connects to its current target or else to the stored one;
                // when neither exists, nothing connects.
                if (a.state.phase == 1) {
                    SettingsStore prefs = a.prefs;
                    prefs.saveRoute(route);
                } else {
                    ControlChannel control = a.control;
                    control.prefs.saveRoute(route);
                    PcTarget target = control.target;
                    if (target == null) {
                        target = control.prefs.loadTarget();
                        if (target != null) {
                            control.connect(target);
                        }
                    } else {
                        control.connect(target);
                    }
                }
                // Renders on both branches so the screen shows the new route.
                a.render();
                return Unit.INSTANCE;
            }
            default: {
                String message = (String) value;
                MainActivity a = activity;
                // Posts ErrorNotifier mode 0, which reports the message for the current audio
                // session and stops audio on the main thread.
                a.handler.post(new ErrorNotifier(a, message, 0));
                return Unit.INSTANCE;
            }
        }
    }

    /** Sends the chosen capture size and frame rate over the control channel. */
    public Object setQuality(Object obj, Object obj2) {
        try {
            String size = (String) obj;
            String fps = (String) obj2;
            ControlChannel control = activity.control;
            // The size and fps strings go into the message as given, with no parsing.
            JSONObject put = new JSONObject().put("t", "quality").put("size", size).put("fps", fps);
            control.send(put);
            return Unit.INSTANCE;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unwrapped, and the return type
        // lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
