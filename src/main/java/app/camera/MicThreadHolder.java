package app.camera;

public final class MicThreadHolder {
    public final CameraCommands handler;
    public Thread thread;
    public volatile boolean running = false;

    public MicThreadHolder(CameraCommands cameraCommands) {
        this.handler = cameraCommands;
    }
}
