package com.solvenor.catcamera.photoeditor;

import com.xiaopo.flying.sticker.TextSticker;

import java.io.Serializable;

/** What the text panel shows of a text sticker when it opens: its text and its two colours. */
public class TextInfo implements Serializable {

    private final String text;
    private final int textColor;
    private final int backgroundColor;

    public TextInfo(TextSticker textSticker) {
        text = textSticker.getText();
        textColor = textSticker.getTextColor();
        backgroundColor = textSticker.getBackgroundColor();
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
