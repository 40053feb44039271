// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.selector;

import java.util.Collections;

/**
 * Preview rates are frames per second.
 */
public final class PreviewFpsRangeSelectorsKt {
    private PreviewFpsRangeSelectorsKt() {
    }

    public static Selector<Integer> highestFps() {
        return available -> available.isEmpty() ? null : Collections.max(available);
    }
}
