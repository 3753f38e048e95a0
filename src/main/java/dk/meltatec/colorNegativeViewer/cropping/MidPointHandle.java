/*
 * Handles a point kept at the midpoint between two corner handles on one edge of the crop shape.
 * Dragging it moves both corners along the axis that edge moves on: x for left and right, y for
 * top and bottom. Its own position is recomputed from the corners by updatePosition.
 */
package dk.meltatec.colorNegativeViewer.cropping;

import android.content.Context;
import android.graphics.PointF;
import android.widget.ImageView;

import dk.meltatec.colorNegativeViewer.R;

public class MidPointHandle extends BaseHandle {
    private final int circleDiameterX = getResources().getDimensionPixelSize(R.dimen.midPointHandleCircleDiameter);
    private final int circleDiameterY = getResources().getDimensionPixelSize(R.dimen.midPointHandleCircleDiameter);
    /**
     * Twice the shared handlePadding, so the total size is the diameter plus four times that
     * dimension.
     */
    private final int handlePadding = 2 * getResources().getDimensionPixelSize(R.dimen.handlePadding);
    private CornerHandle handleA;
    private CornerHandle handleB;
    private int edge;
    public static final int EDGE_TOP = 1;
    public static final int EDGE_RIGHT = 2;
    public static final int EDGE_BOTTOM = 3;
    public static final int EDGE_LEFT = 0;

    public MidPointHandle(Context context, CornerHandle handleA, CornerHandle handleB, int edge) {
        super(context);
        this.handleA = handleA;
        this.handleB = handleB;
        this.edge = edge;
    }

    public void updatePosition() {
        // The midpoint is written as A minus half the difference: A.x 100 and B.x 300 give 100 -
        // (-200)/2 = 200.
        float x = handleA.getCenterX() - (handleA.getCenterX() - handleB.getCenterX()) / 2;
        float y = handleA.getCenterY() - (handleA.getCenterY() - handleB.getCenterY()) / 2;
        this.setCenterX(x);
        this.setCenterY(y);
    }

    @Override
    public void moveBy(PointF originalCenter, PointF offsetMovement, ImageView boundsImageView) {
        // newX and newY are absolute, but each corner is moved by the gap to this handle's current
        // center. For example, a start of 200 with offsets 30 and then 40 moves the corners by 30
        // and then by 10.
        float newX = originalCenter.x + offsetMovement.x;
        float newY = originalCenter.y + offsetMovement.y;
        switch (edge) {
            case EDGE_LEFT:
                // Corners move with moveRelatedHandles false, so their linked corners off this
                // edge stay put, and each corner clamps separately.
                handleA.moveX(newX - getCenterX(), boundsImageView, false);
                handleB.moveX(newX - getCenterX(), boundsImageView, false);
                // Only this edge's axis changes on the handle itself, and the other coordinate
                // catches up at the next updatePosition. Any edge value other than the four
                // constants moves nothing.
                this.setCenterX(super.clampX(newX, boundsImageView));
                break;
            case EDGE_RIGHT:
                handleA.moveX(newX - getCenterX(), boundsImageView, false);
                handleB.moveX(newX - getCenterX(), boundsImageView, false);
                this.setCenterX(super.clampX(newX, boundsImageView));
                break;
            case EDGE_TOP:
                handleA.moveY(newY - getCenterY(), boundsImageView, false);
                handleB.moveY(newY - getCenterY(), boundsImageView, false);
                this.setCenterY(super.clampY(newY, boundsImageView));
                break;
            case EDGE_BOTTOM:
                handleA.moveY(newY - getCenterY(), boundsImageView, false);
                handleB.moveY(newY - getCenterY(), boundsImageView, false);
                this.setCenterY(super.clampY(newY, boundsImageView));
                break;
        }
    }

    @Override
    public int getHandleHeight() {
        return circleDiameterY + 2 * handlePadding;
    }

    @Override
    public int getHandleWidth() {
        return circleDiameterX + 2 * handlePadding;
    }

    @Override
    public int getPaddingSize() {
        return handlePadding;
    }
}
