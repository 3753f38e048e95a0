/*
 * Draws four white L-shaped corner marks that outline a centered square whose side is 40% of the
 * canvas width. The stroke width is 3dp, converted to pixels once using the app context's display
 * metrics. setAlpha and setColorFilter pass straight through to that single Paint.
 */
package dk.meltatec.colorNegativeViewer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

class CornerMarkDrawable extends Drawable {
    private final Paint paint = new Paint();

    CornerMarkDrawable() {
        initPaint();
    }

    private void initPaint() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);

        // Converts 3 density-independent pixels to screen pixels, for example 6px on a display
        // with density 2.0.
        float pixelWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3f, MainApplication.getAppContext().getResources().getDisplayMetrics());
        paint.setStrokeWidth(pixelWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        float canvasDensityWidth = canvas.getWidth();
        float canvasDensityHeight = canvas.getHeight();

        double paddingWidthPercent = 0.4;
        // The square's side follows the width only, so with a 1000x1600 canvas edgeLength is 400.
        float edgeLength = (float) (canvas.getWidth() * paddingWidthPercent);

        float marginPercent = 0.0f;
        // With marginPercent at 0 the margin is 0, so the square and the rotation pivot sit
        // exactly at the canvas center.
        float topMargin = edgeLength * marginPercent;

        // Top-left corner of the square; in the 1000x1600 example it lands at (300, 600).
        float leftCornerPos = (canvasDensityWidth - edgeLength) / 2;
        float topCornerPos = (canvasDensityHeight - edgeLength) / 2 - topMargin;

        float cornerLineFactor = 4.0f;
        // Each arm of an L is a quarter of the side, 100 in the example.
        float lineLength = edgeLength / cornerLineFactor;

        Path cornerPath = new Path();
        // Traces the top-left mark, in the example from (300, 700) up to (300, 600) and right to
        // (400, 600).
        cornerPath.moveTo(leftCornerPos, topCornerPos + lineLength);
        cornerPath.lineTo(leftCornerPos, topCornerPos);
        cornerPath.lineTo(leftCornerPos + lineLength, topCornerPos);
        Matrix matrixRotation = new Matrix();
        // The pivot is the square's own center, so each 90 degree turn carries a corner mark onto
        // the next corner of the same square.
        matrixRotation.postRotate(90f, canvasDensityWidth / 2, canvasDensityHeight / 2 - topMargin);

        Path rotationPath = new Path(cornerPath);
        // Each pass rotates the whole accumulated path, so after three passes it holds the 0, 90,
        // 180 and 270 degree marks, some more than once, and all four corners are covered.
        for (int i = 0; i < 3; i++) {
            cornerPath.transform(matrixRotation, rotationPath);
            cornerPath.addPath(rotationPath);
        }

        canvas.drawPath(cornerPath, paint);
    }

    @Override
    public int getOpacity() {
        // Only thin strokes are painted and the rest of the bounds stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
