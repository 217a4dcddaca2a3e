/*
 * Stand-in for the ad module's native ad slot (an ad service is not rebuilt here): an empty frame.
 */
package com.lanbenix.adsmodule;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MyNativeView extends FrameLayout {

    public MyNativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
