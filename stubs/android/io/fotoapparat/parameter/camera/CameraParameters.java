// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.parameter.camera;

import io.fotoapparat.parameter.FocusMode;

/**
 * The parameters in use. component2() is the focus mode under its positional name, as callers
 * also read it.
 */
public class CameraParameters {
    private final FocusMode focusMode;

    public CameraParameters(FocusMode focusMode) {
        this.focusMode = focusMode;
    }

    public FocusMode getFocusMode() {
        return focusMode;
    }

    public FocusMode component2() {
        return focusMode;
    }
}
