package app.camera;

public final class ProgressMapper implements l.b_2 {
    public final CameraCaps mode;
    public final int offset;

    public ProgressMapper(CameraCaps cameraCaps, int offset) {
        this.mode = cameraCaps;
        this.offset = offset;
    }

    @Override // l.b_2
    public final Object b(Object obj) {
        ControlValues it = (ControlValues) obj;
        return ControlValues.copy$default(it, false, 0.0f, this.mode.evMin + this.offset, false, 11);
    }
}
