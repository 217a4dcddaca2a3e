/*
 * A scrolling row of text buttons built in code, one for each action on a single collage photo.
 * Each button is tagged with its label's string resource id. A tap calls the matching
 * DetailToolsListener method, or does nothing if no listener is set. The rotate and zoom buttons
 * are kept in fields so their visibility can be switched, while setToTopVisibility has no button
 * to act on.
 */
package com.solvenor.catcamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.solvenor.catcamera.R;

import java.util.function.Consumer;

/** The tools for one photo of a collage: one button a tool, each tagged with its label's id. */
public class ImageDetailToolsView extends HorizontalScrollView {

    public interface DetailToolsListener {
        void onReplaceImageClick();

        void onEffectClick();

        void onCropClick();

        void onFlipHorizontalClick();

        void onFlipVerticalClick();

        void onRotateClick();

        void onZoomInClick();

        void onZoomOutClick();
    }

    private final LinearLayout row;
    private final View rotate;
    private final View zoomIn;
    private final View zoomOut;
    private DetailToolsListener listener;

    public ImageDetailToolsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
        addTool(R.string.detail_replace, DetailToolsListener::onReplaceImageClick);
        addTool(R.string.detail_effect, DetailToolsListener::onEffectClick);
        addTool(R.string.detail_crop, DetailToolsListener::onCropClick);
        addTool(R.string.detail_flip_horizontal, DetailToolsListener::onFlipHorizontalClick);
        addTool(R.string.detail_flip_vertical, DetailToolsListener::onFlipVerticalClick);
        rotate = addTool(R.string.detail_rotate, DetailToolsListener::onRotateClick);
        zoomIn = addTool(R.string.detail_zoom_in, DetailToolsListener::onZoomInClick);
        zoomOut = addTool(R.string.detail_zoom_out, DetailToolsListener::onZoomOutClick);
    }

    /**
     * The action is given the listener at tap time, so a listener set after construction, or
     * replaced later, gets the taps.
     */
    private View addTool(int label, Consumer<DetailToolsListener> action) {
        Button button = new Button(getContext());
        button.setText(label);
        // The tag is the Integer resource id, so a button can be matched to its tool by comparing
        // its tag with an R.string id.
        button.setTag(label);
        button.setOnClickListener(v -> {
            if (listener != null) {
                action.accept(listener);
            }
        });
        row.addView(button);
        return button;
    }

    public void setOnFrameDetailToolsClickListener(DetailToolsListener listener) {
        this.listener = listener;
    }

    /** The bar has no to-top tool (its listener has no callback for one): there is nothing to hide. */
    public void setToTopVisibility(int visibility) {
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE; GONE also closes the gap in the row.
     */
    public void setRotateVisibility(int visibility) {
        rotate.setVisibility(visibility);
    }

    public void setZoomInVisibility(int visibility) {
        zoomIn.setVisibility(visibility);
    }

    public void setZoomOutVisibility(int visibility) {
        zoomOut.setVisibility(visibility);
    }
}
