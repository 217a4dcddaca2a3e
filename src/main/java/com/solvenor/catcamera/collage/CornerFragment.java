package com.solvenor.catcamera.collage;

/** The slider of the corner radius of the collage's photos, in pixels. */
public class CornerFragment extends SliderFragment {

    public interface CornerFragmentListener {
        void onCornerChanged(int radian);
    }

    public static CornerFragment newInstance(int corner) {
        return withValue(new CornerFragment(), corner);
    }

    @Override
    int getMax() {
        return 100;
    }

    @Override
    void onValueChanged(int value) {
        if (getActivity() instanceof CornerFragmentListener) {
            ((CornerFragmentListener) getActivity()).onCornerChanged(value);
        }
    }
}
