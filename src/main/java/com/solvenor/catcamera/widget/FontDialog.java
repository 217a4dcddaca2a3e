package com.solvenor.catcamera.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * A dialog listing fonts, each name drawn in its own typeface. A tap selects a font (the dialog
 * stays open); the host reads getSelectedTypeface() from its positive button.
 */
public class FontDialog extends AlertDialog.Builder {

    public interface OnFontSelectedListener {
        void onFontSelected(Typeface typeface);
    }

    private Typeface selectedTypeface;
    private OnFontSelectedListener onFontSelectedListener;

    public FontDialog(Context context) {
        super(context);
    }

    /** names and typefaces are index-aligned. */
    public FontDialog setFonts(List<String> names, List<Typeface> typefaces) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTypeface(typefaces.get(position));
                return view;
            }
        };
        setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            selectedTypeface = typefaces.get(which);
            if (onFontSelectedListener != null) {
                onFontSelectedListener.onFontSelected(selectedTypeface);
            }
        });
        return this;
    }

    public FontDialog setOnFontSelectedListener(OnFontSelectedListener listener) {
        onFontSelectedListener = listener;
        return this;
    }

    /** The font last tapped, or null if none was. */
    public Typeface getSelectedTypeface() {
        return selectedTypeface;
    }
}
