/*
 * Stand-in for the xiaopo StickerView library's TextSticker (not served by Maven Central), written
 * from the app's callers: a sticker that draws its text (lines aligned, in its colour, typeface,
 * typeface style and paint flags: bold, underline, strike-through) over its background colour.
 * resizeText() sizes the sticker to the text.
 */
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextSticker extends Sticker {

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int padding;
    private String text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private Typeface typeface = Typeface.DEFAULT;
    private int typefaceStyle = Typeface.NORMAL;
    private StaticLayout layout;
    private int width, height;

    public TextSticker(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(32 * density);
        paint.setColor(Color.BLACK);
        backgroundPaint.setColor(Color.TRANSPARENT);
        padding = (int) (8 * density);
        resizeText();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    public int getTextColor() {
        return paint.getColor();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        paint.setTypeface(Typeface.create(typeface, typefaceStyle));
        resizeText();
    }

    /** Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC, applied to the typeface. */
    public void setTypefaceStyle(int style) {
        typefaceStyle = style;
        paint.setTypeface(Typeface.create(typeface, style));
    }

    public int getTypefaceStyle() {
        return typefaceStyle;
    }

    /** Paint flags, e.g. Paint.UNDERLINE_TEXT_FLAG, STRIKE_THRU_TEXT_FLAG, FAKE_BOLD_TEXT_FLAG. */
    public void setPaintFlags(int flags) {
        paint.setFlags(flags);
    }

    public int getPaintFlags() {
        return paint.getFlags();
    }

    /** The colour filled behind the text (0: none). */
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
    }

    public int getBackgroundColor() {
        return backgroundPaint.getColor();
    }

    /** Lays the text out again and sizes the sticker to it, keeping the sticker's centre. */
    public void resizeText() {
        float[] oldCenter = center(matrix);
        String shown = text.isEmpty() ? " " : text;
        // A little room for what measuring leaves out (fake bold, italic overhang).
        int textWidth = 1 + (int) (paint.getTextSize() / 8);
        for (String line : shown.split("\n", -1)) {
            textWidth = Math.max(textWidth, (int) Math.ceil(paint.measureText(line)) + (int) (paint.getTextSize() / 8));
        }
        layout = StaticLayout.Builder.obtain(shown, 0, shown.length(), paint, textWidth)
                .setAlignment(alignment).setIncludePad(true).build();
        width = textWidth + 2 * padding;
        height = layout.getHeight() + 2 * padding;
        float[] newCenter = center(matrix);
        matrix.postTranslate(oldCenter[0] - newCenter[0], oldCenter[1] - newCenter[1]);
    }

    @Override
    int getWidth() {
        return width;
    }

    @Override
    int getHeight() {
        return height;
    }

    @Override
    public Drawable getDrawable() {
        return null;
    }

    @Override
    void drawContent(Canvas canvas) {
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        canvas.translate(padding, padding);
        layout.draw(canvas);
    }
}
