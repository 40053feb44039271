// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.selector;

import java.util.List;

/**
 * Chooses one of the values the camera supports, or null when none fits.
 */
public interface Selector<T> {
    T select(List<T> available);
}
