// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.result;

public interface WhenDoneListener<T> {
    void whenDone(T result);
}
