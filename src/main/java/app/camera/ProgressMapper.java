package app.camera;

public final class ProgressMapper implements kotlin.jvm.functions.Function1 {
    public final CameraCaps caps;
    public final int offset;

    public ProgressMapper(CameraCaps cameraCaps, int offset) {
        this.caps = cameraCaps;
        this.offset = offset;
    }

    @Override
    public final Object invoke(Object obj) {
        ControlValues it = (ControlValues) obj;
        return ControlValues.copy(it, false, 0.0f, this.caps.evMin + this.offset, false, 11);
    }
}
