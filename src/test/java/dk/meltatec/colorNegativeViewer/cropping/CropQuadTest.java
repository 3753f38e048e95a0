/*
 * Checks CropQuad's two repair steps on hand-built quads: sortCorners puts crossed corners back in
 * order, and fitWithinView moves corners inside a laid-out 400 by 400 ImageView. Each step reports
 * true when it changed the quad. A second call reports false, because nothing is left to change.
 */
package dk.meltatec.colorNegativeViewer.cropping;

import android.graphics.PointF;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CropQuadTest {

    /**
     * Both top corners share tly and both bottom corners share bly, so every quad built here has
     * horizontal top and bottom edges.
     */
    private static CropQuad quad(float tlx, float tly, float trx, float blx, float bly, float brx) {
        return new CropQuad(new PointF(tlx, tly), new PointF(trx, tly), new PointF(blx, bly), new PointF(brx, bly));
    }

    @Test
    public void sortCornersSwapsCornersDraggedPastEachOther() {
        CropQuad quad = quad(300, 50, 100, 100, 250, 300);
        assertTrue(quad.sortCorners());
        assertEquals(new PointF(100, 50), quad.getTopLeft());
        assertEquals(new PointF(300, 50), quad.getTopRight());
        assertFalse(quad.sortCorners());
    }

    @Test
    public void fitWithinViewGrowsShortEdgesInsideTheView() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 400, 400);
        // The top edge runs from 10 to 60 and the bottom edge from 350 to 390, both short. The
        // test expects each to become 200 wide within 0 to 400, giving 0 to 200 at the top and 200
        // to 400 at the bottom, with the bottom y kept at 300.
        CropQuad quad = quad(10, 0, 60, 350, 300, 390);
        assertTrue(quad.fitWithinView(view));
        assertEquals(0, quad.getTopLeft().x, 0);
        assertEquals(200, quad.getTopRight().x, 0);
        assertEquals(200, quad.getBottomLeft().x, 0);
        assertEquals(400, quad.getBottomRight().x, 0);
        assertEquals(300, quad.getBottomLeft().y, 0);
        assertFalse(quad.fitWithinView(view));
    }
}
