/*
 * Stand-in for raed's DrawingView (not served by Maven Central), written from the app's callers:
 * a finger draws strokes in the brush settings' colour and size (size 1 is 16 dp wide); drawing
 * the view draws them. While undo is enabled, undoAll() takes back the strokes drawn since.
 */
package com.raed.drawingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.raed.drawingview.brushes.BrushSettings;

import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View {

    public interface OnDrawListener {
        /** A stroke was finished. */
        void onDraw();
    }

    private final BrushSettings brushSettings = new BrushSettings();
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private boolean dispatch = true, undoEnabled;
    private int undoFrom;
    private OnDrawListener onDrawListener;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrushSettings getBrushSettings() {
        return brushSettings;
    }

    /** Whether touches draw. */
    public void setDispatch(boolean dispatch) {
        this.dispatch = dispatch;
    }

    public void setOnDrawListener(OnDrawListener onDrawListener) {
        this.onDrawListener = onDrawListener;
    }

    /** Enabling starts the strokes that undoAll() can take back; disabling keeps them for good. */
    public void setUndoAndRedoEnable(boolean enabled) {
        undoEnabled = enabled;
        undoFrom = paths.size();
    }

    /** Takes back every stroke drawn since undo was enabled (nothing while it is not). */
    public void undoAll() {
        if (undoEnabled) {
            paths.subList(undoFrom, paths.size()).clear();
            paints.subList(undoFrom, paints.size()).clear();
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dispatch) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(brushSettings.getColor());
                paint.setStrokeWidth(Math.max(1f, brushSettings.getSelectedBrushSize() * 16 * getResources().getDisplayMetrics().density));
                Path path = new Path();
                path.moveTo(x, y);
                path.lineTo(x, y);
                paths.add(path);
                paints.add(paint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (paths.isEmpty()) {
                    break;
                }
                Path last = paths.get(paths.size() - 1);
                for (int i = 0; i < event.getHistorySize(); i++) {
                    last.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                last.lineTo(x, y);
                if (event.getActionMasked() == MotionEvent.ACTION_UP && onDrawListener != null) {
                    onDrawListener.onDraw();
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }
}
