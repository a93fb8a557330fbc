/*
 * Immutable value for a configured video stream: camera facing, frame size, frame rate, bitrate
 * and scan flag, with field-wise equality and hashing so two specs can be compared or used as
 * keys.
 */
package app.camera;

/** A configured stream: facing, size, fps, bitrate and scan flag. */
public final class VideoSpec {
    /**
     * facing must be non-null, because equals and hashCode call methods on it.
     */
    public final String facing;
    public final int width;
    public final int height;
    public final int fps;
    public final int bitrate;
    public final boolean scan;

    public VideoSpec(String facing, int width, int height, int fps, int bitrate, boolean scan) {
        this.facing = facing;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        this.scan = scan;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VideoSpec spec)) return false;
        return facing.equals(spec.facing) && width == spec.width && height == spec.height && fps == spec.fps
               && bitrate == spec.bitrate && scan == spec.scan;
    }

    @Override
    public int hashCode() {
        // Hashes the six fields in the same order equals compares them, with multiplier 31, so
        // equal specs hash equally.
        int result = facing.hashCode();
        result = 31 * result + Integer.hashCode(width);
        result = 31 * result + Integer.hashCode(height);
        result = 31 * result + Integer.hashCode(fps);
        result = 31 * result + Integer.hashCode(bitrate);
        result = 31 * result + Boolean.hashCode(scan);
        return result;
    }

    @Override
    public String toString() {
        // Width and height are printed as w and h.
        return "Spec(facing=" + facing + ", w=" + width + ", h=" + height
               + ", fps=" + fps + ", bitrate=" + bitrate + ", scan=" + scan + ")";
    }
}
