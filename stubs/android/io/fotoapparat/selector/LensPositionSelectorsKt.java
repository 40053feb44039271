// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.selector;

import io.fotoapparat.parameter.LensPosition;

public final class LensPositionSelectorsKt {
    private LensPositionSelectorsKt() {
    }

    public static Selector<LensPosition> back() {
        return SelectorsKt.single(LensPosition.Back);
    }

    public static Selector<LensPosition> front() {
        return SelectorsKt.single(LensPosition.Front);
    }
}
