// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.selector;

public final class SelectorsKt {
    private SelectorsKt() {
    }

    /**
     * The choice of the first selector that finds something.
     */
    @SafeVarargs
    public static <T> Selector<T> firstAvailable(Selector<T>... selectors) {
        return available -> {
            for (Selector<T> selector : selectors) {
                T selected = selector.select(available);
                if (selected != null) {
                    return selected;
                }
            }
            return null;
        };
    }

    /**
     * The given value, if the camera supports it.
     */
    static <T> Selector<T> single(T value) {
        return available -> available.contains(value) ? value : null;
    }
}
