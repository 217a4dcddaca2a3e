/*
 * Reuses the filters screen but lists frame names, and draws a frame drawable over a copy of the
 * picture instead of running CGE. The base class calls applyItem both for the small previews and
 * for full-size taps, so both paths go through this override.
 */
package com.solvenor.photoediter.ui.filters;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import base.photo.app.R;

/**
 * The frames screen: the filters screen with a list of frames drawn over the picture.
 */
public class FrameFiltersActivity extends ImageFiltersActivity {

    @Override
    protected String[] itemNames() {
        return getResources().getStringArray(R.array.frame_names);
    }

    @Override
    protected Bitmap applyItem(Bitmap bitmap, int index) {
        TypedArray frames = getResources().obtainTypedArray(R.array.frame_drawables);
        // An index with no drawable resource yields 0, and the input is returned unchanged, as for
        // a "no frame" entry.
        int frameRes = frames.getResourceId(index, 0);
        frames.recycle();
        if (frameRes == 0) {
            return bitmap;
        }
        // A mutable ARGB_8888 copy is needed so a Canvas can draw on it, which leaves the source
        // bitmap untouched; the frame is stretched to the copy's full size.
        Bitmap framed = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Drawable frame = ContextCompat.getDrawable(this, frameRes);
        frame.setBounds(0, 0, framed.getWidth(), framed.getHeight());
        frame.draw(new Canvas(framed));
        return framed;
    }
}
