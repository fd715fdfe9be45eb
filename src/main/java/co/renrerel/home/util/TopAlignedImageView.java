/*
 * Scales its drawable to cover the whole view, centres it horizontally and pins its top edge, so
 * any overflow is cropped at the bottom and sides. The matrix is recomputed whenever the frame
 * changes and whenever a new image is set.
 */
package co.renrerel.home.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class TopAlignedImageView extends ImageView {

    /**
     * Stays false until the first frame change, so image setters called before layout skip
     * alignment.
     */
    private boolean laidOut = false;
    private Matrix matrix = new Matrix();

    public TopAlignedImageView(Context context) {
        this(context, null);
    }

    public TopAlignedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopAlignedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Cover scale is the larger of the two ratios; a 500x1000 drawable in a 1000x1000 view gets
     * scale 2, its shift of -250 becomes -500, and moving it to the view centre at 500 puts its
     * left edge at 0, cropping the bottom 1000px.
     */
    private void alignTop(int viewWidth, int viewHeight) {

        if (!laidOut) {
            return;
        }

        Drawable d = getDrawable();
        if (d == null) {
            return;
        }

        Matrix m = matrix;
        int dWidth = d.getIntrinsicWidth();
        int dHeight = d.getIntrinsicHeight();

        float scale = Math.max(viewHeight / (float)dHeight, viewWidth / (float)dWidth);
        float dx =  -dWidth / 2.0f;
        float dy = 0;

        m.setTranslate(dx, dy);
        m.postScale(scale, scale, 0, 0);
        m.postTranslate(viewWidth / 2.0f, 0);

        setImageMatrix(m);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {

        boolean changed = super.setFrame(l, t, r, b);

        // Only an actual change of bounds triggers realignment.
        if (changed) {
            laidOut = true;
            alignTop(r - l, b - t);
        }

        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        alignTop(getWidth(), getHeight());
    }

    @Override
    public void setImageResource(int resid) {
        super.setImageResource(resid);
        alignTop(getWidth(), getHeight());
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        alignTop(getWidth(), getHeight());
    }
}
