/*
 * A slider fragment for the gap between collage photos, built on SliderFragment. It caps the value
 * at 50 and sends each change to the host activity when the activity implements
 * BorderFragmentListener.
 */
package com.solvenor.catcamera.collage;

/** The slider of the gap between the collage's photos, in pixels. */
public class BorderFragment extends SliderFragment {

    public interface BorderFragmentListener {
        void onBorderChanged(int padding);
    }

    /**
     * The starting gap is passed through SliderFragment.withValue.
     */
    public static BorderFragment newInstance(int border) {
        return withValue(new BorderFragment(), border);
    }

    @Override
    int getMax() {
        // The gap runs from 0 to 50 pixels.
        return 50;
    }

    @Override
    void onValueChanged(int value) {
        // A host that does not implement the listener gets no changes; the slider still moves.
        if (getActivity() instanceof BorderFragmentListener) {
            ((BorderFragmentListener) getActivity()).onBorderChanged(value);
        }
    }
}
