/*
 * Gives every recorder test the same fixture and helpers: before each test it sets up cameras,
 * activity, permissions, paced audio and a temporary storage folder, then initialises
 * RecorderManager last, and after each test it runs onExit and puts back the real SDK level.
 * Helpers change the reported SDK level, read RecorderManager's static cameraView by reflection,
 * raise the preview surface, feed NV21 frames through the camera shadow and poll conditions while
 * pumping the main looper. Tests query Events by prefix of its strings.
 */
package com.rd.recorder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the library as an app would: an activity holding the preview container, two cameras,
 * the permissions granted, and a listener that records every callback as "name result info".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RecorderTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Activity activity;
    protected RelativeLayout container;
    protected File storage;
    protected final Events events = new Events();
    /**
     * The real level is captured when the test object is made, so tearDown can undo preparePlain's
     * setSdk(17).
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUpRecorder() throws Exception {
        // Back camera is id 0 at 90 degrees and front camera is id 1 at 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AudioRecord here answers at once; pace it like a microphone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 shorts, so a stopping recorder thread is not
                    // held.
                    return 0;
                }
                // At most 441 shorts per read after 20 ms, which is about 22050 shorts a second.
                return Math.min(sizeInShorts, 441);
            }
        });
        container = new RelativeLayout(activity);
        activity.setContentView(container);
        storage = tmp.newFolder("storage");
        // LiveUtils reads this property, so uploads land under the temporary folder and are
        // removed with it.
        System.setProperty("com.rd.auth.uploadDir", new File(tmp.getRoot(), "upload").getPath());
        // Initialisation comes last, after the container, storage folder and upload property are
        // in place.
        RecorderManager.initilize(activity, "appkey", "appSecret", "key", "secret", storage.getPath());
    }

    @After
    public void tearDownRecorder() {
        // Idling after onExit lets work it posted to the main looper run before the next test.
        RecorderManager.onExit(activity);
        idle();
        setSdk(sdk);
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The host's Build.VERSION.SDK_INT, as on an older device. */
    static void setSdk(int sdk) {
        // SDK_INT is a static final field, so it is written by reflection; tearDown writes the
        // saved value back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    static AbstractCameraView cameraView() {
        return ReflectionHelpers.getStaticField(RecorderManager.class, "cameraView");
    }

    /** Prepares on a device below API 18 and lets the system create the preview's surface. */
    protected PlainCameraPreview preparePlain() {
        setSdk(17);
        RecorderManager.onPrepare(container, events);
        // With the level at 17 prepare makes a PlainCameraPreview; at 18 and above it makes the
        // beautify preview, and this cast would fail.
        PlainCameraPreview view = (PlainCameraPreview) cameraView();
        createSurface(view);
        return view;
    }

    static void createSurface(PlainCameraPreview view) {
        SurfaceView surfaceView = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof SurfaceView) {
                surfaceView = (SurfaceView) view.getChildAt(i);
            }
        }
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surfaceView)).getFakeSurfaceHolder();
        // Iterates over a copy, so callbacks that add or remove callbacks during surfaceCreated do
        // not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    /** One NV21 frame of the camera's preview size from the camera. */
    static void sendFrame(AbstractCameraView view) {
        Camera.Size size = view.camera.getParameters().getPreviewSize();
        // NV21 is width * height * 3 / 2 bytes, 460800 for 640x480; every byte is 0x80 so tests
        // can recognise the data.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0x80);
        shadowOf(view.camera).invokePreviewCallback(frame);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with real time passing for the recorder's threads, until done. */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Gives up after 10 s; each round runs the main looper and then sleeps 5 ms so the
        // recorder's own threads get real time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(5);
        }
    }

    static class Events implements IRecorderListener {
        /**
         * Every access synchronizes on the Events instance, so callbacks from recorder threads and
         * the polling test thread see one consistent list.
         */
        final List<String> list = new ArrayList<String>();

        synchronized void add(String name, int result, Object info) {
            list.add(name + " " + result + " " + info);
        }

        synchronized boolean has(String prefix) {
            for (String event : list) {
                if (event.startsWith(prefix)) return true;
            }
            return false;
        }

        synchronized int count(String prefix) {
            int n = 0;
            for (String event : list) {
                if (event.startsWith(prefix)) n++;
            }
            return n;
        }

        synchronized List<String> all() {
            // Returns a copy, so callers iterate without holding the lock while new events arrive.
            return new ArrayList<String>(list);
        }

        /**
         * Builds a condition for waitFor that turns true once any event starts with the prefix.
         */
        Callable<Boolean> seen(final String prefix) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return has(prefix);
                }
            };
        }

        @Override public void onPrepared(int result, String info) { add("onPrepared", result, info); }
        @Override public void onPermissionFailed(int result, String info) { add("onPermissionFailed", result, info); }
        @Override public void onCamera(int result, String info) { add("onCamera", result, info); }
        @Override public void onRecordBegin(int result, String info) { add("onRecordBegin", result, info); }
        @Override public void onRecordEnd(int result, String info) { add("onRecordEnd", result, info); }
        @Override public void onRecordFailed(int result, String info) { add("onRecordFailed", result, info); }
        @Override public void onReconnection(int result, String info) { add("onReconnection", result, info); }
        /**
         * Time goes in the result slot and "fps delay" in info, e.g. "onGetRecordStatus 1200 30
         * 5".
         */
        @Override public void onGetRecordStatus(int time, int fps, int delay) { add("onGetRecordStatus", time, fps + " " + delay); }
        @Override public void onScreenShot(int result, String info) { add("onScreenShot", result, info); }
    }
}
