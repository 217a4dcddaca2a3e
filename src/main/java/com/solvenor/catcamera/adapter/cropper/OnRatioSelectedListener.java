package com.solvenor.catcamera.adapter.cropper;

public interface OnRatioSelectedListener {
    /** position 0 is the free crop; the others are RatioAdapter.getRatio(position). */
    void onRatioSelected(int position);
}
