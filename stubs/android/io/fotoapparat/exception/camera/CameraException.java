// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.exception.camera;

/**
 * A failure of the camera device. The stand-in device does not fail.
 */
public class CameraException extends RuntimeException {
}
