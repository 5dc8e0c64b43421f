/*
 * Static helpers grouped into nested classes: logging to logcat with optional file output,
 * API-level and device checks, a frame-drop setting, a shared thread pool and timestamped file
 * naming. Each keeps its state in static fields that need a setup call first. setLogDir enables
 * the log file, init sets frameDrop, and setStorageDir supplies the directory that createFilePath
 * uses.
 */
package com.rd.recorder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 日志、设备能力、录制配置、后台执行与文件命名工具
 */
final class CameraUtils {

    private CameraUtils() {
    }

    static class DebugLog {
        private static File logFile;

        /**
         * Until this is called, log writes to logcat only.
         */
        static void setLogDir(String dir) {
            logFile = new File(dir, "recorder.log");
        }

        /**
         * Always goes to logcat; the file gets the line only while RecorderManager is debugable.
         */
        static synchronized void log(String msg) {
            Log.d("RecorderDebug", msg);
            if (RecorderManager.isDebugable() && logFile != null) {
                try {
                    // Opens in append mode and closes again for every line, so each write lands on
                    // disk immediately.
                    FileWriter writer = new FileWriter(logFile, true);
                    writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                            + " " + msg + "\n");
                    writer.close();
                } catch (IOException e) {
                    // Write failures go to logcat and are never thrown to the caller.
                    Log.e("RecorderDebug", "log file->" + e.getMessage());
                }
            }
        }

        static void logException(Throwable e) {
            log(Log.getStackTraceString(e));
        }
    }

    static class DeviceSupport {
        /**
         * The beautify preview records GL textures through a shared EGL context (API 18).
         */
        static boolean isBeautifySupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        }

        static boolean needsRuntimePermission() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }

        /**
         * 0 when there is no connection, otherwise the ConnectivityManager type plus one.
         */
        @SuppressWarnings("deprecation")
        static int getNetworkType(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager counts the same as no connection.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            // For example, TYPE_MOBILE (0) gives 1 and TYPE_WIFI (1) gives 2, so 0 is left free to
            // mean offline.
            return info.getType() + 1;
        }

        /**
         * The native encoder needs MediaCodec (API 16).
         */
        static boolean isHardwareSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        }

        static boolean canQuitSafely() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        }

        static boolean isHighEnd() {
            // Four or more cores counts as high end.
            return Runtime.getRuntime().availableProcessors() >= 4;
        }

        static boolean supportsCameraInfo() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }
    }

    static class RecorderConfig {
        /**
         * Stays 0 until init runs.
         */
        private static int frameDrop = 0;

        /**
         * Lower-end devices let the encoder drop every other frame when it falls behind.
         */
        static void init() {
            frameDrop = DeviceSupport.isHighEnd() ? 0 : 1;
        }

        static int getFrameDrop() {
            return frameDrop;
        }
    }

    static class BackgroundExecutor {
        /**
         * A cached pool creates threads on demand and reuses idle ones, so tasks are never queued
         * behind a busy thread.
         */
        private static final ExecutorService executor = Executors.newCachedThreadPool();

        static void execute(Runnable runnable) {
            executor.execute(runnable);
        }
    }

    static class FileNameUtils {
        private static String storageDir;

        static void setStorageDir(String dir) {
            // mkdirs creates any missing parents; its result is ignored, and the path is stored
            // either way.
            new File(dir).mkdirs();
            storageDir = dir;
        }

        static String getStorageDir() {
            return storageDir;
        }

        static String createName(String ext) {
            // Names resolve to the millisecond, so two calls in the same millisecond produce the
            // same name.
            return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "." + ext;
        }

        static String createFilePath(String ext) {
            // Before setStorageDir the parent is null, so the path resolves against the process's
            // working directory.
            return new File(storageDir, createName(ext)).getAbsolutePath();
        }
    }
}
