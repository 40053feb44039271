// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.selector;

import java.util.Collections;

/**
 * Sensitivities are ISO values.
 */
public final class SensorSensitivitySelectorsKt {
    private SensorSensitivitySelectorsKt() {
    }

    public static Selector<Integer> highestSensorSensitivity() {
        return available -> available.isEmpty() ? null : Collections.max(available);
    }
}
