/*
 * Tests PhotoCropActivity on a 400 x 300 JPEG with one colour per quadrant, put into ImageSaver
 * before each test with no crop quad stored. The screen takes its picture from ImageSaver and its
 * quad from CalibrationState, and the tests read both back after each action. The cases cover a
 * stored quad kept or recentred, a quarter turn moving picture and quad, handle drags moving
 * corners, and accept cropping the picture and opening the next screen. The source extra picks the
 * route: photoFromFile continues to PhotoCorrectionActivity, while no source opens
 * PhotoViewActivity and starts saving.
 */
package dk.meltatec.colorNegativeViewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import dk.meltatec.colorNegativeViewer.cropping.BaseHandle;
import dk.meltatec.colorNegativeViewer.cropping.CornerHandle;
import dk.meltatec.colorNegativeViewer.cropping.CropQuad;
import dk.meltatec.colorNegativeViewer.cropping.TransformationView;
import dk.meltatec.colorNegativeViewer.utils.ImageSaver;
import dk.meltatec.colorNegativeViewer.utils.settings.CalibrationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoCropActivityTest {

    /** A 400 x 300 camera picture in quadrants: red, green (top), blue, yellow (bottom). */
    @Before
    public void takePicture() {
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // Quadrant i has column i % 2 and row i / 2. For example, i = 3 fills x 200 to 400 and
            // y 150 to 300 with yellow.
            canvas.drawRect(i % 2 * 200, i / 2 * 150, i % 2 * 200 + 200, i / 2 * 150 + 150, paint);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100 keeps the decoded quadrants close to their pure colours.
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        ImageSaver.getInstance().setJpeg(jpeg.toByteArray());
        // With the quad cleared, each test starts without one unless it stores its own.
        CalibrationState.getInstance().setCropQuad(null);
    }

    @After
    public void saved() {
        // Accepting can leave ImageSaver saving; clearing the flag keeps the next test
        // independent.
        ImageSaver.getInstance().setSaving(false);
    }

    private static PhotoCropActivity open(String source) {
        return opened(source).get();
    }

    private static ActivityController<PhotoCropActivity> opened(String source) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoCropActivity.class);
        ActivityController<PhotoCropActivity> controller = Robolectric.buildActivity(PhotoCropActivity.class, intent.putExtra("source", source)).setup();
        // 100 ms on the main looper runs posted layout work, so the preview and handles are placed
        // before tests read them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    /** The top-left handle stands on the quad's top-left corner, placed over the preview. */
    private static void assertHandleOnQuad(PhotoCropActivity activity) {
        TransformationView pathView = activity.findViewById(R.id.pathView);
        // The last child is the top-left handle, as the drag test notes.
        BaseHandle topLeft = (BaseHandle) pathView.getChildAt(pathView.getChildCount() - 1);
        int[] image = new int[2];
        activity.findViewById(R.id.processed_image_preview).getLocationOnScreen(image);
        // Adding the preview's screen position to the unscaled corner gives the handle's screen x.
        // The y value also subtracts the status bar height that pathView reports. Both must match
        // within one pixel.
        PointF corner = CalibrationState.getInstance().getCropQuad().getTopLeftUnscaled();
        assertEquals(corner.x + image[0], topLeft.getCenterX(), 1);
        assertEquals(corner.y + image[1] - pathView.getStatusBarHeight(), topLeft.getCenterY(), 1);
    }

    private static CropQuad quad(float left, float top, float right, float bottom) {
        // Axis-aligned quad with corners in the order top-left, top-right, bottom-left,
        // bottom-right.
        return new CropQuad(new PointF(left, top), new PointF(right, top), new PointF(left, bottom), new PointF(right, bottom));
    }

    private static void assertPoint(float x, float y, PointF point) {
        assertEquals(x, point.x, 1);
        assertEquals(y, point.y, 1);
    }

    private static void assertDominant(int channelShift, int color) {
        // channelShift picks the channel: 16 for red, 8 for green, 0 for blue. A colour passes
        // when that channel is above 200 and the other two sum below 100. For example, 2010F0
        // passes for blue, with 240 against 32 + 16.
        int value = color >> channelShift & 0xFF;
        assertTrue(Integer.toHexString(color), value > 200 && Color.red(color) + Color.green(color) + Color.blue(color) - value < 100);
    }

    @Test
    public void storedQuadIsKeptWhileItFits() {
        // A quad inside the 400 x 300 picture is kept as the same object.
        CropQuad fitting = quad(50, 50, 350, 250);
        CalibrationState.getInstance().setCropQuad(fitting);
        open(null);
        assertSame(fitting, CalibrationState.getInstance().getCropQuad());
        assertPoint(350, 250, fitting.getBottomRight());

        // 500 wide does not fit in 400, so the screen replaces the quad. The expected corners
        // 100,50 and 300,250 make a 200 x 200 square centred on the picture's centre, 200,150.
        CalibrationState.getInstance().setCropQuad(quad(0, 0, 500, 250));
        open(null);
        CropQuad centred = CalibrationState.getInstance().getCropQuad();
        assertPoint(100, 50, centred.getTopLeft());
        assertPoint(300, 250, centred.getBottomRight());
    }

    @Test
    public void rotateThenAcceptCropsThePicture() {
        // Earlier logs are cleared so the analytics check sees only this test's events.
        ShadowLog.clear();
        PhotoCropActivity activity = open("photoFromFile");
        // The quarter turn makes the picture 300 wide. Blue (channel shift 0), once bottom-left,
        // is now top-left, so the turn is clockwise. The new quad, 50,100 to 250,300, is again a
        // 200 x 200 square centred in the 300 x 400 picture.
        activity.findViewById(R.id.button_rotate_edit).performClick();
        Bitmap rotated = ImageSaver.getInstance().getCurrentBitmap();
        assertEquals(300, rotated.getWidth());
        assertDominant(0, rotated.getPixel(10, 10));
        CropQuad quad = CalibrationState.getInstance().getCropQuad();
        assertPoint(50, 100, quad.getTopLeft());
        assertPoint(250, 300, quad.getBottomRight());

        // Accept crops to the quad, so the result is 200 x 200. Its pixel 20,20 is picture pixel
        // 70,120 (blue), 180,20 is 230,120 (red), and 180,180 is 230,280 (green): the turned
        // quadrants.
        activity.findViewById(R.id.button_accept_edit).performClick();
        Bitmap cropped = ImageSaver.getInstance().getCurrentBitmap();
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        assertDominant(0, cropped.getPixel(20, 20));
        assertDominant(16, cropped.getPixel(180, 20));
        assertDominant(8, cropped.getPixel(180, 180));
        assertEquals(PhotoCorrectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // One crop is counted under pictures_cropped in the default shared preferences and logged
        // as a PICTURE_CROPPED event.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pictures_cropped", 0));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("PICTURE_CROPPED")));
    }

    @Test
    public void draggingACornerHandleMovesTheQuad() {
        PhotoCropActivity activity = open("photoFromFile");
        ViewGroup pathView = activity.findViewById(R.id.pathView);
        // The handles are added in front of each other, so the top-left one is the last child.
        BaseHandle topLeft = (BaseHandle) pathView.getChildAt(pathView.getChildCount() - 1);
        float x = topLeft.getCenterX();
        float y = topLeft.getCenterY();
        long now = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp; a single move of -60,-60 is enough for the handle
        // to follow.
        pathView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pathView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x - 60, y - 60, 0));
        pathView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x - 60, y - 60, 0));
        // 60 preview pixels are 75 picture pixels; upwards the handle stops at the picture's top.
        CropQuad quad = CalibrationState.getInstance().getCropQuad();
        // With no stored quad, it starts at 100,50 to 300,250. Moving 75 left gives x 25; moving
        // 75 up would give -25, held at 0. Top-right takes the new y 0, and bottom-left takes the
        // new x 25.
        assertPoint(25, 0, quad.getTopLeft());
        assertPoint(300, 0, quad.getTopRight());
        assertPoint(25, 250, quad.getBottomLeft());

        // Moved up or down with its linked corners, a corner takes the one on its horizontal edge.
        BaseHandle topRight = (BaseHandle) pathView.getChildAt(pathView.getChildCount() - 2);
        BaseHandle bottomLeft = (BaseHandle) pathView.getChildAt(pathView.getChildCount() - 3);
        float rightY = topRight.getCenterY();
        float leftY = bottomLeft.getCenterY();
        ((CornerHandle) topLeft).moveY(20, activity.findViewById(R.id.processed_image_preview), true);
        assertEquals(rightY + 20, topRight.getCenterY(), 1);
        assertEquals(leftY, bottomLeft.getCenterY(), 1);
    }

    @Test
    public void handlesFollowTheTurnedQuadAfterAPauseAndOnASquarePicture() {
        ActivityController<PhotoCropActivity> controller = opened("photoFromFile");
        // A pause and resume before turning checks that the handles are still placed on the turned
        // quad after the screen resumed.
        controller.pause().resume();
        controller.get().findViewById(R.id.button_rotate_edit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertHandleOnQuad(controller.get());

        // A square preview keeps its size when turned, so no new layout places the handles.
        ImageSaver.getInstance().setBitmap(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        // A deliberately off-centre quad on a 300 x 300 picture, which fits and so is kept.
        CalibrationState.getInstance().setCropQuad(quad(20, 20, 240, 150));
        PhotoCropActivity square = open(null);
        square.findViewById(R.id.button_rotate_edit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertHandleOnQuad(square);
    }

    @Test
    public void cameraPictureIsSavedAfterCropAndCancelLeaves() {
        PhotoCropActivity activity = open(null);
        // Without a source, accept opens PhotoViewActivity, starts PhotoSaverService and leaves
        // ImageSaver saving.
        activity.findViewById(R.id.button_accept_edit).performClick();
        assertEquals(PhotoViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PhotoSaverService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(ImageSaver.getInstance().isSaving());

        Bitmap before = ImageSaver.getInstance().getCurrentBitmap();
        PhotoCropActivity cancelled = open(null);
        cancelled.findViewById(R.id.button_cancel_edit).performClick();
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        // Cancelling must leave the very same bitmap object in ImageSaver, so nothing was cropped
        // or replaced.
        assertSame(before, ImageSaver.getInstance().getCurrentBitmap());
    }
}
