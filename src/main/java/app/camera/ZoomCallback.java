package app.camera;

import kotlin.jvm.functions.Function1;

/** Copies the camera controls with a new zoom ratio. */
public final class ZoomCallback implements Function1 {
    public final float zoom;

    public ZoomCallback(float zoom) {
        this.zoom = zoom;
    }

    @Override public final Object invoke(Object value) {
        ControlValues it = (ControlValues) value;
        return ControlValues.copy(it, false, zoom, 0, false, 13);
    }
}
