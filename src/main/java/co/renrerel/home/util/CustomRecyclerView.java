/*
 * A RecyclerView that lets an optional GestureDetector, set through setGestureDetector, see every
 * touch before normal dispatch; its constructors chain to the three-argument one with a defStyle
 * of 0.
 */
package co.renrerel.home.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {
    private GestureDetector gestureDetector;
    public CustomRecyclerView(Context context) {
        this(context, null);
    }
    public CustomRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if(gestureDetector != null) {
            boolean result = gestureDetector.onTouchEvent(e);
            // The non-short-circuit | always runs normal dispatch even when the detector handled
            // the event, and the result is true if either one handled it.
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
