/*
 * A tool row inflated from a layout, in which six views each forward their click to one
 * ToolsListener method. The listener must be set before the first tap, because the click handlers
 * call it without a null check.
 */
package com.solvenor.catcamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.HorizontalScrollView;

import com.solvenor.catcamera.R;

/** The photo editor's tool row: transform, filter, text, brush, sticker, overlay. */
public class PhotoEditorToolsView extends HorizontalScrollView {

    public interface ToolsListener {
        void openTransformTool();

        void openFilterTool();

        void openTextTool();

        void openBrushTool();

        void openStickerTool();

        void openOverlayTool();
    }

    private ToolsListener listener;

    public PhotoEditorToolsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_photo_editor_tools, this, true);
        // Each handler reads the field when it is tapped, so setting the listener after
        // construction is enough.
        findViewById(R.id.tool_transform).setOnClickListener(v -> listener.openTransformTool());
        findViewById(R.id.tool_filter).setOnClickListener(v -> listener.openFilterTool());
        findViewById(R.id.tool_text).setOnClickListener(v -> listener.openTextTool());
        findViewById(R.id.tool_brush).setOnClickListener(v -> listener.openBrushTool());
        findViewById(R.id.tool_sticker).setOnClickListener(v -> listener.openStickerTool());
        findViewById(R.id.tool_overlay).setOnClickListener(v -> listener.openOverlayTool());
    }

    /**
     * Replacing the listener redirects all six buttons at once; passing null makes the next tap
     * throw a NullPointerException.
     */
    public void setOnPhotoEditorToolsClickListener(ToolsListener listener) {
        this.listener = listener;
    }
}
