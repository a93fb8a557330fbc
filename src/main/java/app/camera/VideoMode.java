package app.camera;

public final class VideoMode {
    public final int height;
    public final int width;
    public final int fps;

    public VideoMode(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VideoMode)) {
            return false;
        }
        VideoMode videoMode = (VideoMode) obj;
        return this.width == videoMode.width && this.height == videoMode.height && this.fps == videoMode.fps;
    }

    public final int hashCode() {
        return Integer.hashCode(this.fps) + ((Integer.hashCode(this.height) + (Integer.hashCode(this.width) * 31)) * 31);
    }

    public final String toString() {
        return "Mode(w=" + this.width + ", h=" + this.height + ", fps=" + this.fps + ")";
    }
}
