/*
 * Represents a corner of the crop shape that drags together with two linked corners: the x-related
 * corner follows its horizontal movement and the y-related corner its vertical movement. Linked
 * moves are made with moveRelatedHandles false, so the propagation stops after one step. Both
 * links must be set through the setters before any move with moveRelatedHandles true.
 */
package dk.meltatec.colorNegativeViewer.cropping;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import dk.meltatec.colorNegativeViewer.R;

public class CornerHandle extends BaseHandle {
    private CornerHandle yRelatedHandle;
    private CornerHandle xRelatedHandle;
    /**
     * Field initializers run after super(context), so getResources() is available here.
     */
    private final int circleDiameterX = getResources().getDimensionPixelSize(R.dimen.cornerHandleCircleDiameter);
    private final int circleDiameterY = getResources().getDimensionPixelSize(R.dimen.cornerHandleCircleDiameter);
    private final int handlePadding = getResources().getDimensionPixelSize(R.dimen.handlePadding);
    private final int strokeWidth = getResources().getDimensionPixelSize(R.dimen.cornerHandleCircleStrokeWidth);
    private final int selectedStrokeWidth = getResources().getDimensionPixelSize(R.dimen.selectedHandleCircleStrokeWidth);

    public CornerHandle(Context context) {
        super(context);
    }

    public void moveX(float dx, ImageView boundsImageView, boolean moveRelatedHandles) {
        // Relative move: the target is the current center plus dx, clamped to the image bounds.
        // The linked handle gets the same dx and clamps on its own.
        float newX = super.clampX(getCenterX() + dx, boundsImageView);
        if (moveRelatedHandles) {
            xRelatedHandle.moveX(dx, boundsImageView, false);
        }
        setCenterX(newX);
    }

    @Override
    public void moveBy(PointF originalCenter, PointF offsetMovement, ImageView boundsImageView) {
        this.moveByRelated(originalCenter, offsetMovement, boundsImageView, true);
    }

    public void moveByRelated(PointF originalCenter, PointF offsetMovement, ImageView boundsImageView, boolean moveRelatedHandles) {
        // Absolute move from the drag start: start (100, 200) with offset (15, -10) targets (115,
        // 190) before clamping, so repeated move events do not accumulate.
        float newX = originalCenter.x + offsetMovement.x;
        float newY = originalCenter.y + offsetMovement.y;
        this.setCenterX(super.clampX(newX, boundsImageView));
        this.setCenterY(super.clampY(newY, boundsImageView));

        if (moveRelatedHandles) {
            // The x-related corner is placed at this corner's start x plus the offset while
            // keeping its own y, so it lines up with this corner's x even if it did not before.
            // The y-related corner likewise takes this corner's y.
            PointF xRelatedOriginal = new PointF(originalCenter.x, xRelatedHandle.getCenterY());
            PointF xRelatedOffset = new PointF(offsetMovement.x, 0);
            xRelatedHandle.moveByRelated(xRelatedOriginal, xRelatedOffset, boundsImageView,false);

            PointF yRelatedOriginal = new PointF(yRelatedHandle.getCenterX(), originalCenter.y);
            PointF yRelatedOffset = new PointF(0, offsetMovement.y);
            yRelatedHandle.moveByRelated(yRelatedOriginal, yRelatedOffset, boundsImageView,false);
        }
    }

    @Override
    public void setSelected(boolean selected, int color) {

        GradientDrawable drawable;

        if (selected) {
            // Selected and unselected states load different drawables. mutate() comes before
            // setStroke so the stroke change is not shared with other users of the resource.
            drawable = (GradientDrawable) getResources().getDrawable(R.drawable.selected_corner_handle);
            drawable.mutate();
            drawable.setStroke(selectedStrokeWidth, color);
        } else {
            drawable = (GradientDrawable) getResources().getDrawable(R.drawable.corner_handle);
            drawable.mutate();
            drawable.setStroke(strokeWidth, color);
        }
        setImageDrawable(drawable);
    }

    public void moveY(float dy, ImageView boundsImageView, boolean moveRelatedHandles) {
        float newY = super.clampY(getCenterY() + dy, boundsImageView);
        if (moveRelatedHandles) {
            yRelatedHandle.moveY(dy, boundsImageView, false);
        }
        setCenterY(newY);
    }

    @Override
    public int getHandleHeight() {
        // Total size is the circle diameter plus padding on both sides, for example 30 + 2 × 8 =
        // 46 px.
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

    public void setXRelatedHandle(CornerHandle xRelatedHandle) {
        this.xRelatedHandle = xRelatedHandle;
    }

    public void setYRelatedHandle(CornerHandle yRelatedHandle) {
        this.yRelatedHandle = yRelatedHandle;
    }
}
