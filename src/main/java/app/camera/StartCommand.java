/*
 * Immutable value bundling eleven start parameters: sid, facing, width, height, fps, bitrate,
 * host, port, key, size and rate. It gives field-by-field equality, a 31-based hash and a readable
 * text form, so two requests with identical parameters compare equal.
 */
package app.camera;

/**
 * The parameters of a start request.
 */
public final class StartCommand {
    public final String sid;
    public final String facing;
    public final int w;
    public final int h;
    public final int fps;
    public final int bitrate;
    public final String host;
    public final int port;
    public final String key;
    public final String size;
    public final String rate;

    /**
     * Arguments are stored exactly as given with no validation, so zero or negative sizes, rates
     * and ports pass straight through.
     */
    public StartCommand(String sid, String facing, int w, int h, int fps,
                        int bitrate, String host, int port, String key, String size, String rate) {
        this.sid = sid;
        this.facing = facing;
        this.w = w;
        this.h = h;
        this.fps = fps;
        this.bitrate = bitrate;
        this.host = host;
        this.port = port;
        this.key = key;
        this.size = size;
        this.rate = rate;
    }

    /**
     * Two commands are equal only when all eleven fields match, with strings compared null-safely
     * and numbers compared exactly.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StartCommand)) {
            return false;
        }
        StartCommand other = (StartCommand) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(sid, other.sid)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(facing, other.facing)) {
            return false;
        }
        if (w != other.w) {
            return false;
        }
        if (h != other.h) {
            return false;
        }
        if (fps != other.fps) {
            return false;
        }
        if (bitrate != other.bitrate) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(host, other.host)) {
            return false;
        }
        if (port != other.port) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(key, other.key)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(size, other.size)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(rate, other.rate)) {
            return false;
        }
        return true;
    }

    /**
     * Unlike equals, hashing calls hashCode directly on all six string fields, so it requires sid,
     * facing, host, key, size and rate to be non-null. Each step adds a field and multiplies by
     * 31, and rate is added last without a multiply.
     */
    @Override
    public final int hashCode() {
        int result = sid.hashCode() * 31;
        result = (facing.hashCode() + result) * 31;
        result = (Integer.hashCode(w) + result) * 31;
        result = (Integer.hashCode(h) + result) * 31;
        result = (Integer.hashCode(fps) + result) * 31;
        result = (Integer.hashCode(bitrate) + result) * 31;
        result = (host.hashCode() + result) * 31;
        result = (Integer.hashCode(port) + result) * 31;
        result = (key.hashCode() + result) * 31;
        result = (size.hashCode() + result) * 31;
        return rate.hashCode() + result;
    }

    /**
     * Prints every field, key included, as Start(name=value, ...) in declaration order.
     */
    @Override
    public final String toString() {
        return "Start(sid=" + sid + ", facing=" + facing + ", w=" + w + ", h=" + h + ", fps=" + fps + ", bitrate=" + bitrate
                + ", host=" + host + ", port=" + port + ", key=" + key + ", size=" + size + ", rate=" + rate + ")";
    }
}
