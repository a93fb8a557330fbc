/*
 * Another IOException subclass holding just a message, with no cause attached.
 */
package app.camera;

import java.io.IOException;

public final class StreamException extends IOException {
    public StreamException(String message) { super(message); }
}
