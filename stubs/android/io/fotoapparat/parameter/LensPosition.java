// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.parameter;

public enum LensPosition {
    Back,
    Front
}
