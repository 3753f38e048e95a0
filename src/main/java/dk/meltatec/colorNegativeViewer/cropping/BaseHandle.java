/*
 * Common base for the draggable crop handles: an image view whose size comes from the subclass
 * through getHandleWidth and getHandleHeight, and which is positioned and hit-tested by its
 * center. clampX and clampY keep a proposed center inside the on-screen rectangle of a given image
 * view, with the vertical range shifted up by the status bar height.
 */
package dk.meltatec.colorNegativeViewer.cropping;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public abstract class BaseHandle extends AppCompatImageView {
    public BaseHandle(Context context) {
        super(context);
    }

    public abstract int getHandleWidth();

    public abstract int getHandleHeight();

    public abstract int getPaddingSize();

    /**
     * Clamps to the range from left to left + width of the image in screen coordinates. For
     * example, left 40 and width 300 turn 20 into 40 and 400 into 340.
     */
    public float clampX(float x, ImageView imageToProcess){
        int locationOnScreen[] = new int[2];
        imageToProcess.getLocationOnScreen(locationOnScreen);
        int boundsUpperLeftX = locationOnScreen[0];
        int boundsWidth = imageToProcess.getWidth();
        if (x <= boundsUpperLeftX) {x = boundsUpperLeftX;}
        else if (x >= (boundsUpperLeftX + boundsWidth)) {x = boundsUpperLeftX + boundsWidth;}
        return x;
    }

    public float clampY(float y, ImageView imageToProcess){

        int statusBarHeight = getStatusBarHeight();
        int[] locationOnScreen = new int[2]; //x,y as int[0] and int[1]
        imageToProcess.getLocationOnScreen(locationOnScreen);
        int boundsHeight = imageToProcess.getHeight();
        // The top is the image's screen y minus the status bar height. For example, screen y 200
        // and a 60 px bar give the range 140 to 140 + height.
        int boundsUpperY = locationOnScreen[1] - statusBarHeight;
        if (y <= boundsUpperY) {y = boundsUpperY;}
        else if (y >= (boundsUpperY + boundsHeight)) {y = boundsUpperY + boundsHeight;}
        return y;
    }


    /**
     * The selected flag is ignored here and only the fill color changes. mutate() keeps the color
     * change from reaching other drawables loaded from the same resource.
     */
    public void setSelected(boolean selected, int color) {

        GradientDrawable drawable;
        drawable = (GradientDrawable) getDrawable();
        if (drawable == null) {return;}
        drawable.mutate();
        drawable.setColor(color);
    }

    public abstract void moveBy(PointF originalCenter, PointF offsetMovement, ImageView boundsImageView);

    public float getCenterX() {
        int width = getHandleWidth();
        // Integer division: a 41 px handle gives an offset of 20. setCenterX uses the same offset,
        // so the two stay inverse.
        return getX() + (width / 2);
    }

    public float getCenterY() {
        int height = getHandleHeight();
        return getY() + (height / 2);
    }

    public boolean isTouchInside(MotionEvent event) {
        double distanceToCenter = Math.sqrt(Math.pow(event.getX() - getCenterX(), 2) + Math.pow(event.getY() - getCenterY(), 2));
        // The hit test is a circle around the center whose radius is half the view's measured
        // width, not getHandleWidth().
        boolean isInside = distanceToCenter <= getWidth() / 2;
        return isInside;
    }

    public void setCenterX(float centerX) {
        int width = getHandleWidth();
        setX(centerX - (width / 2));
    }

    public void setCenterY(float centerY) {
        int height = getHandleHeight();
        setY(centerY - (height / 2));
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Falls back to 0 when the system dimension is not found.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
