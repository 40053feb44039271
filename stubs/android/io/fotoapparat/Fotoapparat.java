// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
// Written from what CameraNewFragment and CustomFrameProcessor call. A camera is a device: this one
// has a fixed set of capabilities for the selectors to choose from and, while started, hands plain
// generated NV21 preview frames of the selected preview size to the frame processor on a
// background thread, as a real preview does.
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.camera.CameraParameters;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.selector.Selector;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.util.Arrays;
import java.util.List;

public class Fotoapparat {
    // What the stand-in device supports.
    private static final List<LensPosition> LENS_POSITIONS = Arrays.asList(LensPosition.Back, LensPosition.Front);
    private static final List<Resolution> PREVIEW_RESOLUTIONS = Arrays.asList(new Resolution(320, 240), new Resolution(640, 480));
    private static final List<FocusMode> FOCUS_MODES = Arrays.<FocusMode>asList(FocusMode.ContinuousFocusPicture.INSTANCE,
            FocusMode.ContinuousFocusVideo.INSTANCE, FocusMode.Auto.INSTANCE, FocusMode.Fixed.INSTANCE);
    private static final List<Integer> PREVIEW_FPS = Arrays.asList(15, 30);

    private final Logger logger;
    private final Resolution previewResolution;
    private volatile LensPosition lensPosition;
    private volatile FocusMode focusMode;
    private volatile FrameProcessor frameProcessor;
    private volatile int previewFps = PREVIEW_FPS.get(0);
    private Thread previewThread;

    private Fotoapparat(Builder builder) {
        logger = builder.logger != null ? builder.logger : message -> { };
        previewResolution = select(builder.previewResolution, PREVIEW_RESOLUTIONS, PREVIEW_RESOLUTIONS.get(0));
        lensPosition = select(builder.lensPosition, LENS_POSITIONS, LensPosition.Back);
        focusMode = select(builder.focusMode, FOCUS_MODES, FocusMode.Fixed.INSTANCE);
        frameProcessor = builder.frameProcessor;
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    public synchronized void start() {
        if (previewThread == null) {
            logger.log("start: " + lensPosition + " lens, preview " + previewResolution.width + "x" + previewResolution.height);
            previewThread = new Thread(this::runPreview, "Fotoapparat preview");
            previewThread.setDaemon(true);
            previewThread.start();
        }
    }

    public synchronized void stop() {
        if (previewThread != null) {
            logger.log("stop");
            previewThread.interrupt();
            previewThread = null;
        }
    }

    /**
     * A null configuration, or a null value in it, keeps what is in use.
     */
    public void switchTo(Selector<LensPosition> lensPosition, CameraConfiguration cameraConfiguration) {
        this.lensPosition = select(lensPosition, LENS_POSITIONS, this.lensPosition);
        if (cameraConfiguration != null) {
            focusMode = select(cameraConfiguration.focusMode, FOCUS_MODES, focusMode);
            previewFps = select(cameraConfiguration.previewFpsRange, PREVIEW_FPS, previewFps);
            if (cameraConfiguration.frameProcessor != null) {
                frameProcessor = cameraConfiguration.frameProcessor;
            }
        }
        logger.log("switched to the " + this.lensPosition + " lens");
    }

    /**
     * The parameters are known at once here, so the result is ready when asked for.
     */
    public PendingResult<CameraParameters> getCurrentParameters() {
        return new PendingResult<>(new CameraParameters(focusMode));
    }

    public void updateConfiguration(UpdateConfiguration updateConfiguration) {
        focusMode = select(updateConfiguration.focusMode, FOCUS_MODES, focusMode);
    }

    private static <T> T select(Selector<T> selector, List<T> available, T current) {
        T selected = selector != null ? selector.select(available) : null;
        return selected != null ? selected : current;
    }

    /**
     * One plain grey NV21 image (luma, then interleaved chroma at half resolution) is reused for
     * every frame, as cameras reuse their buffers. The sensor sits sideways in the device, as on
     * phones: frames report a rotation of 90 degrees from the back lens and 270 from the front one.
     */
    private void runPreview() {
        byte[] image = new byte[previewResolution.width * previewResolution.height * 3 / 2];
        Arrays.fill(image, (byte) 0x80);
        while (!Thread.currentThread().isInterrupted()) {
            FrameProcessor processor = frameProcessor;
            if (processor != null) {
                processor.process(new Frame(previewResolution, image, lensPosition == LensPosition.Front ? 270 : 90));
            }
            try {
                Thread.sleep(1000 / previewFps);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The preview is not drawn into the view, no photo is taken through this camera and the
     * stand-in device never fails, so the view, scale type, focus view, photo resolution and error
     * callback are accepted and not kept.
     */
    public static class Builder {
        private Selector<Resolution> previewResolution;
        private Selector<LensPosition> lensPosition;
        private Selector<FocusMode> focusMode;
        private FrameProcessor frameProcessor;
        private Logger logger;

        public Builder into(CameraView cameraView) {
            return this;
        }

        public Builder previewScaleType(ScaleType scaleType) {
            return this;
        }

        public Builder previewResolution(Selector<Resolution> selector) {
            previewResolution = selector;
            return this;
        }

        public Builder lensPosition(Selector<LensPosition> selector) {
            lensPosition = selector;
            return this;
        }

        public Builder focusMode(Selector<FocusMode> selector) {
            focusMode = selector;
            return this;
        }

        public Builder focusView(FocusView focusView) {
            return this;
        }

        public Builder photoResolution(Selector<Resolution> selector) {
            return this;
        }

        public Builder frameProcessor(FrameProcessor frameProcessor) {
            this.frameProcessor = frameProcessor;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder cameraErrorCallback(CameraErrorListener listener) {
            return this;
        }

        public Fotoapparat build() {
            return new Fotoapparat(this);
        }
    }
}
