/*
 * Edits the current text sticker through the host activity: each control forwards one request via
 * TextListener, and the host changes the sticker. The sticker's text and two colours arrive as a
 * serialized TextInfo in the arguments. They are read once, when the view is made, and fill the
 * text field and the two colour swatches. Later colour changes come back from the host through
 * updateTextColor and updateBackgroundColor.
 */
package com.solvenor.catcamera.photoeditor;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.commom.BaseFragment;

/**
 * The text panel of the current text sticker: its text, a new text, font, bold, italic,
 * underline, strike-through, alignment, and the text and background colours. Every change goes to
 * the host, which edits the sticker.
 */
public class TextFragment extends BaseFragment {

    private static final String ARG_TEXT_INFO = "text_info";

    private TextListener listener;
    /**
     * Swatches set in onCreateView; the update methods need them, so those methods must not run
     * before the view exists.
     */
    private View textColorView, backgroundColorView;

    public static TextFragment newInstance(TextInfo textInfo) {
        TextFragment fragment = new TextFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TEXT_INFO, textInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (TextListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_text, container, false);
        // Read back from the arguments bundle; the fragment must be made with newInstance so that
        // this entry exists.
        TextInfo textInfo = (TextInfo) requireArguments().getSerializable(ARG_TEXT_INFO);
        EditText editText = v.findViewById(R.id.edit_text);
        textColorView = v.findViewById(R.id.swatch_text_color);
        backgroundColorView = v.findViewById(R.id.swatch_background_color);
        // Filled in before the watcher is added, so showing the sticker's text is no edit.
        editText.setText(textInfo.getText());
        // The swatches are found above, so these calls can run here inside onCreateView.
        updateTextColor(textInfo.getTextColor());
        updateBackgroundColor(textInfo.getBackgroundColor());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit sends the whole current text, not just the changed range.
                listener.setStickerText(s.toString());
            }
        });
        v.findViewById(R.id.btn_add).setOnClickListener(view -> listener.addTextSticker());
        v.findViewById(R.id.btn_font).setOnClickListener(view -> listener.openFontPicker());
        v.findViewById(R.id.btn_bold).setOnClickListener(view -> listener.toggleBold());
        v.findViewById(R.id.btn_italic).setOnClickListener(view -> listener.toggleItalic());
        v.findViewById(R.id.btn_underline).setOnClickListener(view -> listener.toggleUnderline());
        v.findViewById(R.id.btn_strike).setOnClickListener(view -> listener.toggleStrikeThrough());
        // ALIGN_NORMAL and ALIGN_OPPOSITE follow the text direction, so in right-to-left text the
        // left and right buttons swap sides.
        v.findViewById(R.id.btn_align_left).setOnClickListener(view -> listener.setStickerAlignment(Layout.Alignment.ALIGN_NORMAL));
        v.findViewById(R.id.btn_align_center).setOnClickListener(view -> listener.setStickerAlignment(Layout.Alignment.ALIGN_CENTER));
        v.findViewById(R.id.btn_align_right).setOnClickListener(view -> listener.setStickerAlignment(Layout.Alignment.ALIGN_OPPOSITE));
        // This only opens the picker; the swatch changes when the host calls updateTextColor.
        v.findViewById(R.id.btn_text_color).setOnClickListener(view -> listener.openTextColorPicker());
        v.findViewById(R.id.btn_background_color).setOnClickListener(view -> listener.openStickerColorPicker());
        return v;
    }

    /** Shows the sticker's new text colour on its button. */
    public void updateTextColor(int color) {
        // Paints the whole swatch view in the colour, ARGB as given, so a translucent colour lets
        // the panel behind it show through.
        textColorView.setBackgroundColor(color);
    }

    /** Shows the sticker's new background colour on its button. */
    public void updateBackgroundColor(int color) {
        backgroundColorView.setBackgroundColor(color);
    }

    /**
     * Each method is one request to the host, and none returns a value, so the panel learns of
     * results only through the update methods.
     */
    public interface TextListener {
        void addTextSticker();

        void setStickerText(String text);

        void openFontPicker();

        void toggleBold();

        void toggleItalic();

        void toggleUnderline();

        void toggleStrikeThrough();

        void setStickerAlignment(Layout.Alignment alignment);

        void openTextColorPicker();

        /** Picks the text sticker's background colour. */
        void openStickerColorPicker();
    }
}
