/*
 * Hosts the recorder in a bare layout. onCreate initialises RecorderManager with a storage
 * directory, sets the encoder config, and calls onPrepare with this activity as listener. The
 * onPrepared callback immediately starts recording to example.mp4 in that directory, and onDestroy
 * stops recording and exits. Every callback prints one line prefixed "example: ", which is the
 * text ExampleRun searches.
 */
package com.rd.recorder.example;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.rd.recorder.IRecorderListener;
import com.rd.recorder.RecorderManager;

import java.io.File;

/**
 * The example app: previews the camera, records to a file once the camera is ready, stops when
 * it is closed, and prints every callback.
 */
public class ExampleActivity extends Activity implements IRecorderListener {
    /**
     * Set in onCreate and read by onPrepared, so it must be set before onPrepare is called.
     */
    private File storage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout preview = new RelativeLayout(this);
        setContentView(preview);
        // A directory under the app's external files dir; it is also passed to initilize as the
        // storage path.
        storage = new File(getExternalFilesDir(null), "recorder");
        try {
            RecorderManager.initilize(this, "exampleAppKey", "exampleAppSecret", "exampleKey", "exampleSecret",
                    storage.getPath());
        } catch (PackageManager.NameNotFoundException e) {
            // On failure onPrepare is never reached, so no recorder callbacks follow.
            print("initilize failed: " + e);
            return;
        }
        print("storage " + storage);
        RecorderManager.setEncoderConfig(480, 640, 25, 800 * 1000, true);
        // Called last, after initialisation and encoder config, with this activity receiving every
        // callback.
        RecorderManager.onPrepare(preview, this);
    }

    @Override
    protected void onDestroy() {
        // Recording is stopped before onExit, and exit is printed only after both calls return.
        RecorderManager.stopRecord();
        RecorderManager.onExit(this);
        print("exit");
        super.onDestroy();
    }

    /**
     * The fixed prefix lets the test's substring checks match only lines from this activity.
     */
    private static void print(String line) {
        System.out.println("example: " + line);
    }

    @Override
    public void onPrepared(int result, String info) {
        print("onPrepared " + result + " " + info);
        String path = new File(storage, "example.mp4").getPath();
        print("startLive " + path);
        // Writes to storage/example.mp4 with a null second argument; ExampleRun expects this
        // attempt to end in onRecordFailed with -1.
        RecorderManager.startLive(path, null);
    }

    @Override
    public void onPermissionFailed(int result, String info) {
        print("onPermissionFailed " + result + " " + info);
    }

    @Override
    public void onCamera(int result, String info) {
        print("onCamera " + result + " " + info);
    }

    @Override
    public void onRecordBegin(int result, String info) {
        print("onRecordBegin " + result + " " + info);
    }

    @Override
    public void onRecordEnd(int result, String info) {
        print("onRecordEnd " + result + " " + info);
    }

    @Override
    public void onRecordFailed(int result, String info) {
        print("onRecordFailed " + result + " " + info);
    }

    @Override
    public void onReconnection(int result, String info) {
        print("onReconnection " + result + " " + info);
    }

    @Override
    public void onGetRecordStatus(int time, int fps, int delay) {
        print("onGetRecordStatus " + time + " " + fps + " " + delay);
    }

    @Override
    public void onScreenShot(int result, String info) {
        print("onScreenShot " + result + " " + info);
    }
}
