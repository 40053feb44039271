// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.parameter.camera;

import io.fotoapparat.parameter.FocusMode;

/**
 * The parameters in use.
 */
public class CameraParameters {
    private final FocusMode focusMode;

    public CameraParameters(FocusMode focusMode) {
        this.focusMode = focusMode;
    }

    public FocusMode getFocusMode() {
        return focusMode;
    }
}
