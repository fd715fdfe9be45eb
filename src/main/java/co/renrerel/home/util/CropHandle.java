/*
 * Keeps a resizable crop box for a CropImageView, stored in bitmap pixels, with a view-pixel copy
 * for drawing and touch tests. setup must run first: it copies the matrix and bounds and fixes the
 * aspect ratio, and draw, getHit and handleMotion all depend on these. A touch is classified with
 * getHit, and each later drag delta goes to handleMotion with that hit code. handleMotion edits
 * imageRect, refresh then recomputes cropRect, and the view is invalidated. After any direct
 * change to matrix, refresh must be called so the two boxes agree.
 */
package co.renrerel.home.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * A crop box over the image in a CropImageView. imageRect is the box in bitmap pixels and cropRect
 * the same box mapped through matrix into view coordinates.
 */
public class CropHandle {
    /**
     * Drag state is only stored here for the caller; nothing in this class reads it.
     */
    public enum DragMode { None, Move, Grow }

    // Hit codes; the edge codes are OR-ed together at corners.
    static final int MISS = 1;
    /**
     * The edge codes are distinct powers of two, so one int can hold a corner, e.g. LEFT | TOP =
     * 10.
     */
    private static final int LEFT = 2;
    private static final int RIGHT = 4;
    private static final int TOP = 8;
    private static final int BOTTOM = 16;
    static final int INSIDE = 32;
    /** How near an edge, in view pixels, a touch still grabs it. */
    private static final float HYSTERESIS = 20F;
    /** Smallest box side, in bitmap pixels. */
    private static final float MIN_SIZE = 25F;

    /**
     * setup makes its own copy, so later changes to the caller's matrix don't reach this handle
     * until setup runs again.
     */
    public Matrix matrix;
    public Rect cropRect;
    /**
     * This is the caller's RectF itself, not a copy, so handleMotion edits that same object in
     * place.
     */
    public RectF imageRect;
    public boolean focused;
    private final View view;
    /**
     * Limits imageRect in handleMotion; it is copied from the Rect given to setup.
     */
    private RectF imageBounds;
    private boolean keepAspect;
    /**
     * Width over height of the box given to setup, e.g. 1.5 for 300x200; it does not change as the
     * box is resized.
     */
    private float aspect;
    private DragMode mode = DragMode.None;
    private final Paint outsidePaint = new Paint();
    private final Paint outlinePaint = new Paint();

    public CropHandle(CropImageView view) {
        this.view = view;
    }

    /**
     * Copies the matrix and places the box at crop inside imageBounds, both in bitmap pixels. With
     * keepAspect the box keeps crop's width to height ratio while it grows.
     */
    public void setup(Matrix matrix, Rect imageBounds, RectF crop, boolean keepAspect) {
        this.matrix = new Matrix(matrix);
        this.imageBounds = new RectF(imageBounds);
        this.imageRect = crop;
        this.keepAspect = keepAspect;
        aspect = crop.width() / crop.height();
        // Half-transparent black, used to dim everything outside the box.
        outsidePaint.setColor(0x7F000000);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3F);
        refresh();
    }

    /** The box in bitmap pixels, rounded. */
    public Rect getCropRect() {
        return new Rect(Math.round(imageRect.left), Math.round(imageRect.top), Math.round(imageRect.right), Math.round(imageRect.bottom));
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean hasFocus() {
        return focused;
    }

    public void setMode(DragMode mode) {
        this.mode = mode;
    }

    public DragMode getMode() {
        return mode;
    }

    /** Maps imageRect through matrix into cropRect. */
    public void refresh() {
        RectF rect = new RectF(imageRect);
        matrix.mapRect(rect);
        // Edges are rounded to whole view pixels, so cropRect can differ from the exact mapping by
        // up to half a pixel per edge.
        cropRect = new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }

    /** Dims the view outside the box and outlines the box, white when focused, grey otherwise. */
    public void draw(Canvas canvas) {
        int width = view.getWidth();
        int height = view.getHeight();
        Rect r = cropRect;
        // Four rectangles cover the view outside the box without overlapping: full-width bands
        // above and below, then the left and right strips between them.
        canvas.drawRect(0, 0, width, r.top, outsidePaint);
        canvas.drawRect(0, r.bottom, width, height, outsidePaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, outsidePaint);
        canvas.drawRect(r.right, r.top, width, r.bottom, outsidePaint);
        outlinePaint.setColor(focused ? Color.WHITE : Color.GRAY);
        canvas.drawRect(r, outlinePaint);
    }

    /**
     * Hit code of the view point (x, y): edges within HYSTERESIS of the touch, OR-ed at corners;
     * else 32 inside the box; else 1. E.g. a box 100,100,300,300 and a touch at 110,290 gives
     * LEFT | BOTTOM = 18.
     */
    public int getHit(float x, float y) {
        Rect r = cropRect;
        // A touch counts for the left or right edge only when its y lies within the box height
        // widened by HYSTERESIS; alongX does the same for the top and bottom edges, so points far
        // past a corner miss.
        boolean alongX = x > r.left - HYSTERESIS && x < r.right + HYSTERESIS;
        boolean alongY = y > r.top - HYSTERESIS && y < r.bottom + HYSTERESIS;
        int hit = 0;
        if (alongY && Math.abs(x - r.left) < HYSTERESIS) hit |= LEFT;
        if (alongY && Math.abs(x - r.right) < HYSTERESIS) hit |= RIGHT;
        if (alongX && Math.abs(y - r.top) < HYSTERESIS) hit |= TOP;
        if (alongX && Math.abs(y - r.bottom) < HYSTERESIS) hit |= BOTTOM;
        // Edge hits take priority over INSIDE, so a touch just inside the border resizes the box
        // instead of moving it.
        if (hit != 0) return hit;
        // The casts truncate toward zero; Rect.contains excludes the right and bottom edges, but
        // touches there were already caught as edge hits above.
        return r.contains((int) x, (int) y) ? INSIDE : MISS;
    }

    /**
     * Applies a drag of (dx, dy) view pixels for the given hit code. INSIDE moves the box, stopping
     * at the image edges. Edge codes move those edges while the opposite edge stays put; an axis
     * with no edge hit stays centred. The box never leaves the image or shrinks below MIN_SIZE, and
     * with keepAspect the ratio follows the axis dragged further.
     */
    public void handleMotion(int hit, float dx, float dy) {
        if (hit == MISS) return;
        float[] values = new float[9];
        matrix.getValues(values);
        // View deltas become bitmap pixels through the scale entries alone, e.g. a 30-pixel drag
        // at scale 2 moves 15 bitmap pixels.
        dx /= values[Matrix.MSCALE_X];
        dy /= values[Matrix.MSCALE_Y];
        RectF r = imageRect;
        RectF b = imageBounds;
        if (hit == INSIDE) {
            // Each offset is clamped between the distances to the two bounds. E.g. with the left
            // edge 10 from the bound, a dx of -25 moves it only -10, so the box stops at the edge
            // without changing size.
            r.offset(Math.max(b.left - r.left, Math.min(b.right - r.right, dx)),
                    Math.max(b.top - r.top, Math.min(b.bottom - r.bottom, dy)));
        } else {
            // When both opposite edge bits are set, which happens on a box narrower than twice
            // HYSTERESIS in view pixels, left and top win.
            boolean left = (hit & LEFT) != 0, right = !left && (hit & RIGHT) != 0;
            boolean top = (hit & TOP) != 0, bottom = !top && (hit & BOTTOM) != 0;
            // The anchor is the edge opposite the dragged one, or the centre.
            float ax = left ? r.right : right ? r.left : r.centerX();
            float ay = top ? r.bottom : bottom ? r.top : r.centerY();
            // A centred axis can grow only to twice the smaller gap to a bound, so it stays
            // centred; e.g. a centre at 100 with bounds 0 and 500 allows 200.
            float maxW = left ? ax - b.left : right ? b.right - ax : 2 * Math.min(ax - b.left, b.right - ax);
            float maxH = top ? ay - b.top : bottom ? b.bottom - ay : 2 * Math.min(ay - b.top, b.bottom - ay);
            float w = r.width() + (left ? -dx : right ? dx : 0);
            float h = r.height() + (top ? -dy : bottom ? dy : 0);
            if (keepAspect) {
                // A corner drag follows the width when the horizontal move is at least the
                // vertical move times aspect; a drag of one edge follows that edge's own axis.
                boolean byWidth = (left || right) && (!(top || bottom) || Math.abs(dx) >= Math.abs(dy) * aspect);
                if (!byWidth) w = h * aspect;
                // The width is clamped so that both sides are at least MIN_SIZE and both fit their
                // limits. E.g. aspect 2, maxW 400 and maxH 150 cap w at 300, which makes h 150.
                w = Math.min(Math.max(w, MIN_SIZE * Math.max(1F, aspect)), Math.min(maxW, maxH * aspect));
                h = w / aspect;
            } else {
                // Without keepAspect each side is clamped on its own, so the ratio is free to
                // change.
                w = Math.min(Math.max(w, MIN_SIZE), maxW);
                h = Math.min(Math.max(h, MIN_SIZE), maxH);
            }
            // The edges are rebuilt from the anchor, so the opposite edge, or the centre, stays
            // exactly where it was.
            r.left = left ? ax - w : right ? ax : ax - w / 2;
            r.top = top ? ay - h : bottom ? ay : ay - h / 2;
            r.right = r.left + w;
            r.bottom = r.top + h;
        }
        // cropRect and the screen are updated only once imageRect is final.
        refresh();
        view.invalidate();
    }
}
