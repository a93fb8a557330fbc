package app.camera;

import java.net.Socket;
import java.util.Objects;

public final class MicLink {
    public final String sid;
    public Socket socket = null;

    public MicLink(String sid) {
        this.sid = sid;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MicLink)) {
            return false;
        }
        MicLink micLink = (MicLink) obj;
        return Objects.equals(this.sid, micLink.sid) && Objects.equals(this.socket, micLink.socket);
    }

    public final int hashCode() {
        int hashCode = this.sid.hashCode() * 31;
        Socket socket = this.socket;
        return hashCode + (socket == null ? 0 : socket.hashCode());
    }

    public final String toString() {
        return "MicLink(sid=" + this.sid + ", socket=" + this.socket + ")";
    }
}
