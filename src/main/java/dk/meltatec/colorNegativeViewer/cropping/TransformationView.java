/*
 * Overlays an editable crop quadrilateral on an image: four corner handles and four edge-midpoint
 * handles are child views, and dispatchDraw shades everything outside the shape joining the corner
 * centers and outlines it. Touch input selects a handle on down, drags it on move, and on up
 * applies the net handle movement to the CropQuad model, which is then sorted and fitted to the
 * image. setImageToProcess must be called before setPoints, and setPoints before any flip or any
 * release that moves a handle. The touch start point, the handle's start center and a
 * pending-deselect flag are shared between the down, move and up events.
 */
package dk.meltatec.colorNegativeViewer.cropping;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import dk.meltatec.colorNegativeViewer.R;

import java.util.ArrayList;

public class TransformationView extends FrameLayout implements View.OnTouchListener {
    private Paint fillPaint;
    private Paint strokePaint;
    private CornerHandle topLeftHandle;
    private CornerHandle topRightHandle;
    private CornerHandle bottomLeftHandle;
    private CornerHandle bottomRightHandle;
    private MidPointHandle leftMidHandle;
    private MidPointHandle topMidHandle;
    private MidPointHandle bottomMidHandle;
    private MidPointHandle rightMidHandle;
    private BaseHandle selectedHandle;
    private ArrayList<BaseHandle> handles;
    private ArrayList<CornerHandle> cornerHandles;
    private ArrayList<MidPointHandle> midPointHandles;
    private CropQuad points;
    private ImageView imageToProcess;
    /**
     * Position of the ACTION_DOWN event; move events measure their offset from it.
     */
    PointF touchOffset = new PointF();
    /**
     * Center of the selected handle at ACTION_DOWN. It is both the base for absolute drag
     * positions and the reference for the net movement measured on release.
     */
    PointF handleStartCenter = new PointF();
    protected Context context;
    /**
     * Set when a down lands on the already selected handle. The selection is cleared only if the
     * following release shows no movement.
     */
    private boolean deselectPending;

    public TransformationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initTouch();
    }

    private CornerHandle createCornerHandle(int x, int y) {
        CornerHandle handle = new CornerHandle(context);
        handle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        handle.setImageResource(R.drawable.corner_handle);
        handle.setPadding(handle.getPaddingSize(), handle.getPaddingSize(), handle.getPaddingSize(), handle.getPaddingSize());
        handle.setX(x);
        handle.setY(y);
        return handle;
    }

    private BaseHandle findHandleAt(MotionEvent event) {
        BaseHandle selectedHandle = null;
        // Returns the first hit in list order, or null if no handle is hit. Corners are listed
        // before midpoints, so a corner wins where circles overlap.
        for (BaseHandle handle : handles) {
            if (handle.isTouchInside(event)) {
                selectedHandle = handle;
                break;
            }
        }
        return selectedHandle;
    }

    private MidPointHandle createMidPointHandle(int x, int y, CornerHandle handleA, CornerHandle handleB, int edge) {
        MidPointHandle handle = new MidPointHandle(context, handleA, handleB, edge);
        handle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        handle.setImageResource(R.drawable.mid_point_handle);
        handle.setPadding(handle.getPaddingSize(), handle.getPaddingSize(), handle.getPaddingSize(), handle.getPaddingSize());
        handle.setX(x);
        handle.setY(y);
        return handle;
    }

    private void initTouch() {
        setOnTouchListener(this);
        initHandles();
        initPaints();
    }

    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setColor(getResources().getColor(R.color.colorValidShape));
        strokePaint.setStrokeWidth(2);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        int transparentYellow = getResources().getColor(R.color.colorCropOutline);
        fillPaint.setColor(transparentYellow);
    }

    private void initHandles() {
        topLeftHandle = createCornerHandle(0, 0);
        // Called from the constructor before layout, so getWidth() and getHeight() are 0 here and
        // the handles start near the origin until setPoints places them.
        topRightHandle = createCornerHandle(this.getWidth(), 0);
        bottomLeftHandle = createCornerHandle(0, this.getHeight());
        bottomRightHandle = createCornerHandle(this.getWidth(), this.getHeight());
        leftMidHandle = createMidPointHandle(0, this.getHeight() / 2, topLeftHandle, bottomLeftHandle, MidPointHandle.EDGE_LEFT);
        topMidHandle = createMidPointHandle(0, this.getWidth() / 2, topLeftHandle, topRightHandle, MidPointHandle.EDGE_TOP);
        bottomMidHandle = createMidPointHandle(0, this.getHeight() / 2, bottomLeftHandle, bottomRightHandle, MidPointHandle.EDGE_BOTTOM);
        rightMidHandle = createMidPointHandle(0, this.getHeight() / 2, topRightHandle, bottomRightHandle, MidPointHandle.EDGE_RIGHT);

        // x-related corners share a vertical edge and y-related corners share a horizontal edge.
        // Each link is mutual, which is why linked moves pass false to stop the recursion.
        topLeftHandle.setXRelatedHandle(bottomLeftHandle);
        topLeftHandle.setYRelatedHandle(topRightHandle);
        topRightHandle.setXRelatedHandle(bottomRightHandle);
        topRightHandle.setYRelatedHandle(topLeftHandle);
        bottomRightHandle.setXRelatedHandle(topRightHandle);
        bottomRightHandle.setYRelatedHandle(bottomLeftHandle);
        bottomLeftHandle.setXRelatedHandle(topLeftHandle);
        bottomLeftHandle.setYRelatedHandle(bottomRightHandle);

        cornerHandles = new ArrayList<>();
        cornerHandles.add(topLeftHandle);
        cornerHandles.add(topRightHandle);
        cornerHandles.add(bottomLeftHandle);
        cornerHandles.add(bottomRightHandle);

        midPointHandles = new ArrayList<>();
        midPointHandles.add(leftMidHandle);
        midPointHandles.add(topMidHandle);
        midPointHandles.add(bottomMidHandle);
        midPointHandles.add(rightMidHandle);

        handles = new ArrayList<>();
        handles.addAll(cornerHandles);
        handles.addAll(midPointHandles);

        // Each handle is inserted at index 0, reversing the list in the child order. As a result,
        // top-left is drawn last and the corners are drawn above the midpoint handles.
        for (ImageView view : handles) {
            this.addView(view, 0);
        }
    }

    private void refreshHandleColors() {
        for (BaseHandle handle : handles) {
            // The selected handle gets the selected color, and every other handle is reset to the
            // outline color from strokePaint.
            if (selectedHandle != null && selectedHandle.equals(handle)) {
                int colorSelectedShape = getResources().getColor(R.color.colorSelectedShape);
                handle.setSelected(true, colorSelectedShape);
            } else {
                handle.setSelected(false, strokePaint.getColor());
            }
        }
    }

    private void clearSelection() {
        if (selectedHandle == null) {
            return;
        }
        selectedHandle.setSelected(false, strokePaint.getColor());
        selectedHandle = null;
    }

    private void setSelectedHandle(BaseHandle handle) {
        // Reselecting the current handle does nothing. Otherwise, the old handle is recolored
        // before the new one is stored and highlighted.
        if (selectedHandle != null && selectedHandle.equals(handle)) {
            return;
        }
        clearSelection();
        this.selectedHandle = handle;
        int colorSelectedShape = getResources().getColor(R.color.colorSelectedShape);
        this.selectedHandle.setSelected(true, colorSelectedShape);
    }

    /**
     * Reassigns each corner from another corner, replacing y with image height minus that y:
     * top-left from bottom-left, bottom-left from bottom-right, bottom-right from top-right, and
     * top-right from the saved old top-left. Top-left is saved first because it is overwritten
     * before top-right is set. Does nothing until an image view is set.
     */
    public void flipPointsVertically() {
        if (imageToProcess == null) {
            return;
        }
        float imageHeight = imageToProcess.getHeight();

        float y = imageHeight - points.getTopLeftUnscaled().y;
        float x = points.getTopLeftUnscaled().x;
        points.setTopLeft(imageHeight - points.getBottomLeftUnscaled().y, points.getBottomLeftUnscaled().x);
        points.setBottomLeft(imageHeight - points.getBottomRightUnscaled().y, points.getBottomRightUnscaled().x);
        points.setBottomRight(imageHeight - points.getTopRightUnscaled().y, points.getTopRightUnscaled().x);
        points.setTopRight(y, x);
        setPoints(points);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Draw the selection border. Shape is dynamic.
        Path path = new Path();
        path.moveTo(topLeftHandle.getCenterX(), topLeftHandle.getCenterY());
        path.lineTo(topRightHandle.getCenterX(), topRightHandle.getCenterY());
        path.lineTo(bottomRightHandle.getCenterX(), bottomRightHandle.getCenterY());
        path.lineTo(bottomLeftHandle.getCenterX(), bottomLeftHandle.getCenterY());
        path.lineTo(topLeftHandle.getCenterX(), topLeftHandle.getCenterY());
        path.close();

        // Shade the area outside the dynamically shaped selection border.
        Path path2 = new Path();
        path2.moveTo(0, 0);
        path2.lineTo(canvas.getWidth(), 0);
        path2.lineTo(canvas.getWidth(), canvas.getHeight());
        path2.lineTo(0, canvas.getHeight());
        path2.close();
        // With EVEN_ODD, the area inside both the full-canvas rectangle and the quadrilateral is
        // covered twice and left unfilled, so only the outside gets the fill.
        path2.addPath(path);
        path2.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(path2, fillPaint);

        // Draw the selection outline
        canvas.drawPath(path, strokePaint);

        // Midpoint handles are repositioned from the current corner centers before
        // super.dispatchDraw draws the children, so they appear in place in this frame.
        leftMidHandle.updatePosition();
        rightMidHandle.updatePosition();
        bottomMidHandle.updatePosition();
        topMidHandle.updatePosition();

        super.dispatchDraw(canvas);
    }

    /**
     * Same lookup as in BaseHandle: 0 when the system dimension is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down on the selected handle only arms a deselect, and a down on another handle
                // selects it. A down that hits nothing keeps the current selection, so a drag
                // started anywhere still moves that handle.
                BaseHandle newHandle = findHandleAt(event);

                if (newHandle != null && selectedHandle != null && selectedHandle.equals(newHandle)) {
                    deselectPending = true;
                } else if (newHandle != null){
                    setSelectedHandle(newHandle);
                }

                if (selectedHandle == null) {
                    break;
                }

                // Event coordinates are relative to this view, the same space the handle centers
                // use.
                touchOffset.x = event.getX();
                touchOffset.y = event.getY();

                handleStartCenter = new PointF(selectedHandle.getCenterX(), selectedHandle.getCenterY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedHandle != null) {
                    // The offset is the total travel since the down, not since the last move.
                    // moveBy adds it to handleStartCenter, so positions do not drift.
                    PointF offset = new PointF(event.getX() - touchOffset.x, event.getY() - touchOffset.y);
                    selectedHandle.moveBy(handleStartCenter, offset, imageToProcess);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (selectedHandle == null) {
                    break;
                }

                // Net movement of the handle center after clamping, which can be smaller than the
                // finger's travel.
                float dx = selectedHandle.getCenterX() - handleStartCenter.x;
                float dy = selectedHandle.getCenterY() - handleStartCenter.y;

                // A release without movement changes no model point. It clears the selection only
                // when the down armed a deselect.
                if (dx == 0 && dy == 0) {
                    Log.d(this.getClass().getName(), "No adjustment made");
                    if (deselectPending) {
                        clearSelection();
                        deselectPending = false;
                    }
                    break;
                }
                // Each corner applies the full delta to its own point, dy to the corner on its top
                // or bottom edge, and dx to the corner on its side, matching the view-side links.
                // For example, top-left moved by (12, -5) moves top-left by (12, -5), top-right by
                // (0, -5) and bottom-left by (12, 0).
                if (selectedHandle.equals(topLeftHandle)) {
                    points.moveTopLeft(dx, dy);
                    points.moveTopRight(0, dy);
                    points.moveBottomLeft(dx, 0);
                    Log.d(this.getClass().getName(), "pointerUpperLeft moved");
                } else if (selectedHandle.equals(topRightHandle)) {
                    points.moveTopRight(dx, dy);
                    points.moveTopLeft(0, dy);
                    points.moveBottomRight(dx, 0);
                    Log.d(this.getClass().getName(), "pointerUpperRight moved");
                } else if (selectedHandle.equals(bottomLeftHandle)) {
                    points.moveBottomLeft(dx, dy);
                    points.moveTopLeft(dx, 0);
                    points.moveBottomRight(0, dy);
                    Log.d(this.getClass().getName(), "pointerLowerLeft moved");
                } else if (selectedHandle.equals(bottomRightHandle)) {
                    points.moveBottomRight(dx, dy);
                    points.moveBottomLeft(0, dy);
                    points.moveTopRight(dx, 0);
                    Log.d(this.getClass().getName(), "pointerLowerRight moved");
                } else if (selectedHandle.equals(topMidHandle)) {
                    points.moveTopLeft(0, dy);
                    points.moveTopRight(0, dy);
                    Log.d(this.getClass().getName(), "pointerUpperLeft & pointerUpperRight moved");
                } else if (selectedHandle.equals(bottomMidHandle)) {
                    points.moveBottomLeft(0, dy);
                    points.moveBottomRight(0, dy);
                    Log.d(this.getClass().getName(), "pointerLowerLeft & pointerLowerRight moved");
                } else if (selectedHandle.equals(leftMidHandle)) {
                    points.moveTopLeft(dx, 0);
                    points.moveBottomLeft(dx, 0);
                    Log.d(this.getClass().getName(), "pointerUpperLeft & pointerLowerLeft moved");
                } else if (selectedHandle.equals(rightMidHandle)) {
                    points.moveTopRight(dx, 0);
                    points.moveBottomRight(dx, 0);
                    Log.d(this.getClass().getName(), "pointerUpperRight & pointerLowerRight moved");
                }

                // Both calls run before the check so each can adjust the model. The handles are
                // resynced from the model only when either returns true; otherwise they stay where
                // the drag left them.
                boolean sorted = points.sortCorners();
                boolean fitWithinView = points.fitWithinView(imageToProcess);
                boolean shouldSetPoints = fitWithinView || sorted;
                if (shouldSetPoints) {
                    setPoints(points);
                }

                // A release with movement cancels any armed deselect, so dragging the selected
                // handle keeps it selected.
                deselectPending = false;

                refreshHandleColors();
        }

        // Every touch event redraws the overlay and is consumed by returning true.
        invalidate();
        return true;
    }

    public void setImageToProcess(ImageView imageToProcess) {
        this.imageToProcess = imageToProcess;
    }

    /**
     * Converts image-relative model points into this view's coordinates by adding the image's
     * screen left and its screen top minus the status bar height. For example, an image at screen
     * (40, 260) with a 60 px bar and a point (10, 20) gives the center (50, 220). imageToProcess
     * must already be set.
     */
    public void setPoints(CropQuad croppingPoints) {
        this.points = croppingPoints;
        int statusBarHeight = getStatusBarHeight();
        int[] locationOnScreen = new int[2];
        imageToProcess.getLocationOnScreen(locationOnScreen);

        float imageLeftXScreenSpace = locationOnScreen[0];
        float imageTopYScreenSpace = locationOnScreen[1] - statusBarHeight;

        PointF pointUnscaled = croppingPoints.getTopLeftUnscaled();
        float x = pointUnscaled.x + imageLeftXScreenSpace;
        float y = pointUnscaled.y + imageTopYScreenSpace;
        topLeftHandle.setCenterX(x);
        topLeftHandle.setCenterY(y);

        PointF pointUnscaled1 = croppingPoints.getTopRightUnscaled();
        float x1 = pointUnscaled1.x + imageLeftXScreenSpace;
        float y1 = pointUnscaled1.y + imageTopYScreenSpace;
        topRightHandle.setCenterX(x1);
        topRightHandle.setCenterY(y1);

        PointF pointUnscaled2 = croppingPoints.getBottomLeftUnscaled();
        float x2 = pointUnscaled2.x + imageLeftXScreenSpace;
        float y2 = pointUnscaled2.y + imageTopYScreenSpace;
        bottomLeftHandle.setCenterX(x2);
        bottomLeftHandle.setCenterY(y2);

        PointF pointUnscaled3 = croppingPoints.getBottomRightUnscaled();
        float x3 = pointUnscaled3.x + imageLeftXScreenSpace;
        float y3 = pointUnscaled3.y + imageTopYScreenSpace;
        bottomRightHandle.setCenterX(x3);
        bottomRightHandle.setCenterY(y3);

        // Midpoint handles follow the new corner centers, then the colors are refreshed to keep
        // the selection highlight.
        leftMidHandle.updatePosition();
        rightMidHandle.updatePosition();
        bottomMidHandle.updatePosition();
        topMidHandle.updatePosition();

        refreshHandleColors();
    }
}
