/*
 * Stand-in for QuadFlask's colour picker view (not served by Maven Central), written from the
 * app's callers: a wheel of colour dots (hue round it, saturation outwards; the density sets how
 * many rings) on which a touch picks a colour; the picked colour is ringed.
 */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    /** FLOWER: the dots grow outwards; CIRCLE: all dots alike. */
    public enum WHEEL_TYPE { FLOWER, CIRCLE }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WHEEL_TYPE wheelType = WHEEL_TYPE.FLOWER;
    private int density = 10;
    private int selectedColor = Color.WHITE;

    public ColorPickerView(Context context) {
        super(context);
    }

    public void setWheelType(WHEEL_TYPE wheelType) {
        this.wheelType = wheelType;
        invalidate();
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        invalidate();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f * (density - 1) / density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        if (size == 0) {
            size = (int) (280 * getResources().getDisplayMetrics().density);
        }
        size = Math.min(size, getResources().getDisplayMetrics().heightPixels / 2);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = radius(), step = radius / (density - 1);
        paint.setStyle(Paint.Style.FILL);
        for (int ring = 0; ring < density; ring++) {
            int count = Math.max(1, ring * 6);
            float size = step * (wheelType == WHEEL_TYPE.FLOWER ? 0.25f + 0.25f * ring / (density - 1) : 0.4f);
            for (int i = 0; i < count; i++) {
                float angle = 360f * i / count;
                paint.setColor(Color.HSVToColor(new float[]{angle, ring / (density - 1f), 1f}));
                canvas.drawCircle(cx + (float) Math.cos(Math.toRadians(angle)) * ring * step,
                        cy + (float) Math.sin(Math.toRadians(angle)) * ring * step, size, paint);
            }
        }
        float[] hsv = new float[3];
        Color.colorToHSV(selectedColor, hsv);
        float x = cx + (float) Math.cos(Math.toRadians(hsv[0])) * hsv[1] * radius;
        float y = cy + (float) Math.sin(Math.toRadians(hsv[0])) * hsv[1] * radius;
        paint.setColor(selectedColor);
        canvas.drawCircle(x, y, step * 0.6f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(step * 0.15f);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(x, y, step * 0.6f, paint);
    }

    /**
     * A touch anywhere sets the hue and saturation under it, with saturation capped at 1 past the
     * wheel's edge and brightness always full; the library instead picks the nearest drawn dot.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        float angle = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        float saturation = Math.min(1f, (float) Math.hypot(dx, dy) / radius());
        setSelectedColor(Color.HSVToColor(new float[]{angle, saturation, 1f}));
        return true;
    }
}
