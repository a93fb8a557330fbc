/*
 * Implemented by the rig's client; SessionCallback, EncodeTask and ErrorTask call these, each only
 * when the listener is not null.
 */
package app.camera;

/**
 * Receives a {@link CameraRig}'s errors, camera capabilities and decoded QR text.
 */
public interface CameraListener {
    void onResult(CameraCaps caps);

    void onText(String text);

    void onError(String message);
}
