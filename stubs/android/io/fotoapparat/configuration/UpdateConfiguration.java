// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.selector.Selector;

/**
 * A change to a running camera; here only the focus mode.
 */
public class UpdateConfiguration {
    public final Selector<FocusMode> focusMode;

    private UpdateConfiguration(Selector<FocusMode> focusMode) {
        this.focusMode = focusMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Selector<FocusMode> focusMode;

        public Builder focusMode(Selector<FocusMode> selector) {
            focusMode = selector;
            return this;
        }

        public UpdateConfiguration build() {
            return new UpdateConfiguration(focusMode);
        }
    }
}
