package app.camera;

public final class ProgressMapper implements kotlin.jvm.functions.Function1 {
    public final CameraCaps mode;
    public final int offset;

    public ProgressMapper(CameraCaps cameraCaps, int offset) {
        this.mode = cameraCaps;
        this.offset = offset;
    }

    @Override
    public final Object invoke(Object obj) {
        ControlValues it = (ControlValues) obj;
        return ControlValues.copy(it, false, 0.0f, this.mode.evMin + this.offset, false, 11);
    }
}
