/*
 * A ScrollView that passes each touch to an optional GestureDetector first, then scrolls as usual;
 * with no detector set it behaves like a plain ScrollView.
 */
package co.renrerel.home.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
    private GestureDetector gestureDetector;
    public CustomScrollView(Context context) {
        this(context, null);
    }
    public CustomScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if(gestureDetector != null) {
            boolean result = gestureDetector.onTouchEvent(e);
            // Using | rather than || means super always receives the event, so scrolling still
            // works while the detector watches for gestures.
            return result | super.dispatchTouchEvent(e);
        }
        else {
            return super.dispatchTouchEvent(e);
        }
    }
    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }
}
