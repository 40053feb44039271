/*
 * Integer width and height, with a helper that shrinks a size so its longer side fits a maximum
 * while keeping its proportions.
 */
package com.ralnorel.bet;

public class Size {
    int width;
    int height;

    Size(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    @Override
    public String toString() {
        return String.format("w: %d h: %d", width, height);
    }

    /**
     * Scales the longer side down to max and the other side in proportion using integer math:
     * 800x600 with max 400 gives 400 by 600*400/800 = 300. Sizes already within max, and square
     * sizes, return this same object.
     */
    Size getScaledToMax(int max) {
        if (width > height) {
            if (width > max) {
                return new Size(max, height*max/width);
            } else {
                return this;
            }
        } else if (width < height) {
            if (height > max) {
                return new Size(width*max/height, max);
            } else {
                return this;
            }
        }
        return this;
    }

    /**
     * Width over height as floats; a zero height gives infinity or NaN rather than an exception.
     */
    float getAspect() {
        return (float) width/((float) height);
    }
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
