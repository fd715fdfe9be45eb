/*
 * A text view that applies FontHelper's bold font in each of its three constructors, so it gets
 * the font whether built in code or inflated from XML; drawing is left to the parent class.
 */
package co.renrerel.home.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import co.renrerel.home.helper.FontHelper;

public class BoldFontTextView extends AppCompatTextView {

    public BoldFontTextView(Context context)
    {
        super(context);
        FontHelper.applyBold(context, this);
    }

    public BoldFontTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        FontHelper.applyBold(context, this);
    }

    public BoldFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontHelper.applyBold(context, this);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
    }
}
