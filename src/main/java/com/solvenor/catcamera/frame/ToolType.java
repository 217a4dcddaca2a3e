/*
 * Lists the tool menu entries. Each entry carries a fixed English label that serves both as its
 * identity for comparison and as the key for looking up its localized title. matchesType compares
 * labels, and getTitle switches on the label to choose a string resource.
 */
package com.solvenor.catcamera.frame;

import android.content.Context;

import com.solvenor.catcamera.R;

/**
 * Tool menu Types.
 */

public enum ToolType {

    LAYOUT_TYPE("Layout"),
    RATIO_TYPE("Ratio"),
    BORDER_TYPE("Border"),
    CORNER_TYPE("Corner"),
    PHOTO_FRAME_TYPE("Photo Frames"),
    FILTER_TYPE("Filter"),
    BACKGROUND_TYPE("Background"),
    SHAPE_COLOR_TYPE("Shape Color"),
    STICKER_TYPE("Sticker"),

    DRAW_TYPE("Draw"),
    TEXT_TYPE("Text"),
    TOOLS_TYPE("Tools"),
    EFFECT_TYPE("Effect"),
    BRUSH_TYPE("Brush"),
    OVERLAY_TYPE("Overlay"),
    TRANSFORM_TYPE("Transform"),
    ADD_MORE_TYPE("Add More"),
    /**
     * Its empty label matches no getTitle case, so its title is the empty string.
     */
    UNKNOWN("");

    private String label;


    ToolType(String label) {
        this.label = label;
    }

    /**
     * The labels are all distinct, so this is true only for the same constant; compareType must
     * not be null.
     */
    public boolean matchesType(ToolType compareType) {
        return label.equals(compareType.getLabel());
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the localized title for this type, or an empty string for an unknown label.
     */
    public String getTitle(Context context) {
        // The cases are keyed on the label text, so renaming a label without updating its case
        // here makes its title empty. Example: PHOTO_FRAME_TYPE has the label "Photo Frames",
        // which resolves to R.string.photoframe.
        switch (label) {
            case "Draw":
                return context.getResources().getString(R.string.title_draw);
            case "Text":
                return context.getResources().getString(R.string.tab_text);
            case "Tools":
                return context.getResources().getString(R.string.tab_tools);
            case "Effect":
                return context.getResources().getString(R.string.tab_effects);
            case "Brush":
                return context.getResources().getString(R.string.options_brush);
            case "Overlay":
                return context.getResources().getString(R.string.title_overlays);
            case "Sticker":
                return context.getResources().getString(R.string.title_stickers);
            case "Transform":
                return context.getResources().getString(R.string.tab_transform);
            case "Background":
                return context.getResources().getString(R.string.background);
            case "Shape Color":
                return context.getResources().getString(R.string.shape_color);
            case "Photo Frames":
                return context.getResources().getString(R.string.photoframe);
            case "Layout":
                return context.getResources().getString(R.string.title_layout);
            case "Add More":
                return context.getResources().getString(R.string.title_add_more);
            case "Border":
                return context.getResources().getString(R.string.border);
            case "Corner":
                return context.getResources().getString(R.string.corner);
            case "Filter":
                return context.getResources().getString(R.string.title_filters);
            case "Ratio":
                return context.getResources().getString(R.string.ratio);
            default:
                return "";
        }
    }

}
