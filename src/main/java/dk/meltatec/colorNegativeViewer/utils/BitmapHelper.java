package dk.meltatec.colorNegativeViewer.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import dk.meltatec.colorNegativeViewer.cropping.CropQuad;

public class BitmapHelper {


    /**
     * Returns the larger of the width and height ratios, so dividing both photo sides by it fits
     * the photo inside the target. Example: 4000x3000 into 1000x1000 gives 4.0, i.e. 1000x750.
     * Returns 0 while a target side is unknown, so callers must not divide by it then.
     */
    public static double getScaleFactor(int dstWidth, int dstHeight, Bitmap bitmap) {

        Log.d("BitmapHelper", "Target width/height: " + dstWidth + "/" + dstHeight);

        // Do not take scale factor into account if we do not know the measured dest sizes
        if (dstWidth <= 0 || dstHeight <= 0) {
            return 0f;
        }

        // Get the dimensions of the bitmap
        float photoWidth = bitmap.getWidth();
        float photoHeight = bitmap.getHeight();
        Log.d("BitmapHelper", "Photo width/height: " + photoWidth + "/" + photoHeight);

        // Determine how much to scale down the image
        double widthScaleFactor = photoWidth / dstWidth;
        double heightScaleFactor = photoHeight / dstHeight;
        double scaleFactor;
        if (widthScaleFactor < heightScaleFactor) {
            Log.d("BitmapHelper", "Width scale factor: " + heightScaleFactor);
            scaleFactor = heightScaleFactor;
        } else {
            Log.d("BitmapHelper", "Height scale factor: " + widthScaleFactor);
            scaleFactor = widthScaleFactor;
        }
        Log.d("BitmapHelper", "Dst width/height: " + ((int)(photoWidth / scaleFactor) + "/" + ((int)(photoHeight / scaleFactor))));

        // Return factor
        return scaleFactor;
    }


    /**
     * Maps the crop quadrilateral of src onto a full dstWidth x dstHeight rectangle and returns a
     * new ARGB_8888 bitmap. src is only read.
     */
    public static Bitmap perspectiveCrop(Bitmap src, int dstWidth, int dstHeight, CropQuad crop, Paint maskPaint, Paint borderPaint) {

        // Calculate bitmap points from crop points
        PointF corner1 = crop.getTopLeft();
        PointF corner2 = crop.getTopRight();
        PointF corner3 = crop.getBottomRight();
        PointF corner4 = crop.getBottomLeft();

        // Calculate matrix for transforming
        Matrix matrix = new Matrix();

        // setPolyToPoly pairs points by index. The order here is top-left, top-right, bottom-left,
        // bottom-right, and it must match dstPts below.
        float[] srcPts = new float[] {
                corner1.x, corner1.y,
                corner2.x, corner2.y,
                corner4.x, corner4.y,
                corner3.x, corner3.y,
        };
        float[] dstPts = new float[] {
                0, 0, dstWidth, 0, 0, dstHeight, dstWidth, dstHeight
        };
        matrix.setPolyToPoly(srcPts, 0, dstPts, 0, 4);

        // Create image for transformed image
        Bitmap transformedImage = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);

        // Set up canvas for drawing the transformed image
        Canvas canvas = new Canvas(transformedImage);

        // Apply mask
        if (maskPaint != null) {
            // maskPaint may be null. drawBitmap then uses default drawing.
            maskPaint.setAntiAlias(true);
        }

        // Draw image
        canvas.drawBitmap(src, matrix, maskPaint);

        // Draw border
        if (borderPaint != null) {
            // The border is drawn after the image, over its outer edge.
            canvas.drawRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), borderPaint);
        }

        // Return transformed image
        return transformedImage;
    }
}
