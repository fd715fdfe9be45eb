/*
 * Adds crop boxes on top of ZoomImageView's zoom and pan. Each handle has its own matrix: every
 * pan offsets it by the same delta, and each zoom, fling, center and layout resets it to the image
 * matrix, so the boxes stay fixed on the image. A touch picks the first handle it hits and drags
 * it by per-event deltas. The view then zooms so that box fills part of the screen and pans the
 * image to keep it within bounds. The context must be a CropImage, whose saved flag turns touch
 * handling off.
 */
package co.renrerel.home.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import co.renrerel.home.ui.CropImage;

import java.util.ArrayList;

public class CropImageView extends ZoomImageView {
    /**
     * Handles are hit-tested and drawn in list order, so the first one hit takes the touch.
     */
    public ArrayList<CropHandle> handles = new ArrayList<>();
    /**
     * activeHandle, downX, downY and hitCode hold the current drag; they are set on touch-down and
     * activeHandle is cleared on touch-up.
     */
    CropHandle activeHandle = null;
    float downX;
    float downY;
    int hitCode;

    private Context context;
    public CropImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Aims for the box to fill 60% of the view along its tighter axis, never below base scale 1; a
     * 200px-wide box in a 1000px view at scale 1 gives 0.6*1000/200 = 3 if width is the limit. It
     * zooms only when the change exceeds 10% of the target, centred on the box's image-rect centre
     * mapped to view coordinates.
     */
    private void zoomToHandle(CropHandle handle) {

        Rect cropRect = handle.cropRect;

        float cropWidth = cropRect.width();
        float cropHeight = cropRect.height();

        float targetScale = Math.max(
                1,
                Math.min(
                        0.6f * getWidth() / cropWidth,
                        0.6f * getHeight() / cropHeight
                ) * getScale()
        );

        if (Math.abs (targetScale - getScale()) / targetScale > 0.1) {
            float cx = handle.imageRect.centerX();
            float cy = handle.imageRect.centerY();

            float[] pts = new float[] {cx, cy};
            Matrix m = getImageMatrix();
            m.mapPoints(pts);
            zoomToAnimated(targetScale, pts[0], pts[1], 300);
        }

        // When the target is base scale, any zoomed-in state is reset even if the change is under
        // the 10% threshold.
        if (targetScale == 1 && getScale() > 1) {
            // aka, just reset to base scale
            float cx = handle.imageRect.centerX();
            float cy = handle.imageRect.centerY();

            float[] pts = new float[] {cx, cy};
            Matrix m = getImageMatrix();
            m.mapPoints(pts);

            zoomToAnimated(1, pts[0], pts[1], 300);
        }

        keepInside(handle);
    }

    /**
     * A left or top overshoot wins over a right or bottom one; with boundLeft 0 and a box left
     * edge of -30, dx is 30, and with the left edge in bounds but the right edge 20px past
     * boundRight, dx is -20. panBy moves the image, and translateImage moves the handles with it.
     */
    private void keepInside(CropHandle handle) {

        Rect cropRect = handle.cropRect;

        int dx = 0;
        int dy = 0;

        dx = Math.max(0, boundLeft - cropRect.left);
        dx = dx == 0 ? Math.min(0, boundRight - cropRect.right) : dx;
        dy = Math.max(0, boundTop - cropRect.top);
        dy = dy == 0 ? Math.min(0, boundBottom - cropRect.bottom) : dy;

        if (dx != 0 || dy != 0) {
            panBy(dx, dy);
        }
    }

    /**
     * Clears focus on every handle, then focuses only the first one under the touch.
     */
    private void updateHandleSelection(MotionEvent ev) {

        for (int i = 0; i < handles.size(); i++) {
            CropHandle handle = handles.get(i);
            handle.setFocused(false);
            handle.refresh();
        }

        for (int i = 0; i < handles.size(); i++) {
            CropHandle handle = handles.get(i);
            // A hit code of 1 means the touch missed this handle
            if (handle.getHit(ev.getX(), ev.getY()) != CropHandle.MISS) {
                if (!handle.hasFocus()) {
                    handle.setFocused(true);
                    handle.refresh();
                }
                break;
            }
        }

        invalidate();
    }

    // Offset crop boxes with image during pan
    @Override
    protected void translateImage(float dx, float dy) {
        // Pans are incremental, so each handle gets the same translation rather than a copy of the
        // image matrix.
        super.translateImage(dx, dy);

        for(int i = 0; i< handles.size(); i++) {
            CropHandle handle = handles.get(i);
            handle.matrix.postTranslate(dx, dy);
            handle.refresh();
        }
    }

    // Keep crop boxes in step with the image matrix
    @Override
    protected void fling() {
        super.fling();

        for(CropHandle handle:handles) {
            handle.matrix.set(getImageMatrix());
            handle.refresh();
        }
    }

    // Keep crop boxes in step with the image matrix
    @Override
    protected void centerView() {
        super.centerView();

        for(CropHandle handle:handles) {
            handle.matrix.set(getImageMatrix());
            handle.refresh();
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        for(int i = 0; i< handles.size(); i++) {
            CropHandle handle = handles.get(i);
            handle.draw(canvas);
        }
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        // Layout does nothing until BitmapHolder has a bitmap; after that, a focused handle is
        // zoomed into view.
        if (BitmapHolder.getBitmap() == null) {
            return;
        }

        for(CropHandle handle:handles) {
            handle.matrix.set(getImageMatrix());
            handle.refresh();
            if (handle.focused) {
                zoomToHandle(handle);
            }
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        CropImage cropAct = (CropImage)context;
        // Once CropImage has saved, touches are refused so the box can no longer change.
        if (cropAct.saved){
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for(int i = 0; i< handles.size(); i++) {
                    CropHandle handle = handles.get(i);
                    int edge = handle.getHit(event.getX(), event.getY());
                    if (edge != CropHandle.MISS) {
                        hitCode = edge;
                        activeHandle = handle;
                        downX = event.getX();
                        downY = event.getY();
                        // Hit code 32 means the touch is inside the box
                        activeHandle.setMode(edge == CropHandle.INSIDE ? CropHandle.DragMode.Move : CropHandle.DragMode.Grow);
                        zoomToHandle(activeHandle);
                        break;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (activeHandle != null) {
                    zoomToHandle(activeHandle);
                    activeHandle.setMode(CropHandle.DragMode.None);
                }
                activeHandle = null;
                break;

            case MotionEvent.ACTION_MOVE:
                if (activeHandle != null) {
                    // Deltas are measured from the previous event, so resetting downX and downY
                    // keeps the motion incremental; only a move is clamped inside the bounds,
                    // while a resize is not.
                    activeHandle.handleMotion(hitCode, event.getX() - downX, event.getY() - downY);
                    downX = event.getX();
                    downY = event.getY();
                    if (activeHandle.getMode() == CropHandle.DragMode.Move) {
                        keepInside(activeHandle);
                    }
                }
                break;
        }

        // The image is recentred after a lift, and on each move while at base scale.
        if (event.getAction() == MotionEvent.ACTION_UP || (event.getAction() == MotionEvent.ACTION_MOVE && getScale() == 1)) {
            center(true, true);
        }

        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
    @Override
    protected void zoomTo(float scale, float centerX, float centerY) {

        super.zoomTo(scale, centerX, centerY);

        for(CropHandle handle:handles) {
            handle.matrix.set(getImageMatrix());
            handle.refresh();
        }
    }
    /**
     * invalidate makes the new handle draw at once.
     */
    public void addHandle(CropHandle handle) {
        handles.add(handle);

        invalidate();
    }
}
