package fox.device.camera.widget;

/**
 * Callback handed to ICameraOperation.takePicture; the camera agent's code calls none of its
 * members.
 */
public interface ISavePicCallback {
}
