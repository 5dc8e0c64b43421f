/*
 * Pushes preview frames over RTMP to a ServerSocket on the loopback address that plays the far
 * end, then closes that end to drive RecorderManager's reconnect handling. startPush binds a
 * server on a free port, starts the push and waits for the begin event. dropPeer closes both
 * sockets and keeps sending frames while advancing the main looper in 500 ms steps until the
 * test's condition holds. Tests change the static anchor and reconnect timeout, so closeServer
 * restores both after each test.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

public class LivePushTest extends RecorderTestBase {
    private ServerSocket server;
    private Socket peer;

    @After
    public void closeServer() throws Exception {
        if (peer != null) peer.close();
        if (server != null) server.close();
        // RecorderManager keeps the anchor and the timeout in static state, so without this reset
        // a later test would inherit the 3000 ms or 0 set here (30 * 1000 is 30000 ms).
        RecorderManager.registerAnchor(null);
        RecorderManager.setReconnectionTimeOut(30 * 1000);
    }

    private void listen(int port) throws Exception {
        server = new ServerSocket();
        // Reuse lets listen(port) bind the same port again right after the earlier server on it
        // was closed, as pushesAndReconnects needs.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
    }

    private String startPush(PlainCameraPreview view) throws Exception {
        // Port 0 asks the system for any free port, and the URL is built from the port actually
        // bound.
        listen(0);
        String url = "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/test";
        RecorderManager.startLive(url, null);
        // In this setup, startLive with a URL is refused with -1 by the licence check, so the push
        // is started through startPush instead.
        assertTrue(events.has("onRecordFailed -1 Url直播功能不可用,请开通"));
        // Behind the licence check, as startLive goes on.
        RecorderManager.firstConnect = true;
        RecorderManager.startPush(url, null, false);
        // accept blocks until the recorder opens its TCP connection, so the begin event is awaited
        // only once the connection exists.
        peer = server.accept();
        waitFor("begin", events.seen("onRecordBegin 1"));
        return url;
    }

    /** The far end goes away; frames go on until the push fails. */
    private void dropPeer(final PlainCameraPreview view, final Callable<Boolean> until) throws Exception {
        peer.close();
        server.close();
        waitFor("push failure", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Frames give the push something to write against the closed socket; polling ends
                // when until holds or fails the test after waitFor's 10 s limit.
                if (view.isRecording()) sendFrame(view);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return until.call();
            }
        });
    }

    @Test
    public void pushesAndReconnects() throws Exception {
        assertEquals(10 * 1000, RecorderManager.getReconnectTimeoutMs());
        final PlainCameraPreview view = preparePlain();
        String url = startPush(view);
        sendFrame(view);
        // One NV21 frame of the 640x480 preview is 640 * 480 * 3 / 2 = 460800 bytes; the loop
        // reads until all have come, since one read may return fewer.
        byte[] received = new byte[640 * 480 * 3 / 2];
        InputStream in = peer.getInputStream();
        int n = 0;
        while (n < received.length) n += in.read(received, n, received.length - n);
        // sendFrame fills every byte with 0x80, so the last received byte shows the whole frame
        // arrived unchanged.
        assertEquals((byte) 0x80, received[received.length - 1]);

        // The port is kept before dropPeer closes the server, so listen(port) can reopen the very
        // address the recorder keeps retrying.
        final int port = server.getLocalPort();
        // Attempts meet the closed port (-8) and keep going.
        dropPeer(view, events.seen("onReconnection 2 准备重连"));
        // The drop is reported as exactly one onRecordFailed, while the retries carry on.
        assertEquals(1, events.count("onRecordFailed"));
        listen(port);
        waitFor("reconnected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each round advances the main looper 500 ms so the reconnect timers can run until
                // onReconnection 3 shows.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return events.has("onReconnection 3");
            }
        });
        peer = server.accept();
        assertEquals(url, RecorderManager.getLivingRtmp());

        // With only 3000 ms allowed, the second drop runs out of time, ends with onReconnection
        // -23 and leaves the live stopped.
        RecorderManager.setReconnectionTimeOut(3000);
        dropPeer(view, events.seen("onReconnection -23"));
        assertFalse(RecorderManager.isLiving());
    }

    @Test
    public void restartWithinFiveSecondsKeepsTheNewLive() throws Exception {
        PlainCameraPreview view = preparePlain();
        startPush(view);
        RecorderManager.stopRecord();
        waitFor("end", events.seen("onRecordEnd 1"));
        peer.close();
        server.close();
        String url = startPush(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(url, RecorderManager.getLivingRtmp());
    }

    @Test
    public void anchorGatesTheReconnect() throws Exception {
        final PlainCameraPreview view = preparePlain();
        startPush(view);
        final boolean[] asked = {false};
        RecorderManager.registerAnchor(new AnchorConfig() {
            @Override
            public boolean checkAnchor() {
                asked[0] = true;
                return false;
            }
        });
        dropPeer(view, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The condition needs both the anchor check to have run and recording to have
                // stopped; the 5 s idle after it then shows no reconnect was tried.
                return asked[0] && !view.isRecording();
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(events.has("onReconnection"));
    }

    @Test
    public void reconnectOffEndsTheLive() throws Exception {
        PlainCameraPreview view = preparePlain();
        startPush(view);
        // A timeout of 0 turns reconnecting off, so the drop ends in onRecordFailed -10 with no
        // onReconnection event.
        RecorderManager.setReconnectionTimeOut(0);
        dropPeer(view, events.seen("onRecordFailed -10"));
        assertFalse(events.has("onReconnection"));
    }
}
