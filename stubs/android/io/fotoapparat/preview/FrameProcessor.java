// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.preview;

/**
 * Receives every preview frame, on the camera's preview thread.
 */
public interface FrameProcessor {
    void process(Frame frame);
}
