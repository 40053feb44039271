// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Resolution;

public final class ResolutionSelectorsKt {
    private ResolutionSelectorsKt() {
    }

    /**
     * The size with the most pixels.
     */
    public static Selector<Resolution> highestResolution() {
        return available -> {
            Resolution highest = null;
            for (Resolution resolution : available) {
                if (highest == null || resolution.width * resolution.height > highest.width * highest.height) {
                    highest = resolution;
                }
            }
            return highest;
        };
    }
}
