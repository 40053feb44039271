// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.selector;

import io.fotoapparat.parameter.AntiBandingMode;

/**
 * Selectors that yield their anti-banding mode only if the camera lists it, else null.
 */
public final class AntiBandingModeSelectorsKt {
    private AntiBandingModeSelectorsKt() {
    }

    public static Selector<AntiBandingMode> auto() {
        return SelectorsKt.single(AntiBandingMode.Auto);
    }

    public static Selector<AntiBandingMode> hz60() {
        return SelectorsKt.single(AntiBandingMode.HZ60);
    }

    public static Selector<AntiBandingMode> hz50() {
        return SelectorsKt.single(AntiBandingMode.HZ50);
    }

    public static Selector<AntiBandingMode> none() {
        return SelectorsKt.single(AntiBandingMode.None);
    }
}
