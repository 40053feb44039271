// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.preview;

import io.fotoapparat.parameter.Resolution;

/**
 * One preview frame: an NV21 image of the given size, and how far it is rotated from upright.
 */
public class Frame {
    private final Resolution size;
    private final byte[] image;
    private final int rotation;

    public Frame(Resolution size, byte[] image, int rotation) {
        this.size = size;
        this.image = image;
        this.rotation = rotation;
    }

    public byte[] getImage() {
        return image;
    }

    public Resolution getSize() {
        return size;
    }

    public int getRotation() {
        return rotation;
    }
}
