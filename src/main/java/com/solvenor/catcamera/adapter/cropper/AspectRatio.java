package com.solvenor.catcamera.adapter.cropper;

/** A crop ratio x:y; 0:0 is the free crop. */
public class AspectRatio {
    private final int ratioX;
    private final int ratioY;

    public AspectRatio(int ratioX, int ratioY) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
    }

    public int getRatioX() {
        return ratioX;
    }

    public int getRatioY() {
        return ratioY;
    }
}
