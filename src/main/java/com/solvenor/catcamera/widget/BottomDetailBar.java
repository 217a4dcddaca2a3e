/*
 * A compound view inflated from its own layout that passes taps on its two side images to one
 * listener: the left image calls onDiscardClick and the right one onApplyClick. The listener can
 * be set or replaced at any time, and taps made while it is null do nothing. The title accepts
 * either a string resource id or literal text.
 */
package com.solvenor.catcamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenor.catcamera.R;

/** The bar over an open tool's panel: discard on the left, the tool's title, apply on the right. */
public class BottomDetailBar extends LinearLayout {

    public interface BottomBarListener {
        void onApplyClick();

        void onDiscardClick();
    }

    private final View imgLeft, imgRight;
    private final TextView title;
    private BottomBarListener listener;

    public BottomDetailBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot set to true, the layout's views go inside this bar, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_bottom_detail_bar, this, true);
        imgLeft = findViewById(R.id.img_left);
        imgRight = findViewById(R.id.img_right);
        title = findViewById(R.id.txt_title);
        imgLeft.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDiscardClick();
            }
        });
        imgRight.setOnClickListener(v -> {
            if (listener != null) {
                listener.onApplyClick();
            }
        });
    }

    public void setOnBottomDetailBarClickListener(BottomBarListener listener) {
        this.listener = listener;
    }

    /** Shows or hides both the discard and the apply button. */
    public void setActionVisible(boolean visible) {
        // Each side can also be switched on its own through the two setters below.
        setImgLeftVisible(visible);
        setImgRightVisible(visible);
    }

    /**
     * INVISIBLE keeps the button's space, so hiding one side does not shift the title.
     */
    public void setImgLeftVisible(boolean visible) {
        imgLeft.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setImgRightVisible(boolean visible) {
        imgRight.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }
}
