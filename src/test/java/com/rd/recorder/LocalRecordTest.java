/*
 * Records camera preview frames to a local file and checks that the file grows, that status
 * callbacks report rising times, that pause and continue stop and resume writing, and that encoder
 * settings reach the recorder's video config.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.Callable;

public class LocalRecordTest extends RecorderTestBase {

    @Test
    public void recordsPreviewFramesToAFile() throws Exception {
        final PlainCameraPreview view = preparePlain();
        final File file = new File(storage, "local.mp4");

        // startLive on a file path is refused with -1 by the licence check and creates no file.
        RecorderManager.startLive(file.getPath(), null);
        assertTrue(events.has("onRecordFailed -1 视频编辑功能已过期"));
        assertFalse(file.exists());

        // Behind the licence check.
        RecorderManager.startLocalRecord(file.getPath());
        waitFor("begin", events.seen("onRecordBegin 1"));
        // A 640x480 NV21 frame is 460800 bytes, so the wait needs at least 1382400 bytes and two
        // status callbacks.
        final int frameBytes = 640 * 480 * 3 / 2;
        for (int i = 0; i < 3; i++) {
            sendFrame(view);
            Thread.sleep(30);
        }
        waitFor("frames in the file", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.length() >= 3 * frameBytes && events.count("onGetRecordStatus") >= 2;
            }
        });
        int lastTime = -1;
        for (String event : events.all()) {
            if (event.startsWith("onGetRecordStatus")) {
                // Status events read "onGetRecordStatus time fps delay", so field 1 is the time,
                // and each must be strictly greater than the one before.
                int time = Integer.parseInt(event.split(" ")[1]);
                assertTrue(event, time > lastTime);
                lastTime = time;
            }
        }

        // The first pause returns 0 and a second returns -1; continue follows the same rule, and a
        // frame sent while paused leaves the length as it was.
        assertEquals(0, RecorderManager.onPasueLocal());
        assertTrue(RecorderManager.isPasuing());
        assertEquals(-1, RecorderManager.onPasueLocal());
        long paused = file.length();
        sendFrame(view);
        Thread.sleep(100);
        assertEquals(paused, file.length());
        assertEquals(0, RecorderManager.onContinueLocal());
        assertEquals(-1, RecorderManager.onContinueLocal());
        sendFrame(view);
        waitFor("writing again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.length() > paused;
            }
        });

        RecorderManager.stopRecord();
        waitFor("end", events.seen("onRecordEnd 1"));
        assertFalse(RecorderManager.isLiving());
    }

    @Test
    public void encoderConfigReachesTheRecorder() throws Exception {
        // Asks for a 480x640 output at 60 fps and 500000 bit/s; the fps is later found capped at
        // 30.
        RecorderManager.setEncoderConfig(480, 640, 60, 500 * 1000, true);
        // API 18+: the beautify preview, an output of the size asked for.
        RecorderManager.onPrepare(container, events);
        BeautifyCameraPreview view = (BeautifyCameraPreview) cameraView();
        // Calling the renderer's surface creation by hand is what completes prepare for the
        // beautify view, so onPrepared follows it.
        view.renderer.onSurfaceCreated(null, null);
        waitFor("prepared", events.seen("onPrepared 1"));
        RecorderManager.startLocalRecord(new File(storage, "config.mp4").getPath());
        waitFor("begin", events.seen("onRecordBegin 1"));
        int[] params = RecorderManager.getRecorderEngine().getVideoConfig().toParams();
        // capture (fitted to the camera), output, fps capped at 30, bitrate
        assertEquals(640, params[0]);
        assertEquals(480, params[1]);
        assertEquals(480, params[2]);
        assertEquals(640, params[3]);
        assertEquals(30, params[4]);
        assertEquals(500 * 1000, params[5]);
        assertEquals(2, view.recorder.getRecordType());
    }
}
