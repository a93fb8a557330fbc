/*
 * Delivers an error on the rig's thread. If id still matches owner.generation, it stops the camera
 * and passes the message to the listener, which is read before stopCamera runs; errors from older
 * generations are ignored.
 */
package app.camera;

public final class ErrorTask implements Runnable {
    public final int id;
    public final CameraRig owner;
    public final String message;

    public ErrorTask(int id, CameraRig owner, String message) {
        this.id = id;
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        CameraRig owner = this.owner;
        if (id == owner.generation) {
            CameraListener listener = owner.listener;
            owner.stopCamera();
            if (listener != null) {
                listener.onError(message);
            }
        }
    }
}
