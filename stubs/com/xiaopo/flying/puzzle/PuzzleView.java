/*
 * Stand-in for the xiaopo PuzzleView library's PuzzleView (not served by Maven Central), written
 * from the app's callers: it lays the pieces into the layout's areas and draws them (padding
 * between areas, rounded corners, lines, the selected piece outlined, a border round shaped
 * areas). A tap selects the piece under it (the handling piece), one finger moves its photo, two
 * zoom it, and a drag dropped on another piece swaps the two when swapping is allowed. The
 * handling piece can be replaced, flipped, turned and zoomed. Drawing the view (e.g. into a bitmap
 * to save) draws the collage.
 */
package com.xiaopo.flying.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.xiaopo.flying.puzzle.custom.ShapePuzzleLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PuzzleView extends View {

    public interface OnPieceSelectedListener {
        void onPieceSelected(PuzzlePiece piece, int position);
    }

    private static final float MIN_ZOOM = 0.5f, MAX_ZOOM = 4f, ZOOM_STEP = 1.1f;

    private final List<PuzzlePiece> pieces = new ArrayList<>();
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private final float lineWidth;
    private PuzzleLayout puzzleLayout;
    private OnPieceSelectedListener onPieceSelectedListener;
    private int handlingPosition = -1, touchedPosition = -1;
    private boolean touchEnable = true, canSwap = true, needDrawLine, needDrawOuterLine, moved, pinching;
    private float piecePadding, pieceRadian;
    private int lineColor = Color.WHITE, selectedLineColor = Color.BLACK, shapeBorderColor = Color.WHITE;
    private Drawable shapeBorder;
    private float downX, downY, startDx, startDy, startZoom, startDistance;

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        lineWidth = 3 * getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /** Sets the layout; the pieces of the last one are dropped. */
    public void setPuzzleLayout(PuzzleLayout puzzleLayout) {
        this.puzzleLayout = puzzleLayout;
        pieces.clear();
        handlingPosition = -1;
        invalidate();
    }

    /** Puts the bitmap into the next empty area (none left: it is ignored). */
    public void addPiece(Bitmap bitmap) {
        if (puzzleLayout != null && pieces.size() < puzzleLayout.getAreaCount()) {
            pieces.add(new PuzzlePiece(bitmap, null));
            invalidate();
        }
    }

    public void addPieces(List<Bitmap> bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            addPiece(bitmap);
        }
    }

    /** Puts a new photo (from the file at path) into the handling piece, placed afresh. */
    public void replace(Bitmap bitmap, String path) {
        PuzzlePiece piece = getHandlingPiece();
        if (piece != null) {
            piece.bitmap = bitmap;
            piece.path = path;
            piece.reset();
            invalidate();
        }
    }

    /** Shows bitmap in the piece at position, which keeps its zoom, turn and flips. */
    public void replace(Bitmap bitmap, int position) {
        if (position >= 0 && position < pieces.size()) {
            pieces.get(position).bitmap = bitmap;
            invalidate();
        }
    }

    /** Draws the pieces again, after their bitmaps or the layout's settings changed. */
    public void refresh() {
        invalidate();
    }

    public PuzzlePiece getHandlingPiece() {
        return handlingPosition >= 0 && handlingPosition < pieces.size() ? pieces.get(handlingPosition) : null;
    }

    /** The selected piece's position, or -1. */
    public int getHandlingPiecePosition() {
        return handlingPosition;
    }

    public void clearHandling() {
        handlingPosition = -1;
        invalidate();
    }

    public void flipHorizontally() {
        PuzzlePiece piece = getHandlingPiece();
        if (piece != null) {
            piece.flipHorizontally = !piece.flipHorizontally;
            invalidate();
        }
    }

    public void flipVertically() {
        PuzzlePiece piece = getHandlingPiece();
        if (piece != null) {
            piece.flipVertically = !piece.flipVertically;
            invalidate();
        }
    }

    /** Turns the handling piece's photo by degrees, clockwise. */
    public void rotate(float degrees) {
        PuzzlePiece piece = getHandlingPiece();
        if (piece != null) {
            piece.rotation = (piece.rotation + degrees) % 360;
            invalidate();
        }
    }

    public void zoomIn() {
        zoomBy(ZOOM_STEP);
    }

    public void zoomOut() {
        zoomBy(1 / ZOOM_STEP);
    }

    private void zoomBy(float factor) {
        PuzzlePiece piece = getHandlingPiece();
        if (piece != null) {
            piece.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, piece.zoom * factor));
            invalidate();
        }
    }

    public void setOnPieceSelectedListener(OnPieceSelectedListener onPieceSelectedListener) {
        this.onPieceSelectedListener = onPieceSelectedListener;
    }

    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
    }

    public void setCanSwap(boolean canSwap) {
        this.canSwap = canSwap;
    }

    /** Outlines every area in the line colour. */
    public void setNeedDrawLine(boolean needDrawLine) {
        this.needDrawLine = needDrawLine;
        invalidate();
    }

    /** Outlines the whole view in the line colour. */
    public void setNeedDrawOuterLine(boolean needDrawOuterLine) {
        this.needDrawOuterLine = needDrawOuterLine;
        invalidate();
    }

    /** The gap between pieces, and between the pieces and the edge, in pixels. */
    public void setPiecePadding(float piecePadding) {
        this.piecePadding = piecePadding;
        invalidate();
    }

    /** The corner radius of the pieces, in pixels. */
    public void setPieceRadian(float pieceRadian) {
        this.pieceRadian = pieceRadian;
        invalidate();
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        invalidate();
    }

    public void setSelectedLineColor(int selectedLineColor) {
        this.selectedLineColor = selectedLineColor;
        invalidate();
    }

    /** This stand-in draws no handle bars. */
    public void setHandleBarColor(int handleBarColor) {
    }

    /** This stand-in does not animate. */
    public void setAnimateDuration(int animateDuration) {
    }

    /** The width of the border round shaped areas (a ShapePuzzleLayout's shape padding). */
    public void setShapePadding(float shapePadding) {
        if (puzzleLayout instanceof ShapePuzzleLayout) {
            ((ShapePuzzleLayout) puzzleLayout).setShapePadding(shapePadding);
            invalidate();
        }
    }

    public void setShapeBorderColor(int shapeBorderColor) {
        this.shapeBorderColor = shapeBorderColor;
        shapeBorder = null;
        invalidate();
    }

    /** Paints the border round shaped areas with the drawable instead of the colour. */
    public void setShapeBorderBitmap(Drawable shapeBorder) {
        this.shapeBorder = shapeBorder;
        invalidate();
    }

    private RectF areaRect(int index) {
        RectF area = puzzleLayout.areas().get(index);
        return new RectF(area.left * getWidth(), area.top * getHeight(), area.right * getWidth(), area.bottom * getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (puzzleLayout == null) {
            return;
        }
        for (int i = 0; i < puzzleLayout.getAreaCount(); i++) {
            RectF rect = areaRect(i);
            Path path = puzzleLayout.getAreaPath(i, rect, piecePadding, pieceRadian);
            if (i > 0 && puzzleLayout instanceof ShapePuzzleLayout) {
                drawShapeBorder(canvas, path, ((ShapePuzzleLayout) puzzleLayout).getShapePadding());
            }
            if (i < pieces.size()) {
                canvas.save();
                canvas.clipPath(path);
                pieces.get(i).draw(canvas, rect, bitmapPaint);
                canvas.restore();
            }
            if (needDrawLine) {
                drawOutline(canvas, path, lineColor);
            }
            if (i == handlingPosition) {
                drawOutline(canvas, path, selectedLineColor);
            }
        }
        if (needDrawOuterLine) {
            Path outer = new Path();
            outer.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            drawOutline(canvas, outer, lineColor);
        }
    }

    private void drawOutline(Canvas canvas, Path path, int color) {
        linePaint.setColor(color);
        linePaint.setStrokeWidth(lineWidth);
        canvas.drawPath(path, linePaint);
    }

    private void drawShapeBorder(Canvas canvas, Path path, float width) {
        if (width <= 0) {
            return;
        }
        linePaint.setStrokeWidth(2 * width);
        if (shapeBorder == null) {
            linePaint.setColor(shapeBorderColor);
            canvas.drawPath(path, linePaint);
            return;
        }
        Path ring = new Path();
        linePaint.getFillPath(path, ring);
        canvas.save();
        canvas.clipPath(ring);
        shapeBorder.setBounds(0, 0, getWidth(), getHeight());
        shapeBorder.draw(canvas);
        canvas.restore();
    }

    private int findPosition(float x, float y) {
        for (int i = Math.min(pieces.size(), puzzleLayout.getAreaCount()) - 1; i >= 0; i--) {
            if (areaRect(i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnable || puzzleLayout == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        PuzzlePiece piece = touchedPosition >= 0 && touchedPosition < pieces.size() ? pieces.get(touchedPosition) : null;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedPosition = findPosition(x, y);
                if (touchedPosition < 0) {
                    return false;
                }
                piece = pieces.get(touchedPosition);
                downX = x;
                downY = y;
                startDx = piece.dx;
                startDy = piece.dy;
                moved = pinching = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (piece != null && event.getPointerCount() == 2) {
                    pinching = moved = true;
                    startZoom = piece.zoom;
                    startDistance = (float) Math.max(1, Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0)));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (piece == null) {
                    return true;
                }
                if (pinching && event.getPointerCount() >= 2) {
                    float distance = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                    piece.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, startZoom * distance / startDistance));
                } else if (!pinching) {
                    moved |= Math.hypot(x - downX, y - downY) > touchSlop;
                    piece.dx = startDx + x - downX;
                    piece.dy = startDy + y - downY;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (piece == null) {
                    return true;
                }
                int target = findPosition(x, y);
                if (!moved) {
                    handlingPosition = touchedPosition;
                    if (onPieceSelectedListener != null) {
                        onPieceSelectedListener.onPieceSelected(piece, touchedPosition);
                    }
                } else if (canSwap && !pinching && target >= 0 && target != touchedPosition) {
                    piece.dx = startDx;
                    piece.dy = startDy;
                    Collections.swap(pieces, touchedPosition, target);
                }
                touchedPosition = -1;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
