package com.rd.auth;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * STAND-IN for the client of the maker's live cloud, which cannot be had: a plain stand-in on
 * this machine. Live state calls are logged, device info comes from Build, uploads go to a
 * folder on this machine (system property com.rd.auth.uploadDir, else "live-upload" in the
 * app's cache folder), and no user is known.
 */
public final class LiveUtils {
    private static final String TAG = "LiveUtils";
    private static Context context;
    private static String deviceInfo = "";

    private LiveUtils() {
    }

    public static void initApp(Context context, String key, String secret) {
        LiveUtils.context = context;
        Log.i(TAG, "initApp " + key);
    }

    public static void initDeviceinfo(Context context) {
        deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public static String getDeviceInfo() {
        return deviceInfo;
    }

    public static void setReconnection(String liveId) {
        Log.i(TAG, "setReconnection " + liveId);
    }

    public static void setLiveEnd(String liveId) {
        Log.i(TAG, "setLiveEnd " + liveId);
    }

    public static void setLivePausing(String liveId) {
        Log.i(TAG, "setLivePausing " + liveId);
    }

    static File uploadDir() {
        String dir = System.getProperty("com.rd.auth.uploadDir");
        return dir != null ? new File(dir) : new File(context.getCacheDir(), "live-upload");
    }

    public static void getuploadpath(AsyncHttpResponseHandler handler, String liveId) {
        try {
            JSONObject data = new JSONObject().put("path", uploadDir().getAbsolutePath());
            handler.sendSuccess(new JSONObject().put("code", 200).put("data", data).toString());
        } catch (JSONException e) {
            Log.e(TAG, "getuploadpath " + e.getMessage());
        }
    }

    /**
     * Copies the file into uploadPath; answers its new path, or null when the copy fails.
     */
    public static String postFile(String uploadPath, String path, String liveId) {
        File source = new File(path);
        File target = new File(uploadPath, liveId + "_" + source.getName());
        target.getParentFile().mkdirs();
        try {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "postFile " + e.getMessage());
            return null;
        }
    }

    public static void getUserinfo(AsyncHttpResponseHandler handler, String message) {
        handler.sendSuccess("{\"code\":404,\"message\":\"用户不存在\"}");
    }
}
