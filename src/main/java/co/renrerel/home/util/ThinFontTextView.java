/*
 * A text view that applies FontHelper's thin font in all three constructors, so it gets the font
 * whether built in code or inflated from XML; drawing is left to the parent.
 */
package co.renrerel.home.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import co.renrerel.home.helper.FontHelper;

public class ThinFontTextView extends AppCompatTextView {
    public ThinFontTextView(Context context) {
        super(context);
        FontHelper.applyThin(context, this);
    }

    public ThinFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.applyThin(context, this);
    }

    public ThinFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontHelper.applyThin(context, this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
