package app.camera;

import java.net.Socket;
import java.util.Objects;

public final class Stream {
    public final StartCommand request;
    public boolean reshaping;
    public Socket socket;
    public final boolean portrait;

    public Stream(StartCommand startCommand, boolean portrait) {
        this.request = startCommand;
        this.socket = null;
        this.portrait = portrait;
        this.reshaping = false;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Stream)) {
            return false;
        }
        Stream stream = (Stream) obj;
        return Objects.equals(this.request, stream.request) && Objects.equals(this.socket, stream.socket) && this.portrait == stream.portrait && this.reshaping == stream.reshaping;
    }

    public final int hashCode() {
        int hashCode = this.request.hashCode() * 31;
        Socket socket = this.socket;
        return Boolean.hashCode(this.reshaping) + ((Boolean.hashCode(this.portrait) + ((hashCode + (socket == null ? 0 : socket.hashCode())) * 31)) * 31);
    }

    public final String toString() {
        return "Stream(req=" + this.request + ", socket=" + this.socket + ", portrait=" + this.portrait + ", reshaping=" + this.reshaping + ")";
    }
}
