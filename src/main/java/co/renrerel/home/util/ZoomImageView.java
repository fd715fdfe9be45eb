/*
 * Draws the bitmap through two matrices: a fit that scales and centres the whole bitmap in the
 * view, and a zoom-and-pan applied after it in view pixels. Layout and bitmap changes rebuild only
 * the fit, while zooming, panning and centring change only the zoom-and-pan. Every change ends in
 * applyMatrix, which must run before center reads the drawn rectangle. Animated zoom steps through
 * zoomTo on the view's own message queue.
 */
package co.renrerel.home.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows the current bitmap fitted and centred, then zoomed and panned on top of
 * that. The drawn matrix is the fit (base) followed by the zoom and pan (supp), so getScale() is 1
 * when the bitmap is just fitted.
 */
@SuppressLint("AppCompatCustomView")
public class ZoomImageView extends ImageView {
    /**
     * Fit from bitmap to view; only fitBitmap writes it, and only once both the bitmap and the
     * view have a size.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Zoom and pan in view pixels, applied after the fit; it survives layout changes and is
     * cleared only when resetZoom is asked for.
     */
    private final Matrix suppMatrix = new Matrix();
    /**
     * Product of the two, rebuilt by applyMatrix; this same instance is passed to setImageMatrix
     * and returned by getImageMatrix.
     */
    private final Matrix displayMatrix = new Matrix();
    /**
     * Scratch array reused by getScale so reading the scale allocates nothing.
     */
    private final float[] values = new float[9];
    /** The view's rect, set on layout; CropImageView pans to keep crop boxes inside it. */
    protected int boundLeft, boundTop, boundRight, boundBottom;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Left and top stay 0, so the bounds are view-local: a view laid out 1080 wide and 1920
        // high gives right 1080 and bottom 1920.
        boundRight = right - left;
        boundBottom = bottom - top;
        // The fit follows the view size; the zoom and pan are kept.
        fitBitmap();
        applyMatrix();
    }

    /** Shows the bitmap through a new holder, so it becomes the current one. */
    public void setBitmap(Bitmap bitmap, boolean resetZoom) {
        setBitmapHolder(new BitmapHolder(bitmap), resetZoom);
    }

    /** Shows the current bitmap fitted; the zoom and pan are dropped when resetZoom is set. */
    public void setBitmapHolder(BitmapHolder holder, boolean resetZoom) {
        setImageBitmap(BitmapHolder.getBitmap());
        if (resetZoom) {
            suppMatrix.reset();
        }
        fitBitmap();
        applyMatrix();
    }

    /** The matrix the image is drawn with, from bitmap to view coordinates. */
    @Override
    public Matrix getImageMatrix() {
        // The live instance is returned, so callers see it change with the next applyMatrix.
        return displayMatrix;
    }

    /** Zoom over the fitted size: 1 when not zoomed. */
    public float getScale() {
        suppMatrix.getValues(values);
        // Only the x scale is read; zoomTo always scales both axes by the same factor.
        return values[Matrix.MSCALE_X];
    }

    /** Zooms to scale about the view point (centerX, centerY), then recentres. */
    protected void zoomTo(float scale, float centerX, float centerY) {
        // Scaling by the ratio reaches the target from any start: at scale 2 with a target of 3,
        // delta is 1.5.
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        applyMatrix();
        // Zooming about a point can leave gaps or an off-centre image, so both axes are corrected
        // straight away.
        center(true, true);
    }

    /** Steps the zoom from the current scale to scale over ms milliseconds on the view's handler. */
    public void zoomToAnimated(final float scale, final float centerX, final float centerY, final int ms) {
        final float startScale = getScale();
        final long startTime = SystemClock.uptimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                // Fraction of the duration elapsed, capped at 1 so the last step lands exactly on
                // the target; 100 ms into 200 ms, going from 1 to 3, gives 2.
                float done = Math.min(1F, (SystemClock.uptimeMillis() - startTime) / (float) ms);
                zoomTo(startScale + (scale - startScale) * done, centerX, centerY);
                if (done < 1F) {
                    // Reposts itself about every 16 ms until the whole duration has passed.
                    postDelayed(this, 16);
                }
            }
        });
    }

    public void panBy(int dx, int dy) {
        translateImage(dx, dy);
    }

    /** Moves the image by dx, dy view pixels. */
    protected void translateImage(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    /** Hook for subclasses after a fling; here it only applies the current matrix. */
    protected void fling() {
        applyMatrix();
    }

    /**
     * On each asked axis, centres the image when it is smaller than the view, otherwise pulls in an
     * edge that has left a gap. Ends with centerView.
     */
    public void center(boolean horizontal, boolean vertical) {
        Bitmap bitmap = BitmapHolder.getBitmap();
        if (bitmap == null) {
            return;
        }
        // The bitmap's own bounds, mapped through the drawn matrix, give where it sits on screen
        // now.
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        displayMatrix.mapRect(rect);
        float dx = 0, dy = 0;
        if (horizontal) {
            dx = offset(rect.left, rect.right, getWidth());
        }
        if (vertical) {
            dy = offset(rect.top, rect.bottom, getHeight());
        }
        // Posted after the existing zoom, so the shift is in view pixels.
        suppMatrix.postTranslate(dx, dy);
        centerView();
    }

    /** Hook for subclasses after centring; here it applies the current matrix. */
    protected void centerView() {
        applyMatrix();
    }

    // The shift that centres [start, end] in [0, size] if shorter, or closes a gap at either end.
    private static float offset(float start, float end, int size) {
        if (end - start < size) {
            // Shorter span is centred: 100..700 in a 1000 px view moves by (1000 - 600) / 2 - 100
            // = 100.
            return (size - (end - start)) / 2F - start;
        }
        if (start > 0) {
            // Span at least as large with a gap on the left: start 50 moves by -50.
            return -start;
        }
        if (end < size) {
            // Gap on the right: -300..700 in 1000 px moves by 300.
            return size - end;
        }
        return 0;
    }

    // Base matrix that fits the whole bitmap in the view and centres it; left as it is while the
    // view has no size.
    private void fitBitmap() {
        Bitmap bitmap = BitmapHolder.getBitmap();
        // Without a size the old fit stays; onLayout calls this again once the view is measured.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The smaller ratio keeps the whole bitmap visible: 2000 by 1000 in a 1000 by 1000 view
        // scales by 0.5.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        baseMatrix.setScale(scale, scale);
        // Spare space is split evenly; in the example above the image moves 250 px down and not
        // sideways.
        baseMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2F, (getHeight() - bitmap.getHeight() * scale) / 2F);
    }

    private void applyMatrix() {
        displayMatrix.set(baseMatrix);
        // postConcat applies the zoom-and-pan after the fit, which is why zoom centres and pan
        // offsets are view coordinates.
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }
}
