/*
 * Stand-in for the xiaopo StickerView library's StickerView (not served by Maven Central), written
 * from the app's callers: a frame that draws its stickers over its children. A touch selects the
 * sticker under it; one finger drags it, two fingers zoom and rotate it; the selected sticker
 * shows a border and the corner icons, whose events (delete, zoom, flip, ...) a touch runs.
 * Drawing the view (e.g. into a bitmap to save) draws the stickers.
 */
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends FrameLayout {

    public interface OnStickerOperationListener {
        void onStickerAdded(Sticker sticker);

        void onStickerDragFinished(Sticker sticker);

        void onStickerZoomFinished(Sticker sticker);

        void onStickerFlipped(Sticker sticker);

        void onStickerDoubleTapped(Sticker sticker);

        void onStickerDeleted(Sticker sticker);

        /** A touch landed on no sticker (the selection, if any, was cleared). */
        void onBlankAreaTouched();

        void onStickerTouchedDown(Sticker sticker);

        /** A tap (no drag) on a sticker, which is now the current one. */
        void onStickerClicked(Sticker sticker);
    }

    private static final int NONE = 0, DRAG = 1, PINCH = 2, ICON = 3;

    private final List<Sticker> stickers = new ArrayList<>();
    /**
     * This list starts empty in this stub, so no corner icons show until setIcons is called,
     * unlike the library, whose constructor sets up default delete, zoom and flip icons.
     */
    private List<BitmapStickerIcon> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix downMatrix = new Matrix();
    private final float iconRadius;
    private final int touchSlop;
    private Sticker currentSticker;
    private OnStickerOperationListener listener;
    private boolean locked, constrained, dispatchToChild, moved;
    private int mode = NONE;
    private BitmapStickerIcon activeIcon;
    private float downX, downY, oldDistance, oldRotation, midX, midY;
    private long lastClickTime;
    private Sticker lastClicked;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        iconRadius = 14 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setColor(Color.rgb(33, 150, 243));
        borderPaint.setStrokeWidth(2 * density);
    }

    public void setIcons(List<BitmapStickerIcon> icons) {
        this.icons = new ArrayList<>(icons);
        invalidate();
    }

    /** Locked: stickers take no touches and show no border or icons. */
    public void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }

    /** Constrained: a dragged sticker's centre stays inside the view. */
    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    /** True: touches go past the stickers to the children (and the views below). */
    public void setDispatchToChild(boolean dispatchToChild) {
        this.dispatchToChild = dispatchToChild;
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    /** Adds the sticker centred, its longer side half the view's shorter one; it becomes current. */
    public void addSticker(Sticker sticker) {
        addSticker(sticker, Sticker.Position.CENTER);
    }

    /** Adds the sticker like addSticker(Sticker), moved to the view's sides that position names. */
    public void addSticker(Sticker sticker, int position) {
        if (getWidth() > 0) {
            place(sticker, position);
        } else {
            post(() -> {
                place(sticker, position);
                invalidate();
            });
        }
        stickers.add(sticker);
        currentSticker = sticker;
        if (listener != null) {
            listener.onStickerAdded(sticker);
        }
        invalidate();
    }

    /** Clears the selection, so no border or icons show (e.g. before the view is saved). */
    public void deselectSticker() {
        currentSticker = null;
        invalidate();
    }

    private void place(Sticker sticker, int position) {
        float scale = Math.min(getWidth(), getHeight()) / 2f / Math.max(sticker.getWidth(), sticker.getHeight());
        sticker.matrix.setTranslate((getWidth() - sticker.getWidth()) / 2f, (getHeight() - sticker.getHeight()) / 2f);
        sticker.matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        // the room between the centred sticker and each side
        float dx = (getWidth() - sticker.getWidth() * scale) / 2f, dy = (getHeight() - sticker.getHeight() * scale) / 2f;
        sticker.matrix.postTranslate((position & Sticker.Position.LEFT) != 0 ? -dx : (position & Sticker.Position.RIGHT) != 0 ? dx : 0,
                (position & Sticker.Position.TOP) != 0 ? -dy : (position & Sticker.Position.BOTTOM) != 0 ? dy : 0);
    }

    void removeCurrentSticker() {
        Sticker removed = currentSticker;
        if (removed == null) {
            return;
        }
        stickers.remove(removed);
        currentSticker = null;
        if (listener != null) {
            listener.onStickerDeleted(removed);
        }
        invalidate();
    }

    void flipCurrentSticker() {
        if (currentSticker == null) {
            return;
        }
        currentSticker.flippedHorizontally = !currentSticker.flippedHorizontally;
        if (listener != null) {
            listener.onStickerFlipped(currentSticker);
        }
        invalidate();
    }

    /** Scales and turns the current sticker about its centre so its corner follows the finger. */
    void zoomAndRotateCurrentSticker(MotionEvent event) {
        if (currentSticker == null) {
            return;
        }
        float[] c = currentSticker.center(downMatrix);
        float scale = (float) (Math.hypot(event.getX() - c[0], event.getY() - c[1])
                / Math.max(1, Math.hypot(downX - c[0], downY - c[1])));
        float rotation = angle(c[0], c[1], event.getX(), event.getY()) - angle(c[0], c[1], downX, downY);
        currentSticker.matrix.set(downMatrix);
        currentSticker.matrix.postScale(scale, scale, c[0], c[1]);
        currentSticker.matrix.postRotate(rotation, c[0], c[1]);
        invalidate();
    }

    void zoomFinished() {
        if (currentSticker != null && listener != null) {
            listener.onStickerZoomFinished(currentSticker);
        }
    }

    private static float angle(float x0, float y0, float x1, float y1) {
        return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
    }

    private BitmapStickerIcon findIcon(float x, float y) {
        if (currentSticker == null) {
            return null;
        }
        float[] corners = currentSticker.corners();
        for (BitmapStickerIcon icon : icons) {
            if (Math.hypot(x - corners[icon.gravity * 2], y - corners[icon.gravity * 2 + 1]) <= iconRadius * 1.5f) {
                return icon;
            }
        }
        return null;
    }

    private Sticker findSticker(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (dispatchToChild || locked || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        return findIcon(event.getX(), event.getY()) != null || findSticker(event.getX(), event.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dispatchToChild || locked) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                activeIcon = findIcon(x, y);
                if (activeIcon != null) {
                    mode = ICON;
                    downMatrix.set(currentSticker.matrix);
                    if (activeIcon.iconEvent != null) {
                        activeIcon.iconEvent.onActionDown(this, event);
                    }
                    return true;
                }
                Sticker touched = findSticker(x, y);
                currentSticker = touched;
                invalidate();
                if (touched == null) {
                    mode = NONE;
                    if (listener != null) {
                        listener.onBlankAreaTouched();
                    }
                    return false;
                }
                mode = DRAG;
                downMatrix.set(touched.matrix);
                if (listener != null) {
                    listener.onStickerTouchedDown(touched);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (currentSticker != null && mode == DRAG && event.getPointerCount() == 2) {
                    mode = PINCH;
                    midX = (event.getX(0) + event.getX(1)) / 2;
                    midY = (event.getY(0) + event.getY(1)) / 2;
                    oldDistance = (float) Math.max(1, Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0)));
                    oldRotation = angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    downMatrix.set(currentSticker.matrix);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                moved |= Math.hypot(x - downX, y - downY) > touchSlop;
                if (mode == ICON && activeIcon.iconEvent != null) {
                    activeIcon.iconEvent.onActionMove(this, event);
                } else if (mode == DRAG && currentSticker != null) {
                    currentSticker.matrix.set(downMatrix);
                    currentSticker.matrix.postTranslate(x - downX, y - downY);
                    if (constrained) {
                        float[] c = currentSticker.center(currentSticker.matrix);
                        currentSticker.matrix.postTranslate(Math.max(0, Math.min(getWidth(), c[0])) - c[0],
                                Math.max(0, Math.min(getHeight(), c[1])) - c[1]);
                    }
                } else if (mode == PINCH && currentSticker != null && event.getPointerCount() >= 2) {
                    float scale = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0)) / oldDistance;
                    currentSticker.matrix.set(downMatrix);
                    currentSticker.matrix.postScale(scale, scale, midX, midY);
                    currentSticker.matrix.postRotate(angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1)) - oldRotation, midX, midY);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == PINCH) {
                    zoomFinished();
                    mode = NONE;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mode == ICON && activeIcon.iconEvent != null) {
                    activeIcon.iconEvent.onActionUp(this, event);
                } else if (mode == DRAG && currentSticker != null && listener != null) {
                    if (moved) {
                        listener.onStickerDragFinished(currentSticker);
                    } else {
                        Sticker clicked = currentSticker;
                        listener.onStickerClicked(clicked);
                        if (clicked == lastClicked && event.getEventTime() - lastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
                            listener.onStickerDoubleTapped(clicked);
                            clicked = null;
                        }
                        lastClicked = clicked;
                        lastClickTime = event.getEventTime();
                    }
                }
                mode = NONE;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (currentSticker == null || locked) {
            return;
        }
        float[] p = currentSticker.corners();
        canvas.drawLine(p[0], p[1], p[2], p[3], borderPaint);
        canvas.drawLine(p[2], p[3], p[6], p[7], borderPaint);
        canvas.drawLine(p[6], p[7], p[4], p[5], borderPaint);
        canvas.drawLine(p[4], p[5], p[0], p[1], borderPaint);
        for (BitmapStickerIcon icon : icons) {
            float x = p[icon.gravity * 2], y = p[icon.gravity * 2 + 1];
            icon.drawable.setBounds((int) (x - iconRadius), (int) (y - iconRadius), (int) (x + iconRadius), (int) (y + iconRadius));
            icon.drawable.draw(canvas);
        }
    }
}
