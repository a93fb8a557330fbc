/*
 * Immutable value holding a numeric phase, a pc string, a message and a cable flag. It has value
 * equality over all four fields and a toString that prints the phase by name.
 */
package app.camera;

/**
 * The connection status the activity shows.
 */
public final class ConnectionState {
    /** 1 NONE, 2 CONNECTING, 3 CONNECTED, 4 LOOKING. */
    public final int phase;
    public final String pc;
    public final boolean viaCable;
    public final String message;

    /**
     * The constructor takes message before viaCable, unlike the field order, so positional callers
     * must follow this signature rather than the declarations.
     */
    public ConnectionState(int phase, String pc, String message, boolean viaCable) {
        this.phase = phase;
        this.pc = pc;
        this.viaCable = viaCable;
        this.message = message;
    }

    /**
     * Two states are equal only when phase, viaCable and both strings match. The string checks are
     * null-safe, so two null pc values count as equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionState)) {
            return false;
        }
        ConnectionState other = (ConnectionState) obj;
        if (phase != other.phase) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(pc, other.pc)) {
            return false;
        }
        if (viaCable != other.viaCable) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(message, other.message)) {
            return false;
        }
        return true;
    }

    /**
     * Each field is folded into a running total that is multiplied by 31, and a null string
     * contributes 0. A null pc or message is therefore allowed here as well as in equals.
     */
    @Override
    public final int hashCode() {
        int result = Integer.hashCode(phase) * 31;
        String pc = this.pc;
        result = (result + (pc == null ? 0 : pc.hashCode())) * 31;
        result = (Boolean.hashCode(viaCable) + result) * 31;
        String message = this.message;
        return result + (message != null ? message.hashCode() : 0);
    }

    /**
     * Phase values 1 to 4 print as their names and any other number prints as null; for example,
     * phase 7 gives State(phase=null, ...).
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("State(phase=");
        int phase = this.phase;
        return builder.append(phase != 1 ? phase != 2 ? phase != 3 ? phase != 4 ? "null" : "LOOKING" : "CONNECTED"
                : "CONNECTING" : "NONE").append(", pc=").append(pc).append(", viaCable=").append(viaCable)
                .append(", message=").append(message).append(")").toString();
    }
}
