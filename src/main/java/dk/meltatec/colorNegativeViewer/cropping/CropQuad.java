/*
 * Keeps the four corners of a crop quadrilateral as mutable points in a scaled coordinate space.
 * Set and move calls multiply their input by the current scale, and the unscaled getters divide by
 * it, so callers work in view units while the stored points stay scaled. The four corner fields
 * and the corners list refer to the same point objects, so any in-place edit shows up in both.
 * fitWithinView widens short edges, and sortCorners reassigns corner roles when points have been
 * dragged across each other.
 */
package dk.meltatec.colorNegativeViewer.cropping;

import android.graphics.PointF;
import android.util.Log;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CropQuad {
    /**
     * Both comparators cast the float difference to int, which truncates toward zero: a gap of 0.6
     * becomes 0, so points less than one unit apart compare as equal.
     */
    public static Comparator<PointF> compareByX = (o1, o2) -> CropQuad.compareX(o1, o2);
    public static Comparator<PointF> compareByY = (o1, o2) -> CropQuad.compareY(o1, o2);
    private PointF topLeft;
    private PointF topRight;
    private PointF bottomLeft;
    private PointF bottomRight;

    /**
     * Holds the same PointF instances as the four corner fields and is reordered only by
     * sortCorners; the fields are never pointed at new objects, so the two stay in step.
     */
    private ArrayList<PointF> corners;

    /**
     * Minimum edge length in unscaled units; setScale turns it into minSize in stored units.
     */
    private int baseMinSize = 200;
    private double minSize;
    private double scale;

    public CropQuad(PointF topLeft, PointF topRight, PointF bottomLeft, PointF bottomRight) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;

        corners = new ArrayList<>();
        corners.add(topLeft);
        corners.add(topRight);
        corners.add(bottomLeft);
        corners.add(bottomRight);

        // Starts at scale 1, so minSize is 200 until a caller sets another scale.
        setScale(1);
    }

    private static int compareY(PointF o1, PointF o2) {
        return (int) (o1.y - o2.y);
    }

    private static int compareX(PointF o1, PointF o2) {
        return (int) (o1.x - o2.x);
    }

    /**
     * Returns the live point rather than a copy, so a caller that edits it changes the quad
     * directly.
     */
    public PointF getTopLeft() {
        return topLeft;
    }

    public void setScale(double scaleFactor) {
        this.scale = scaleFactor;
        // For example, scale 1.5 gives a minSize of 200 × 1.5 = 300 stored units.
        this.minSize = baseMinSize * this.scale;
        Log.d(getClass().getName(), "Scale factor set to: " + scaleFactor);
    }

    public void moveTopLeft(float x, float y) {
        // The delta is scaled before it is added: a drag of 10 at scale 2 moves the corner 20
        // stored units. The compound assignment narrows the double result back to float.
        topLeft.x += x * scale;
        topLeft.y += y * scale;
    }

    // Grows any edge shorter than the minimum size, keeping it inside the scaled view bounds
    public boolean fitWithinView(ImageView view) {
        boolean dimensionChanged = false;

        if (topRight.x - topLeft.x < minSize) {
            // Half the shortfall goes to each side. For example, with left 100, right 200 and
            // minSize 200, diff is 50, giving 50 and 250.
            float diff = (float) ((minSize - (topRight.x - topLeft.x)) / 2);

            float newLeft = topLeft.x - diff;
            float newRight = topRight.x + diff;

            // The view's pixel width is multiplied by scale so it is in the same units as the
            // stored points.
            double viewWidth = view.getWidth() * scale;

            // When widening would leave the view, the edge is pinned to that border and the full
            // minSize is laid out from there, so the edge can still end up exactly minSize long.
            if (newLeft < 0) {
                newLeft = 0;
                newRight = (float) (newLeft + minSize);
            } else if (newRight > viewWidth) {
                newRight = (float) viewWidth;
                newLeft = (float) (viewWidth - minSize);
            }

            dimensionChanged = true;
            topLeft.x = newLeft;
            topRight.x = newRight;
        }

        // The bottom edge is checked on its own, so the top and bottom edges may end up with
        // different x ranges.
        if (bottomRight.x - bottomLeft.x < minSize) {
            float diff = (float) ((minSize - (bottomRight.x - bottomLeft.x)) / 2);

            float newLeft = bottomLeft.x - diff;
            float newRight = bottomRight.x + diff;

            double viewWidth = view.getWidth() * scale;

            if (newLeft < 0) {
                newLeft = 0;
                newRight = (float) (newLeft + minSize);
            } else if (newRight > viewWidth) {
                newRight = (float) viewWidth;
                newLeft = (float) (newRight - minSize);
            }

            dimensionChanged = true;
            bottomLeft.x = newLeft;
            bottomRight.x = newRight;
        }

        // The vertical checks read and write only y values, and the horizontal blocks above change
        // only x values, so running all four checks in this order gives the same result as any
        // other order.
        if (bottomLeft.y - topLeft.y < minSize) {
            float diff = (float) ((minSize - (bottomLeft.y - topLeft.y)) / 2);

            float newTop = topLeft.y - diff;
            float newBottom = bottomLeft.y + diff;

            double viewHeight = view.getHeight() * scale;

            if (newTop < 0) {
                newTop = 0;
                newBottom = (float) (newTop + minSize);
            } else if (newBottom > viewHeight) {
                newBottom = (float) viewHeight;
                newTop = (float) (newBottom - minSize);
            }

            dimensionChanged = true;
            topLeft.y = newTop;
            bottomLeft.y = newBottom;
        }

        if (bottomRight.y - topRight.y < minSize) {
            float diff = (float) ((minSize - (bottomRight.y - topRight.y)) / 2);

            float newTop = topRight.y - diff;
            float newBottom = bottomRight.y + diff;

            double viewHeight = view.getHeight() * scale;

            if (newTop < 0) {
                newTop = 0;
                newBottom = (float) (newTop + minSize);
            } else if (newBottom > viewHeight) {
                newBottom = (float) viewHeight;
                newTop = (float) (newBottom - minSize);
            }

            dimensionChanged = true;
            topRight.y = newTop;
            bottomRight.y = newBottom;
        }

        // True when at least one edge was too short and had its coordinates rewritten.
        return dimensionChanged;
    }

    public PointF getTopRight() {
        return topRight;
    }

    public void setTopLeft(float x, float y) {
        topLeft.x = (float) (x * scale);
        topLeft.y = (float) (y * scale);
    }

    public PointF getBottomLeft() {
        return bottomLeft;
    }

    public void moveTopRight(float x, float y) {
        topRight.x += x * scale;
        topRight.y += y * scale;
    }

    public PointF getBottomRight() {
        return bottomRight;
    }

    public void setTopRight(float x, float y) {
        topRight.x = (float) (x * scale);
        topRight.y = (float) (y * scale);
    }

    public PointF getTopLeftUnscaled() {
        return new PointF((float) (topLeft.x / scale), (float) (topLeft.y / scale));
    }

    public void moveBottomLeft(float x, float y) {
        bottomLeft.x += x * scale;
        bottomLeft.y += y * scale;
    }

    public PointF getTopRightUnscaled() {
        return new PointF((float) (topRight.x / scale), (float) (topRight.y / scale));
    }

    public void setBottomLeft(float x, float y) {
        bottomLeft.x = (float) (x * scale);
        bottomLeft.y = (float) (y * scale);
    }

    public PointF getBottomLeftUnscaled() {
        return new PointF((float) (bottomLeft.x / scale), (float) (bottomLeft.y / scale));
    }

    public void moveBottomRight(float x, float y) {
        bottomRight.x += x * scale;
        bottomRight.y += y * scale;
    }

    public PointF getBottomRightUnscaled() {
        return new PointF((float) (bottomRight.x / scale), (float) (bottomRight.y / scale));
    }

    public void setBottomRight(float x, float y) {
        bottomRight.x = (float) (x * scale);
        bottomRight.y = (float) (y * scale);
    }

    // Reassigns the corner roles when points have been dragged past each other
    public boolean sortCorners() {
        boolean topLeftMoved = false;
        boolean bottomLeftMoved = false;
        boolean topRightMoved = false;
        boolean bottomRightMoved = false;
        // New coordinates are staged in separate points because the sorted lists hold the very
        // objects that are overwritten below; writing straight away could change a point that a
        // later step still has to read.
        PointF newTopLeft = new PointF();
        PointF newTopRight = new PointF();
        PointF newBottomLeft = new PointF();
        PointF newBottomRight = new PointF();

        ArrayList<PointF> top = new ArrayList<>();
        ArrayList<PointF> bottom = new ArrayList<>();

        // This sort reorders the shared corners list in place. The two points with the smallest y
        // form the top pair, and each pair is then ordered by x.
        Collections.sort(corners, compareByY);
        top.add(corners.get(0));
        top.add(corners.get(1));
        bottom.add(corners.get(2));
        bottom.add(corners.get(3));

        Collections.sort(top, compareByX);
        Collections.sort(bottom, compareByX);

        PointF newPoint = top.get(0);

        // PointF equality compares coordinates, so a role is rewritten only when the point now
        // ranked in that slot holds different values.
        if (!newPoint.equals(topLeft)) {
            newTopLeft.x = newPoint.x;
            newTopLeft.y = newPoint.y;
            topLeftMoved = true;
        }

        newPoint = top.get(1);

        if (!newPoint.equals(topRight)) {
            newTopRight.x = newPoint.x;
            newTopRight.y = newPoint.y;
            topRightMoved = true;
        }

        newPoint = bottom.get(0);

        if (!newPoint.equals(bottomLeft)) {
            newBottomLeft.x = newPoint.x;
            newBottomLeft.y = newPoint.y;
            bottomLeftMoved = true;
        }

        newPoint = bottom.get(1);

        if (!newPoint.equals(bottomRight)) {
            newBottomRight.x = newPoint.x;
            newBottomRight.y = newPoint.y;
            bottomRightMoved = true;
        }

        // Worked case: with topLeft (10,300), topRight (200,0), bottomLeft (10,250) and
        // bottomRight (200,400), the top pair is bottomLeft and topRight. topLeft therefore takes
        // (10,250) and bottomLeft takes (10,300), the old topLeft values saved before this
        // write-back.
        if (topLeftMoved) {
            topLeft.x = newTopLeft.x;
            topLeft.y = newTopLeft.y;
        }
        if (bottomLeftMoved) {
            bottomLeft.x = newBottomLeft.x;
            bottomLeft.y = newBottomLeft.y;
        }
        if (topRightMoved) {
            topRight.x = newTopRight.x;
            topRight.y = newTopRight.y;
        }
        if (bottomRightMoved) {
            bottomRight.x = newBottomRight.x;
            bottomRight.y = newBottomRight.y;
        }

        return topLeftMoved || bottomLeftMoved || topRightMoved || bottomRightMoved;
    }
}
