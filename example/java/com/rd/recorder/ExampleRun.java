/*
 * Runs ExampleActivity under Robolectric with two cameras and its permissions granted, capturing
 * everything printed to standard output while the activity is set up, given a GL surface, idled
 * and destroyed. It then echoes that output and checks it for the prepare, record-failure and exit
 * lines. The GL callback is invoked by hand, and the main looper is idled after it so the work it
 * posts runs before teardown.
 */
package com.rd.recorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.rd.recorder.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Starts the example app under Robolectric, as a device would: two cameras, the permissions
 * granted, and the GL surface created for the preview. Prints what the example printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void runExample() {
        // Id 0 gets facing 0 (back) with orientation 90 and id 1 gets facing 1 (front) with 270,
        // so both camera kinds can be opened.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the activity sees camera, audio and storage access without any
        // request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so each println reaches the buffer at once; the finally block restores
        // the real stream even if setup throws.
        System.setOut(new PrintStream(printed, true));
        try {
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            BeautifyCameraPreview preview = findPreview(controller.get().getWindow().getDecorView());
            // Null GL and config are enough because the renderer reads neither; this stands in for
            // the GL thread's first callback.
            preview.renderer.onSurfaceCreated(null, null);
            // Runs the Runnable that onSurfaceCreated posted, which stores the texture and opens
            // the camera, so onPrepared can fire before teardown.
            shadowOf(Looper.getMainLooper()).idle();
            // Drives onDestroy, which prints exit; the second idle drains whatever teardown posted
            // to the main looper.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        // Echoes the captured text so it shows in the test output even when the assertions pass.
        System.out.print(printed);
        String text = printed.toString();
        assertTrue(text, text.contains("onPrepared 1"));
        assertTrue(text, text.contains("onRecordFailed -1 视频编辑功能已过期"));
        assertTrue(text, text.contains("exit"));
    }

    /**
     * Depth-first search that returns the first BeautifyCameraPreview in the view tree, or null
     * when there is none.
     */
    private static BeautifyCameraPreview findPreview(View view) {
        if (view instanceof BeautifyCameraPreview) {
            return (BeautifyCameraPreview) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BeautifyCameraPreview found = findPreview(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
