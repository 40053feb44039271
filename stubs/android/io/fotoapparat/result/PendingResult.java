// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.result;

/**
 * A result of the camera; the stand-in has it at once and hands it over when asked.
 */
public class PendingResult<T> {
    private final T result;

    public PendingResult(T result) {
        this.result = result;
    }

    public void whenDone(WhenDoneListener<T> listener) {
        listener.whenDone(result);
    }
}
