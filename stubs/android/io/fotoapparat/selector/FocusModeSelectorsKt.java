// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.selector;

import io.fotoapparat.parameter.FocusMode;

/**
 * Each selector yields its one focus mode if the camera supports it, else null.
 */
public final class FocusModeSelectorsKt {
    private FocusModeSelectorsKt() {
    }

    public static Selector<FocusMode> continuousFocusPicture() {
        return SelectorsKt.single(FocusMode.ContinuousFocusPicture.INSTANCE);
    }

    public static Selector<FocusMode> continuousFocusVideo() {
        return SelectorsKt.single(FocusMode.ContinuousFocusVideo.INSTANCE);
    }

    public static Selector<FocusMode> autoFocus() {
        return SelectorsKt.single(FocusMode.Auto.INSTANCE);
    }

    public static Selector<FocusMode> fixed() {
        return SelectorsKt.single(FocusMode.Fixed.INSTANCE);
    }
}
