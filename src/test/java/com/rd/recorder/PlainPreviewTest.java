/*
 * Exercises the camera preview used below API 18 through RecorderManager: prepare opens the front
 * camera, a denied permission is reported, and camera controls, screenshots, an overlay builder
 * and release paths are checked against Robolectric's camera, display and application shadows.
 * Every test but one starts from preparePlain in RecorderTestBase.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class PlainPreviewTest extends RecorderTestBase {

    @Test
    public void prepareOpensTheCamera() {
        PlainCameraPreview view = preparePlain();
        assertSame(view, container.getChildAt(0));
        assertTrue(shadowOf(view.camera).isPreviewing());
        // Id 1 is the front camera registered in the base setup, so the preview opens facing
        // front.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(events.has("onPrepared 1"));
        assertFalse(RecorderManager.enableCustomData());
    }

    @Test
    public void missingPermissionIsReported() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        RecorderManager.onPrepare(container, events);
        // A denied camera permission gives -101 and adds no view to the container.
        assertTrue(events.all().toString(), events.has("onPermissionFailed -101 请打开 相机 权限"));
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void cameraControls() {
        PlainCameraPreview view = preparePlain();
        assertTrue(RecorderManager.isFaceFront());
        final int[] zoom = {0};
        // The handler counts setMainCamera and initializeZoom; one switch calls each once, giving
        // 2.
        RecorderManager.setCameraZoomHandler(new ICameraZoomHandler() {
            public void setMainCamera(Camera camera) { zoom[0]++; }
            public void initializeZoom() { zoom[0]++; }
            public void setZoomState(int state) { }
            public int getZoomValue() { return 0; }
        });
        Camera front = view.camera;
        assertTrue(RecorderManager.switchCamera());
        assertNotSame(front, view.camera);
        // Switching releases the old camera and opens id 0, the back camera.
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(RecorderManager.isFaceFront());
        assertEquals(2, zoom[0]);

        Camera.Parameters params = view.camera.getParameters();
        // Robolectric's parameters list no supported modes by default, so the lists are set here
        // to let torch and mono be accepted.
        params.set("flash-mode-values", "off,torch");
        params.set("effect-values", "none,mono");
        assertTrue(RecorderManager.setFlashMode(true));
        assertTrue(RecorderManager.getFlashMode());
        assertEquals("torch", view.camera.getParameters().getFlashMode());
        assertEquals(Arrays.asList("none", "mono"), RecorderManager.getSupportedColorEffects());
        RecorderManager.setColorEffect("mono");
        assertEquals("mono", view.camera.getParameters().getColorEffect());

        RecorderManager.cameraAutoFocus();
        // Focusing at points outside the view, -5 and 3000, still requests autofocus once the
        // looper idles.
        RecorderManager.cameraFocus(-5, 3000);
        idle();
        assertTrue(shadowOf(view.camera).hasRequestedAutoFocus());

        // Back camera at 90 on a display turned to 90: frames rotate by 0.
        shadowOf(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        RecorderManager.onOrientationChanged();
        assertEquals(0, shadowOf(view.camera).getDisplayOrientation());
        // (Robolectric's camera takes the display orientation as its own, so compare to before.)
        int before = RecorderManager.getOutOrientation();
        RecorderManager.setOrientation(180);
        // setOrientation adds to the output orientation mod 360; for example 90 before gives 270.
        assertEquals((before + 180) % 360, RecorderManager.getOutOrientation());

        assertArrayEquals(new int[]{640, 480}, RecorderManager.getOutSize());
        int[] size = RecorderManager.getPreviewVideoViewSize();
        // The view size is the output size followed by the view's own width and height.
        assertArrayEquals(new int[]{640, 480, view.getWidth(), view.getHeight()}, size);
    }

    @Test
    public void switchNeedsTwoCameras() {
        // With only the back camera registered, switching has no other camera and returns false.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        preparePlain();
        assertFalse(RecorderManager.switchCamera());
    }

    @Test
    public void screenshotWritesTheNextFrame() {
        PlainCameraPreview view = preparePlain();
        File shot = new File(storage, "shot.jpg");
        RecorderManager.screenshot(false, shot.getPath(), 120, 160, 90);
        // Only the first request is kept: the next frame writes one 120x160 JPEG, and the second
        // file is never made.
        RecorderManager.screenshot(false, new File(storage, "second.jpg").getPath(), 120, 160, 90);
        sendFrame(view);
        idle();
        Bitmap bitmap = BitmapFactory.decodeFile(shot.getPath());
        assertEquals(120, bitmap.getWidth());
        assertEquals(160, bitmap.getHeight());
        // Event 0 is onPrepared, so the rest must be exactly one onScreenShot naming the first
        // file.
        assertEquals(Arrays.asList("onScreenShot 1 " + shot.getPath()), events.all().subList(1, events.all().size()));
        assertFalse(new File(storage, "second.jpg").exists());
    }

    /** The app's overlay: a red view. */
    public static class RedOsd extends OSDBuilder {
        /**
         * Static because the library creates the builder from its class, so the test can only read
         * the count here.
         */
        static int rendered;

        public RedOsd(Context context) {
            super(context);
        }

        @Override
        protected View onCreateView(Context context) {
            View view = new View(context);
            view.setBackgroundColor(Color.RED);
            return view;
        }

        @Override
        protected Bitmap refreshOSD(View view, boolean recording, Rect rect) {
            Bitmap bitmap = super.refreshOSD(view, recording, rect);
            if (bitmap != null && bitmap.getPixel(1, 1) == Color.RED) rendered++;
            return bitmap;
        }
    }

    @Test
    public void osdIsRenderedWhileRecordingAndMuteReachesTheView() throws Exception {
        RecorderManager.registerOSDBuilder(RedOsd.class);
        try {
            PlainCameraPreview view = preparePlain();
            RecorderManager.setMute(true);
            assertTrue(view.isMuted());
            final File file = new File(storage, "osd.mp4");
            RecorderManager.startLocalRecord(file.getPath());
            waitFor("begin", events.seen("onRecordBegin 1"));
            RedOsd.rendered = 0;
            for (int i = 0; i < 3; i++) {
                // Three 150 ms looper steps while recording give exactly three red overlay
                // renders.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            }
            assertEquals(3, RedOsd.rendered);
            // Each overlay is 480x640 ARGB (turned for the record rotation).
            waitFor("overlays written", () -> file.length() >= 3 * 480 * 640 * 4);
        } finally {
            // Unregisters in finally so later tests get no overlay even when an assertion fails.
            RecorderManager.registerOSDBuilder(null);
        }
    }

    @Test
    public void exitAndRecycleRelease() {
        PlainCameraPreview view = preparePlain();
        Camera camera = view.camera;
        // Recycling releases the camera, removes the view and clears the static cameraView, after
        // which prepare works again.
        RecorderManager.recycleCameraView();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, container.getChildCount());
        assertNull(cameraView());

        view = preparePlain();
        assertEquals(2, events.count("onPrepared 1"));
        camera = view.camera;
        // onExit releases the camera and leaves no registered receivers, and a third prepare still
        // succeeds.
        RecorderManager.onExit(activity);
        assertTrue(shadowOf(camera).isReleased());
        List<?> receivers = shadowOf(activity.getApplication()).getRegisteredReceivers();
        assertEquals(0, receivers.size());

        preparePlain();
        assertEquals(3, events.count("onPrepared 1"));
    }
}
