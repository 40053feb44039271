// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.log;

public interface Logger {
    void log(String message);
}
