/*
 * An IOException subclass that carries only a message and no cause.
 */
package app.camera;

import java.io.IOException;

public final class ConnectionException extends IOException {
    public ConnectionException(String message) { super(message); }
}
