/*
 * Builds CropHandle objects over a 400x300 image and checks getHit codes and how handleMotion
 * changes the imageRect and cropRect fields. Each test uses a fresh handle, and later drags in a
 * test start from the rect the earlier ones left.
 */
package co.renrerel.home.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crop box's hit codes and how drags move and resize it inside a 400x300 picture. */
@RunWith(RobolectricTestRunner.class)
public class CropHandleTest {

    /**
     * The matrix maps image to view coordinates, so at scale 2 the image rect (100,100,300,200)
     * shows as the view rect (200,200,600,400).
     */
    private static CropHandle handle(float scale, RectF box, boolean keepAspect) {
        CropHandle h = new CropHandle(new CropImageView(RuntimeEnvironment.getApplication(), null));
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        h.setup(m, new Rect(0, 0, 400, 300), box, keepAspect);
        return h;
    }

    @Test
    public void hitCodesNameTheEdgesWithin20Px() {
        CropHandle h = handle(1, new RectF(100, 100, 300, 300), false);
        assertEquals(32, h.getHit(200, 200));
        assertEquals(2, h.getHit(110, 200));
        assertEquals(4, h.getHit(290, 200));
        assertEquals(8, h.getHit(200, 81));
        assertEquals(16, h.getHit(200, 319));
        assertEquals(2 | 16, h.getHit(110, 290));
        // (79,200) is 21 px left of the box and gives 1, while (110,290) is within 20 px of both
        // the left and the bottom edge and gives 2|16.
        assertEquals(1, h.getHit(79, 200));
        assertEquals(1, h.getHit(200, 321));
    }

    @Test
    public void moveIsInViewPixelsAndStopsAtTheImageEdges() {
        CropHandle h = handle(2, new RectF(100, 100, 300, 200), true);
        // At scale 2 the view drag (40,-20) moves the image rect by (20,-10).
        h.handleMotion(32, 40, -20);
        assertEquals(new RectF(120, 90, 320, 190), h.imageRect);
        assertEquals(new Rect(240, 180, 640, 380), h.cropRect);
        h.handleMotion(32, 1000, 1000);
        assertEquals(new RectF(200, 200, 400, 300), h.imageRect);
        h.handleMotion(1, -50, -50);
        assertEquals(new RectF(200, 200, 400, 300), h.imageRect);
    }

    @Test
    public void growKeepsTheAspectInsideTheImageAndAtLeast25Px() {
        CropHandle h = handle(1, new RectF(100, 100, 300, 200), true);
        // The right edge out: the left edge stays, the height follows about the centre.
        h.handleMotion(4, 1000, 0);
        assertEquals(new RectF(100, 75, 400, 225), h.imageRect);
        // The left edge far in: 2:1 down to 25 px high.
        h.handleMotion(2, 1000, 0);
        // The 25 px minimum height forces a 50 px width at 2:1, held against the right edge at 400
        // and centred on y 150.
        assertEquals(new RectF(350, 137.5F, 400, 162.5F), h.imageRect);

        // At a corner the axis dragged further sets the size.
        h = handle(1, new RectF(100, 100, 300, 200), true);
        h.handleMotion(4 | 16, 10, 40);
        // Dragging 40 down makes the height 140, the width follows at 2:1 to 280, and the top-left
        // corner stays put.
        assertEquals(new RectF(100, 100, 380, 240), h.imageRect);

        // Without the aspect each side is clamped on its own.
        h = handle(1, new RectF(100, 100, 300, 200), false);
        h.handleMotion(4 | 16, -1000, 1000);
        assertEquals(new RectF(100, 100, 125, 300), h.imageRect);
    }
}
