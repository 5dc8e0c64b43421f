/*
 * Tests sticker templates end to end. A helper writes a folder with one JSON file and 10x10 red
 * and blue PNGs. One test steps a WatermarkDrawer through its frames by moving the main looper
 * clock, and checks pixels, stop and failed reloads. The other feeds a face through the camera's
 * face listener, checks where the sticker lands in the preview's face bitmap, and checks that
 * detection follows a camera switch and stops when disabled.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

public class FaceStickerTest extends RecorderTestBase {

    private static void image(File dir, String id, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Solid colour, so any pixel inside the drawn image has exactly that colour.
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(new File(dir, id + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private File template(String name, String frames) throws Exception {
        File dir = tmp.newFolder(name);
        Files.write(new File(dir, "sticker.json").toPath(),
                ("{\"interval\":100,\"frames\":" + frames + "}").getBytes(StandardCharsets.UTF_8));
        image(dir, "red", Color.RED);
        image(dir, "blue", Color.BLUE);
        return dir;
    }

    @Test
    public void drawerStepsFramesAndDrawsElements() throws Exception {
        // Two frames: red alone, then blue over red at the same place.
        File dir = template("two", "[[{\"id\":\"red\",\"width\":10,\"height\":10,\"position\":[0.5,0.5]}],"
                + "[{\"id\":\"blue\",\"width\":10,\"height\":10,\"position\":[0.5,0.5],\"zOrder\":2},"
                + "{\"id\":\"red\",\"width\":10,\"height\":10,\"position\":[0.5,0.25],\"zOrder\":1}]]");
        WatermarkDrawer drawer = new WatermarkDrawer(activity);
        drawer.setSource(dir.getPath());
        assertTrue(drawer.isReady());
        assertTrue(drawer.isRunning());
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        idle(); // the first tick steps to the second frame
        // With maxWidth 80, maxHeight 100 and margin 10, position 0.5,0.5 puts a 10x10 image at
        // 50..60 on both axes. Position 0.25 puts the red one at 50..60 by 25..35, which is why
        // pixels 55,55 and 55,30 are checked.
        drawer.draw(canvas, 0, 0, 80, 100, 10, null, null, null, null);
        assertEquals(Color.BLUE, bitmap.getPixel(55, 55));
        assertEquals(Color.RED, bitmap.getPixel(55, 30));

        bitmap.eraseColor(0);
        // Another 100 ms wraps back to the first frame, where red sits alone at 0.5,0.5 and
        // nothing is drawn at 55,30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drawer.draw(canvas, 0, 0, 80, 100, 10, null, null, null, null);
        assertEquals(Color.RED, bitmap.getPixel(55, 55));
        assertEquals(0, bitmap.getPixel(55, 30));

        drawer.stop();
        bitmap.eraseColor(0);
        // After stop, draw paints nothing, even with a template loaded.
        drawer.draw(canvas, 0, 0, 80, 100, 10, null, null, null, null);
        assertEquals(0, bitmap.getPixel(55, 55));

        new File(dir, "blue.png").delete();
        // Reloading with one image deleted fails, and so does a missing folder. Both leave the
        // drawer not ready.
        drawer.setSource(dir.getPath());
        assertFalse(drawer.isReady());
        drawer.setSource(new File(dir, "missing").getPath());
        assertFalse(drawer.isReady());
    }

    @Test
    public void facesFromTheCameraGetStickers() throws Exception {
        PlainCameraPreview view = preparePlain();
        assertTrue(RecorderManager.enableFacing(true));
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(view.camera, "mFaceListener");
        assertTrue(listener instanceof FaceDetectListener);

        // A red sticker 200 wide for a face as wide as the frame, on the face centre.
        File dir = template("face", "[[{\"id\":\"red\",\"type\":2,\"pPoint\":0,\"width\":200,\"height\":200}]]");
        RecorderManager.reloadFlash(dir.getPath());
        Camera.Face face = new Camera.Face();
        // Camera face rects use the -1000..1000 space, so this rect covers the middle half of the
        // frame around its centre.
        face.rect = new Rect(-500, -500, 500, 500);
        face.score = 100;
        listener.onFaceDetection(new Camera.Face[]{face}, view.camera);
        idle();
        Bitmap faces = view.faceBitmap;
        // The face bitmap is 480x640, so the face centre falls at pixel 240,320.
        assertEquals(480, faces.getWidth());
        assertEquals(640, faces.getHeight());
        assertEquals(Color.RED, faces.getPixel(240, 320));
        // Red at +45 and clear at +55 pin the drawn half-width to between 45 and 55 pixels.
        assertEquals(Color.RED, faces.getPixel(240 + 45, 320));
        assertEquals(0, faces.getPixel(240 + 55, 320));

        // Detection follows the facing flag onto the next camera, and stops with it.
        assertTrue(RecorderManager.switchCamera());
        idle();
        assertTrue(view.isFaceDetectRunning());
        // After the switch, the new camera has the face listener attached again.
        assertTrue(ReflectionHelpers.getField(view.camera, "mFaceListener") instanceof FaceDetectListener);
        assertTrue(RecorderManager.enableFacing(false));
        // Disabling removes the listener from the camera and drops the face bitmap.
        assertNull(ReflectionHelpers.getField(view.camera, "mFaceListener"));
        assertNull(view.faceBitmap);
        assertFalse(view.isFaceDetectRunning());
    }
}
