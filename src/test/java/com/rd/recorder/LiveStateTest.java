/*
 * Checks the live state kept across pause, restore and clear, cover uploads through the live-cloud
 * client, the user lookup answered on a looper, start errors reported through onRecordFailed, and
 * the decoding of native error codes. Each test uses the activity, storage folder and Events
 * listener from RecorderTestBase and reaches the library only through RecorderManager's static
 * calls.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.rd.auth.AsyncHttpResponseHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import android.os.Looper;

public class LiveStateTest extends RecorderTestBase {

    @Test
    public void savesRestoresAndClearsTheLive() throws Exception {
        preparePlain();
        // The constructor binds at once, so the recorder can connect before accept is called.
        ServerSocket server = new ServerSocket(0);
        String rtmp = "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/s";
        RecorderManager.firstConnect = true;
        RecorderManager.startPush(rtmp, "L7", false);
        Socket peer = server.accept();
        waitFor("begin", events.seen("onRecordBegin 1"));
        // State is saved while the push runs, so it is not yet marked as pausing.
        RecorderManager.onSaveInstanceState(activity);
        assertFalse(RecorderManager.isLivePausing(activity));

        // Pausing ends the recording, which shows as onRecordEnd 1, and marks the live as pausing
        // for this activity.
        assertTrue(RecorderManager.pauseRecord());
        waitFor("end", events.seen("onRecordEnd 1"));
        peer.close();
        assertTrue(RecorderManager.isLivePausing(activity));

        // Restoring reconnects to the same server and keeps live id L7; a second restore returns
        // false because the live is no longer pausing.
        assertTrue(RecorderManager.onRestoreInstanceState(activity));
        peer = server.accept();
        waitFor("restored", events.seen("onReconnection 3"));
        assertEquals("L7", RecorderManager.getLiveId());
        assertFalse(RecorderManager.onRestoreInstanceState(activity));

        // Clearing empties the live id to "", drops the pausing mark and ends the live, which the
        // live-cloud client logs as setLiveEnd L7.
        RecorderManager.onClearData(activity);
        assertEquals("", RecorderManager.getLiveId());
        assertFalse(RecorderManager.isLivePausing(activity));
        assertTrue(ShadowLog.getLogsForTag("LiveUtils").toString().contains("setLiveEnd L7"));
        peer.close();
        server.close();
    }

    @Test
    public void uploadsACoverAndDropsAnEmptyOne() throws Exception {
        // A null URL starts no push; liveId is then set to L3 by reflection, because onUploadPic
        // names uploads after it.
        RecorderManager.startPush(null, "", false); // no push: only a live id is needed
        java.lang.reflect.Field liveId = RecorderManager.class.getDeclaredField("liveId");
        liveId.setAccessible(true);
        liveId.set(null, "L3");
        File empty = new File(storage, "empty.jpg");
        empty.createNewFile();
        // A zero-length file is deleted instead of uploaded.
        RecorderManager.onUploadPic(empty.getPath());
        assertFalse(empty.exists());

        final File cover = new File(storage, "cover.jpg");
        FileOutputStream out = new FileOutputStream(cover);
        out.write(new byte[]{1, 2, 3});
        out.close();
        RecorderManager.onUploadPic(cover.getPath());
        // The upload is named liveId + "_" + file name in the upload folder; the test waits for
        // all 3 bytes to be copied and the source deleted.
        final File uploaded = new File(System.getProperty("com.rd.auth.uploadDir"), "L3_cover.jpg");
        waitFor("upload", () -> uploaded.length() == 3 && !cover.exists());
    }

    @Test
    public void livingUidAnswersThroughItsHandler() {
        final String[] answer = {null};
        RecorderManager.getLivingUid(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(String content) {
                answer[0] = content;
            }
        }, "uid-1");
        idle();
        // The user lookup answers a body carrying 404, delivered to onSuccess on the main looper
        // once it idles; the content is also the failure message.
        assertTrue(answer[0], answer[0].contains("404"));
    }

    @Test
    public void startErrors() throws Exception {
        PlainCameraPreview view = preparePlain();
        RecorderManager.startLocalRecord(new File(storage, "a.mp4").getPath());
        waitFor("begin", events.seen("onRecordBegin 1"));
        // A second local record while one is running fails with -4.
        RecorderManager.startLocalRecord(new File(storage, "b.mp4").getPath());
        waitFor("second start", events.seen("onRecordFailed -4"));
        RecorderManager.stopRecord();
        waitFor("end", events.seen("onRecordEnd 1"));

        // A URL without the rtmp scheme fails with -9.
        RecorderManager.startPush("rtsp://127.0.0.1/live", null, false);
        waitFor("not rtmp", events.seen("onRecordFailed -9"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, startPush fails with -6 and the view does not start recording.
        shadowOf(cm).setActiveNetworkInfo(null);
        RecorderManager.startPush("rtmp://127.0.0.1/live", null, false);
        waitFor("no network", events.seen("onRecordFailed -6"));
        assertFalse(view.isRecording());
    }

    @Test
    public void nativeErrorTable() {
        // A native code packs a line in the upper bits and a code in the low 16 bits, then
        // negates: -(120 << 16 | 3) is -7864323, which maps to -10.
        ErrorInfo push = Recorder.getNativeErrorInfo(-(120 << 16 | 3));
        assertEquals(-10, push.appResult);
        assertEquals(-8, Recorder.getNativeErrorInfo(-(5 << 16 | 2)).appResult);
        // For an unknown code the result is the negated low code, -99, and line is the upper part,
        // 9.
        ErrorInfo unknown = Recorder.getNativeErrorInfo(-(9 << 16 | 99));
        assertEquals(-99, unknown.appResult);
        assertEquals(9, unknown.line);
        // A small code carries no number: no entry, so the callers' fallbacks apply.
        assertNull(Recorder.getNativeErrorInfo(-3));
    }
}
