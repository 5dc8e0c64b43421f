/*
 * Starts a live by anchor uid and then hands the push address response straight to
 * RecorderManager's rtmpReceiver as a broadcast. A code-200 response with a usable RTMP URL starts
 * the push, stores the live id and chat room and uploads a cover. A code-500 response, or a URL
 * with an empty host, fails with -24.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

public class UidLiveTest extends RecorderTestBase {
    private ServerSocket server;

    @After
    public void closeServer() throws Exception {
        if (server != null) server.close();
        // onAutoShotThumb(true) is called after each test so later tests do not inherit a changed
        // setting.
        RecorderManager.onAutoShotThumb(true);
    }

    /** The push address response, as the licence client broadcasts it after startLive. */
    private void respond(String response) {
        // The receiver is read by reflection and registered on the application context for the
        // action; idle then delivers the broadcast.
        BroadcastReceiver receiver = ReflectionHelpers.getStaticField(RecorderManager.class, "rtmpReceiver");
        activity.getApplicationContext().registerReceiver(receiver, new IntentFilter("thisrdjnirtmp推流地址"));
        activity.sendBroadcast(new Intent("thisrdjnirtmp推流地址").putExtra("pushrtmpdata", response));
        idle();
    }

    @Test
    public void serverResponseStartsThePushWithACover() throws Exception {
        final PlainCameraPreview view = preparePlain();
        RecorderManager.startLive("anchor-uid", "title");
        // startLive with a uid is refused with -1 by the licence check, so the response is sent by
        // hand.
        assertTrue(events.has("onRecordFailed -1 Uid直播功能不可用,请开通"));

        server = new ServerSocket(0);
        String rtmp = "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/uid";
        respond("{\"code\":200,\"data\":{\"liveid\":\"L1\",\"rtmpurl\":\"" + rtmp + "\",\"chatroomid\":\"room9\"}}");
        Socket peer = server.accept();
        waitFor("begin", events.seen("onRecordBegin 1"));
        assertEquals(rtmp, RecorderManager.getLivingRtmp());
        assertEquals("L1", RecorderManager.getLiveId());
        assertEquals("room9", RecorderManager.getChatRoomId());

        // The cover shot is taken from the next frame and goes to the live-cloud upload.
        final File upload = new File(System.getProperty("com.rd.auth.uploadDir"));
        waitFor("cover uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll sends a frame; the cover is taken from one and must be the only file,
                // named with prefix L1_, in the upload folder.
                sendFrame(view);
                String[] names = upload.list();
                return names != null && names.length == 1 && names[0].startsWith("L1_");
            }
        });
        // The cover shot does not reach the listener as onScreenShot.
        assertTrue(!events.has("onScreenShot"));
        peer.close();
    }

    @Test
    public void errorResponseOrBadUrlFails() {
        preparePlain();
        respond("{\"code\":500,\"message\":\"busy\"}");
        assertTrue(events.has("onRecordFailed -24 推流地址异常:null--msg:busy"));
        respond("{\"code\":200,\"data\":{\"liveid\":\"L2\",\"rtmpurl\":\"rtmp:///live/x\",\"chatroomid\":\"r\"}}");
        // The empty-host URL in code 200 fails the same way, making two -24 events.
        assertEquals(2, events.count("onRecordFailed -24"));
    }
}
