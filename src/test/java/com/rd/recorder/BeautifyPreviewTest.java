/*
 * Tests the beautify preview by calling the renderer's surface and draw callbacks by hand after
 * onPrepare. A pending local record begins only once a surface exists, and then writes frames.
 * Beautify switches and level limits reach the view. Low beautify reopens the camera at 640x360
 * and cannot be turned off mid-record. Custom data gets each drawn texture with the surface size.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.After;
import org.junit.Test;

import java.io.File;

/** No GL here: the renderer's methods are called as the GL thread would call them. */
public class BeautifyPreviewTest extends RecorderTestBase {

    @After
    public void resetBeautify() {
        // RecorderManager is used through static calls, so these settings carry over to later
        // tests unless restored here.
        RecorderManager.setBeautifyLevel(3);
        RecorderManager.enableBeautify(true);
    }

    private BeautifyCameraPreview prepare() {
        RecorderManager.onPrepare(container, events);
        BeautifyCameraPreview view = (BeautifyCameraPreview) cameraView();
        // Creating the surface is what lets the camera open. The test then lets the queued work
        // run before using the view.
        view.renderer.onSurfaceCreated(null, null);
        idle();
        return view;
    }

    @Test
    public void surfaceOpensTheCameraAndStartsAPendingRecord() throws Exception {
        RecorderManager.onPrepare(container, events);
        BeautifyCameraPreview view = (BeautifyCameraPreview) cameraView();
        // No surface exists yet, so no camera has been opened.
        assertNull(view.camera);
        final File file = new File(storage, "texture.mp4");
        RecorderManager.startLocalRecord(file.getPath());
        // The record request is held: nothing begins until a surface exists.
        assertFalse(events.has("onRecordBegin"));

        view.renderer.onSurfaceCreated(null, null);
        idle();
        assertTrue(events.has("onPrepared 1"));
        // The begin event comes only after the surface is created.
        waitFor("begin", events.seen("onRecordBegin 1"));
        view.renderer.onSurfaceChanged(null, 64, 48);
        // One draw at 64x48 is enough to get a texture frame into the file.
        view.renderer.onDrawFrame(null);
        // The audio written beside it is silence here: the texture id is the first non-zero byte.
        waitFor("texture frame written", () -> {
            for (byte b : java.nio.file.Files.readAllBytes(file.toPath())) {
                if (b != 0) return true;
            }
            return false;
        });
    }

    @Test
    public void beautifySwitchesReachTheView() throws Exception {
        BeautifyCameraPreview view = prepare();
        assertTrue(RecorderManager.isSupportBeautify());
        RecorderManager.enableBeautify(false);
        assertFalse(view.isBeautifyEnabled());
        RecorderManager.enableBeautify(true);
        assertTrue(view.isBeautifyEnabled());
        RecorderManager.setBeautifyLevel(9);
        // The level is clamped to 1..5: 9 becomes 5 and 0 becomes 1.
        assertEquals(5, RecorderManager.getBeautifyLevel());
        RecorderManager.setBeautifyLevel(0);
        assertEquals(1, RecorderManager.getBeautifyLevel());
        assertTrue(RecorderManager.enableFaceShow());
        assertTrue(view.isFaceDetectRunning());

        // The low-beautify size, 640x360 where the camera has it, takes a reopened camera.
        view.camera.getParameters().set("preview-size-values", "320x240,640x480,640x360");
        Camera before = view.camera;
        assertTrue(RecorderManager.enableDeviceLowBeautify(true));
        try {
            assertNotSame(before, view.camera);
            Camera.Size size = view.camera.getParameters().getPreviewSize();
            assertArrayEquals(new int[]{640, 360}, new int[]{size.width, size.height});

            RecorderManager.startLocalRecord(new File(storage, "low.mp4").getPath());
            waitFor("begin", events.seen("onRecordBegin 1"));
            // While recording, turning low beautify off is refused, and the setting stays on.
            assertFalse(RecorderManager.enableDeviceLowBeautify(false));
            assertTrue(RecorderManager.isDeviceLowBeautifyEnabled());
            RecorderManager.stopRecord();
            waitFor("end", events.seen("onRecordEnd 1"));
        } finally {
            // Runs after the record has ended, so later tests get the normal camera back.
            assertTrue(RecorderManager.enableDeviceLowBeautify(false));
        }
    }

    @Test
    public void customDataGetsEachFrame() {
        BeautifyCameraPreview view = prepare();
        assertTrue(RecorderManager.enableCustomData());
        final int[] frame = {-1, 0, 0};
        RecorderManager.setCustomData(new ICustomData() {
            @Override
            public void onDrawFrame(int textureId, int width, int height) {
                frame[0] = textureId;
                frame[1] = width;
                frame[2] = height;
            }
        });
        view.renderer.onSurfaceChanged(null, 64, 48);
        view.renderer.onDrawFrame(null);
        // A positive id shows that a real texture arrived, replacing the initial -1.
        assertTrue(frame[0] > 0);
        assertArrayEquals(new int[]{64, 48}, new int[]{frame[1], frame[2]});
    }
}
