/*
 * A scrolling row of text buttons built in code, one for each collage tool in a fixed order. Each
 * button is labelled with its ToolType's title and tagged with that ToolType. A tap first records
 * the ToolType as the current one, which getType() reads later, and then calls the matching
 * ToolClickListener method if a listener is set. The ratio and shape-color buttons are kept in
 * fields so their visibility can be switched from outside.
 */
package com.solvenor.catcamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.solvenor.catcamera.frame.ToolType;

import java.util.function.Consumer;

/**
 * The collage's tool bar: one button a tool, each tagged with its ToolType. getType() tells the
 * tool clicked last.
 */
public class CollageToolsView extends HorizontalScrollView {

    public interface ToolClickListener {
        void onLayoutToolClick();

        void onBorderToolClick();

        void onCornerToolClick();

        void onFilterAllToolClick();

        void onBackgroundToolClick();

        void onShapeColorToolClick();

        void onStickerToolClick();

        void onTextToolClick();

        void onOverlayToolClick();
    }

    private final LinearLayout row;
    private final View ratioButton;
    private final View shapeColorButton;
    private ToolClickListener listener;
    /**
     * Stays UNKNOWN until the first tap and is never reset after that.
     */
    private ToolType type = ToolType.UNKNOWN;

    public CollageToolsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
        addTool(ToolType.LAYOUT_TYPE, ToolClickListener::onLayoutToolClick);
        // the collage offers no ratio tool: its button stays hidden
        ratioButton = addTool(ToolType.RATIO_TYPE, l -> { });
        addTool(ToolType.BORDER_TYPE, ToolClickListener::onBorderToolClick);
        addTool(ToolType.CORNER_TYPE, ToolClickListener::onCornerToolClick);
        addTool(ToolType.FILTER_TYPE, ToolClickListener::onFilterAllToolClick);
        addTool(ToolType.BACKGROUND_TYPE, ToolClickListener::onBackgroundToolClick);
        shapeColorButton = addTool(ToolType.SHAPE_COLOR_TYPE, ToolClickListener::onShapeColorToolClick);
        addTool(ToolType.STICKER_TYPE, ToolClickListener::onStickerToolClick);
        addTool(ToolType.TEXT_TYPE, ToolClickListener::onTextToolClick);
        addTool(ToolType.OVERLAY_TYPE, ToolClickListener::onOverlayToolClick);
    }

    /**
     * Returns the button so the constructor can keep it. The action receives the listener that is
     * current at tap time, not at creation, so a listener set after construction still gets every
     * tap.
     */
    private View addTool(ToolType toolType, Consumer<ToolClickListener> action) {
        Button button = new Button(getContext());
        button.setText(toolType.getTitle(getContext()));
        button.setTag(toolType);
        button.setOnClickListener(v -> {
            // The type is recorded even when no listener is set, so getType() follows every tap.
            type = toolType;
            if (listener != null) {
                action.accept(listener);
            }
        });
        row.addView(button);
        return button;
    }

    public void setOnCollageToolsClickListener(ToolClickListener listener) {
        this.listener = listener;
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE; GONE also closes the gap in the row.
     */
    public void setRatioVisibility(int visibility) {
        ratioButton.setVisibility(visibility);
    }

    public void setShapeColorVisibility(int visibility) {
        shapeColorButton.setVisibility(visibility);
    }

    public ToolType getType() {
        return type;
    }
}
