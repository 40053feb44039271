// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.AntiBandingMode;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.Selector;

/**
 * Settings applied when switching lenses. A null value keeps what the camera uses. Sensor
 * sensitivity and anti-banding change nothing in a generated frame, so they are accepted and not
 * kept.
 */
public class CameraConfiguration {
    public final Selector<Integer> previewFpsRange;
    public final Selector<FocusMode> focusMode;
    public final FrameProcessor frameProcessor;

    private CameraConfiguration(Builder builder) {
        previewFpsRange = builder.previewFpsRange;
        focusMode = builder.focusMode;
        frameProcessor = builder.frameProcessor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Selector<Integer> previewFpsRange;
        private Selector<FocusMode> focusMode;
        private FrameProcessor frameProcessor;

        public Builder previewFpsRange(Selector<Integer> selector) {
            previewFpsRange = selector;
            return this;
        }

        public Builder sensorSensitivity(Selector<Integer> selector) {
            return this;
        }

        public Builder frameProcessor(FrameProcessor frameProcessor) {
            this.frameProcessor = frameProcessor;
            return this;
        }

        public Builder antiBandingMode(Selector<AntiBandingMode> selector) {
            return this;
        }

        public Builder focusMode(Selector<FocusMode> selector) {
            focusMode = selector;
            return this;
        }

        public CameraConfiguration build() {
            return new CameraConfiguration(this);
        }
    }
}
