/*
 * Runs one device camera as a preview view and drives a shared recorder for local recording or
 * RTMP live streaming. openCamera opens the camera selected by cameraId, sizes and configures it,
 * and starts the preview through the subclass. The subclass then calls onCameraReady, which starts
 * any live session requested earlier by startLive. While live, an AudioRecordThread feeds PCM into
 * the recorder and an OSD task posts overlay bitmaps every 150 ms. Face detection, screenshots,
 * torch, color effect and zoom share the same camera and its cached VideoConfig, and releaseCamera
 * or release tear these down in a fixed order.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rd.recorder.MediaConfig.AudioConfig;
import com.rd.recorder.MediaConfig.VideoConfig;
import com.rd.recorder.CameraUtils.DebugLog;
import com.rd.recorder.CameraUtils.DeviceSupport;
import com.rd.recorder.CameraUtils.FileNameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

abstract class AbstractCameraView extends FrameLayout implements Handler.Callback {

    /**
     * The open camera, or null between releaseCamera and the next openCamera; most methods that
     * touch parameters check it first.
     */
    protected Camera camera;
    /**
     * Index given to Camera.open and Camera.getCameraInfo, so it also decides front or back facing
     * and every rotation computed by computeRotation.
     */
    protected int cameraId;
    /**
     * Extra degrees added only to the record rotation, never to the preview rotation;
     * setDisplayRotation ignores changes while the recorder runs.
     */
    protected int displayRotation = 0;
    protected Recorder recorder;
    protected boolean recording;
    private Handler handler;
    /**
     * Kept even with no camera open, so setCameraParameters can reapply the flash mode after a
     * reopen or a camera switch.
     */
    private boolean torchOn;

    protected ICameraZoomHandler zoomHandler;
    /**
     * Cached engine config, loaded lazily by getVideoConfig or isFrontFacing; openCamera and
     * release null it so the next read fetches it again.
     */
    private VideoConfig videoConfig;
    private String colorEffect = Camera.Parameters.EFFECT_NONE;

    private View osdView;
    protected OSDBuilder osdBuilder;

    /**
     * Fallback preview size chosen by device class in the constructor; configurePreview uses it
     * only when reading or setting parameters fails.
     */
    private int[] previewSize = null;

    protected ICustomData customData;
    protected boolean focusEnabled = true;
    /**
     * Set by onCameraReady and cleared by onCameraRelease; beginLive does nothing while it is
     * false, which leaves pendingLive set for later.
     */
    protected boolean cameraReady = false;
    private boolean previewing = false;
    /**
     * Camera默认的摄像头旋转角度(一般都是90度)
     */
    protected int defaultAngle = 90;

    private FaceDetectListener faceDetectListener;

    protected abstract void setCustomData(ICustomData data);

    /**
     * Reads the current config size, so the result reflects whatever configurePreview or
     * setCameraParameters last stored.
     */
    protected int[] getPreviewDimensions() {
        return new int[]{getVideoConfig().getWidth(), getVideoConfig().getHeight()};
    }

    /**
     * 释放从摄像机拿到的人脸检测图片缓存
     */
    public void releaseFaceCache() {
        FaceRectUtil.clearFaceCache();
    }

    /**
     * Sets up the recorder with a Handler on this view so its messages reach handleMessage, adds
     * the OSD view when the manager supplies a builder, and picks the starting camera.
     */
    public AbstractCameraView(Context context) {
        super(context);
        pendingLive = false;
        faceHandler = new FaceMessageHandler();
        // High-end devices fall back to 1280x720, others to 640x480.
        if (DeviceSupport.isHighEnd()) {
            previewSize = new int[] { 1280, 720 };
        } else {
            previewSize = new int[] { 640, 480 };
        }
        handler = new Handler(this);
        recorder = new Recorder(context, 0, handler);

        osdBuilder = RecorderManager.createOsdBuilder(getContext());
        if (osdBuilder != null) {
            osdView = osdBuilder.addView(this, true);
        }
        faceDetectListener = new FaceDetectListener(faceHandler);
        // 有多个摄像头时默认使用前置摄像头
        if (getCameraCount() > 1) {
            cameraId = 1;
        } else {
            cameraId = 0;
        }
    }

    /**
     * Runs on the thread that builds it; it receives face results from FaceDetectListener and the
     * restart request that openCamera sends.
     */
    class FaceMessageHandler extends Handler {
        int faceCount = 0;

        @Override
        public void handleMessage(Message msg) {
            Camera.Face[] faces;
            switch (msg.what) {
            case FaceDetectListener.MSG_FACES: {
                faces = (Camera.Face[]) msg.obj;
                // Removing the queued task before posting again keeps one pending build, so a
                // burst of results builds a bitmap only from the newest faces array.
                if (faceDetectTask != null) {
                    faceDetectTask.setFaces(faces);
                    removeCallbacks(faceDetectTask);
                    post(faceDetectTask);
                }
                faceCount++;
            }
                break;
            // Message id sent by openCamera when facing is enabled, so detection starts after the
            // preview is running.
            case faceDetectMsg:
                startFaceDetection();
                break;
            default:
                break;
            }
            super.handleMessage(msg);

        }
    }

    /**
     * Posted on faceHandler; each run replaces faceBitmap with a bitmap built from the faces last
     * given to setFaces.
     */
    private class FaceDetectTask implements Runnable {
        Camera.Face[] faces;

        public void setFaces(Camera.Face[] faces) {
            this.faces = faces;
        }

        @Override
        public void run() {
            faceBitmap = FaceRectUtil.buildFaceBitmap(faces);
        }
    }

    public void setZoomHandler(ICameraZoomHandler value) {
        zoomHandler = value;
    }

    public boolean isRecording() {
        if (recorder == null) {
            return false;
        }
        return recorder.isRunning();
    }

    public boolean isLive() {
        if (recorder == null) {
            return false;
        }
        return recorder.isLive();
    }

    /**
     * Keeps the previewing flag in step with the camera; with no camera open, nothing changes.
     */
    protected void setPreviewEnabled(boolean enabled) {
        if (camera != null) {
            if (enabled) {
                camera.startPreview();
            } else {
                camera.stopPreview();
            }
            previewing = enabled;
        }
    }

    protected VideoConfig getVideoConfig() {
        if (videoConfig == null) {
            videoConfig = RecorderManager.getRecorderEngine().getVideoConfig();
        }
        return videoConfig;
    }

    /**
     * API levels below 9 have no Camera.getNumberOfCameras, so one camera is assumed.
     */
    @TargetApi(9)
    public int getCameraCount() {
        if (Build.VERSION.SDK_INT > 8) {
            return Camera.getNumberOfCameras();
        }
        return 1;
    }

    /**
     * Order matters: the camera must be open before setupCamera reads its parameters, and the
     * preview must run before face detection and zoom are wired to it.
     */
    protected void openCamera() {
        try {
            // Nulling the cache makes configurePreview fetch a fresh engine config for the camera
            // being opened.
            videoConfig = null;
            if (Build.VERSION.SDK_INT > 8) {
                camera = Camera.open(cameraId);
            } else
                camera = Camera.open();
            setupCamera();
            startPreview();
            // With facing on, detection restarts on the camera that opens.
            if (RecorderManager.isFacing()) {
                faceHandler.sendEmptyMessage(faceDetectMsg);
            }
            if (zoomHandler != null) {
                zoomHandler.setMainCamera(camera);
                zoomHandler.initializeZoom();
            }
        } catch (Exception e) {
            // Any failure while opening or configuring is reported as state -2 with the exception
            // message; camera may remain set if the failure came after Camera.open.
            RecorderManager.sendRecorderStateBroadcast(
                    getContext(),
                    RecorderManager.RECORDER_SOURCE_TYPE_CAMERA,
                    new RecorderStateException(-2, e.getMessage()));
        }
    }

    /**
     * The previews call this once the camera previews: the app hears of it, and a pending live
     * begins.
     */
    protected void onCameraReady() {
        previewing = true;
        cameraReady = true;
        RecorderManager.notifyPrepared(1, "相机已就绪");
        resumeLive();
    }

    protected abstract void startPreview() throws IOException;

    /**
     * configurePreview runs first because it loads videoConfig, which setCameraParameters then
     * reads directly without a null check.
     */
    protected void setupCamera() {
        configurePreview();
        recorder.setAudioConfig(RecorderManager.getRecorderEngine().getAudioConfig());
        setCameraParameters();
    }

    /**
     * Chooses the preview size, writes it both to the camera and to the VideoConfig, and records
     * whether the camera faces front; the catch path retries from previewSize.
     */
    protected void configurePreview() {
        VideoConfig config = getVideoConfig();
        int width = previewSize[0];
        int height = previewSize[1];
        try {
            Camera.Parameters params = camera.getParameters();
            // Low-beautify mode takes 640x360 when the camera lists it, else 640x480; the other
            // mode fits the configured size with fitPreviewSize.
            if (RecorderManager.isDeviceLowBeautifyEnabled()) {
                Camera.Size size = findPreviewSize(params.getSupportedPreviewSizes());
                if (size != null) {
                    params.setPreviewSize(size.width, size.height);
                    config.setSize(size.width, size.height);
                } else {
                    params.setPreviewSize(width, height);
                    config.setSize(width, height);
                }
            } else {
                Camera.Size size = camera.new Size(config.getWidth(),
                        config.getHeight());
                fitPreviewSize(size, params.getSupportedPreviewSizes());
                config.setSize(size.width, size.height);
                params.setPreviewSize(config.getWidth(), config.getHeight());
            }
            // Vendor parameter key carried on every parameter write in this class, asking for at
            // most two hardware-detected faces.
            params.set("max-num-detected-faces-hw", 2);
            camera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CameraCoderBaseView",
                    "preparePreview->" + e.getMessage() + "..");
            Camera.Size size = camera.new Size(width, height);
            Camera.Parameters params = camera.getParameters();
            params.set("max-num-detected-faces-hw", 2);
            if (RecorderManager.isDeviceLowBeautifyEnabled()) {
                Camera.Size lowSize = findPreviewSize(params.getSupportedPreviewSizes());
                if (lowSize != null) {
                    params.setPreviewSize(lowSize.width, lowSize.height);
                    config.setSize(lowSize.width, lowSize.height);
                } else {
                    fitPreviewSize(size, params.getSupportedPreviewSizes());
                    params.setPreviewSize(size.width, size.height);
                    config.setSize(size.width, size.height);
                }
            } else {
                fitPreviewSize(size, params.getSupportedPreviewSizes());
                params.setPreviewSize(size.width, size.height);
                config.setSize(size.width, size.height);
            }
            camera.setParameters(params);
        }
        // Without camera info the view is treated as back facing, which selects the back-facing
        // branches of rotation, focus and mirroring.
        if (DeviceSupport.supportsCameraInfo()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            config.setFrontFacing(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            config.setFrontFacing(false);
        }
        RecorderManager.refreshPreviewPadding();
    }

    /**
     * Starts from 640x480 and only lowers the height to 360 when a 640x360 size is listed, so the
     * result is one of those two sizes and never null.
     */
    private Camera.Size findPreviewSize(List<Camera.Size> sizes) {
        int len = sizes.size();
        Camera.Size size = camera.new Size(640, 480);
        for (int i = 0; i < len; i++) {
            Camera.Size object = sizes.get(i);
            if (object.width == 640) { //是否有640的宽度
                if (object.height == 360) { //是否有360的高度
                    size.height = object.height;
                }
            }
        }
        return size;
    }

    Runnable faceDetectRunnable = new Runnable() {
        @Override
        public void run() {
            startFaceDetection();
        }
    };

    private boolean faceDetectRunning = false;

    public boolean isFaceDetectRunning() {
        return faceDetectRunning;
    }

    /**
     * Updates the face mapping each call but registers the listener and starts hardware detection
     * only once until releaseFaceDetection or releaseCamera clears faceDetectStarted.
     */
    public boolean startFaceDetection() {
        try {
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                params.getMaxNumDetectedFaces();
                Camera.Size size = params.getPreviewSize();

                // At 90 or 270 degrees the preview width and height are passed swapped; a 1280x720
                // preview at 90 degrees gives 720, 1280.
                if (computeScreenRotation() % 180 != 0) {
                    FaceRectUtil.setFaceRect(getContext(), cameraId, getRecordRotation(), size.height, size.width);
                } else {
                    FaceRectUtil.setFaceRect(getContext(), cameraId, getRecordRotation(), size.width, size.height);
                }

                // Any failure leaves both flags false, so a later call can try again.
                if (!faceDetectStarted) {
                    try {
                        camera.setFaceDetectionListener(faceDetectListener);
                        camera.startFaceDetection();
                        faceDetectStarted = true;
                        faceDetectRunning = true;
                        faceDetectTask = new FaceDetectTask();
                    } catch (Exception e) {
                        e.printStackTrace();
                        faceDetectStarted = false;
                        faceDetectRunning = false;

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            faceDetectStarted = false;
            faceDetectRunning = false;
        }

        return faceDetectRunning;
    }

    private boolean faceDetectStarted = false;

    /**
     * Stops hardware detection only when it was started and running, then resets the flags and
     * recycles faceBitmap in every case.
     */
    protected boolean releaseFaceDetection() {
        if (camera != null) {
            if (faceDetectStarted && faceDetectRunning) {
                try {
                    camera.stopFaceDetection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                camera.setFaceDetectionListener(null);
            }
        }
        faceDetectStarted = false;
        faceDetectRunning = false;
        if (faceBitmap != null) {
            if (!faceBitmap.isRecycled()) {
                faceBitmap.recycle();
            }
            faceBitmap = null;
        }
        releaseFaceCache();
        return true;
    }

    /**
     * Changes size in place. Among sizes with exactly the original aspect ratio and a long side
     * between the current long side and 1280, each match raises the floor, so the largest one wins
     * whatever the list order. Example: 640x480 against 960x720, 1280x960 and 1600x1200 ends as
     * 1280x960.
     */
    public static void fitPreviewSize(Camera.Size size, List<Camera.Size> sizes) {
        int fitW = 1280; // the width up to 1280
        int minW = 640;
        float ratio = (float) size.width / size.height;
        float delta = 0;
        int origWidth = size.width;
        int se = fitW;
        int s;
        int l = sizes.size();
        boolean match = false;
        for (int i = 0; i < l; i++) {
            Camera.Size rs = sizes.get(i);
            float cr = (float) rs.width / rs.height;
            // Camera.Size is not in order(from small to big), need to find out
            // the max
            se = Math.max(rs.width, rs.height);

            if (cr == ratio) {
                // size may already hold an earlier match here, so later candidates must be at
                // least as large as it.
                s = Math.max(size.width, size.height);
                if (s <= se && se <= fitW) {
                    size.width = rs.width;
                    size.height = rs.height;
                    match = true;
                }
            }
        }
        // Second pass only applies when the requested width is 640: it takes the first listed size
        // of the same ratio no wider than the request.
        if (!match) {
            for (Camera.Size rs : sizes) {
                int w = rs.width;
                float cr = (float) w / rs.height;
                if (w <= origWidth && cr == ratio && size.width == minW) {
                    size.width = rs.width;
                    size.height = rs.height;
                    match = true;
                    break;
                }
            }
            if (!match) {
                // 仍未找到合适的分辨率,使用默认的640x480
                size.width = 640;
                size.height = 480;
            }
        }

    }

    /**
     * -1 means no recorder, -2 not running, -3 running a live session; otherwise the recorder's
     * own record state.
     */
    public int getStatus() {
        if (recorder == null)
            return -1;
        if (!recorder.isRunning())
            return -2;
        if (recorder.isLive())
            return -3;
        return recorder.getRecordState();
    }

    /**
     * Same -1 and -2 codes as getStatus, -3 when running but not live; otherwise the value of
     * recorder.resumeLive().
     */
    public int getLiveStatus() {
        if (recorder == null)
            return -1;
        if (!recorder.isRunning())
            return -2;
        if (!recorder.isLive())
            return -3;
        return recorder.resumeLive();
    }

    /**
     * Validation runs before any config changes: already running gives -4, a live type with an
     * empty or non-rtmp URL gives -9, and a live type with no network gives -6.
     */
    public void startLive(int recordType, String streamUrl)
            throws RecorderStateException {
        recorder.setRecordType(recordType);
        if (recorder.isRunning())
            throw new RecorderStateException(
                    -4, "录制进行中..");
        if (recordType == 1 && (TextUtils.isEmpty(streamUrl) || !streamUrl.startsWith("rtmp"))) {
            throw new RecorderStateException(-9, "直播地址无效!");
        }
        recorder.setStreamUrl(streamUrl);

        if (!recording && !isPreviewing()) {
            recording = false;
        }
        if (recordType == 1) {
            if (DeviceSupport.getNetworkType(getContext()) == 0) {
                throw new RecorderStateException(
                        -6, "无网络连接!");
            }
        }
        // Copies the view's fitted size and facing into the engine's shared config and caps its
        // fps at 30, so 25 stays 25 and 60 becomes 30.
        VideoConfig viewConfig = this.getVideoConfig();
        VideoConfig sharedConfig = RecorderManager.getRecorderEngine().getVideoConfig();
        sharedConfig.setSize(viewConfig.getWidth(), viewConfig.getHeight(), true);
        sharedConfig.setFrontFacing(viewConfig.isFrontFacing());
        sharedConfig.setFps(Math.min(30, sharedConfig.getFps()));
        recorder.setVideoConfig(sharedConfig);
        // The record type set at the top is replaced here by the engine's record type before
        // recording starts.
        recorder.setRecordType(RecorderManager.getRecorderEngine().getRecordType());
        recorder.setParam(getRecordRotation());
        // The request is kept; if the camera is not ready yet, onCameraReady calls resumeLive to
        // start it once the preview runs.
        pendingLive = true;
        if (cameraReady) {
            prepareLive();
            beginLive();
        }
    }

    protected abstract void prepareLive();

    private boolean pendingLive = false;
    protected boolean recordingUI;
    int liveAttempts = 0;

    /**
     * Errors cannot be thrown from here, so a failed start is broadcast as a recorder state
     * instead.
     */
    public void resumeLive() {
        if (pendingLive) {
            try {
                beginLive();
            } catch (RecorderStateException e) {
                e.printStackTrace();
                RecorderManager.sendRecorderStateBroadcast(getContext(), RecorderManager.RECORDER_SOURCE_TYPE_CAMERA, e);
            }
        }
    }

    /**
     * Returns silently when the camera is not ready; otherwise a start result other than 0 is
     * thrown as that code.
     */
    private void beginLive() throws RecorderStateException {
        if (cameraReady) {
            int recResult = recorder.startRecording();
            // Cleared before checking the result, so a failed start is not retried by a later
            // onCameraReady.
            pendingLive = false;
            if (recResult == 0) {
                // Start audio
                AudioConfig audioConfig = RecorderManager.getRecorderEngine().getAudioConfig();
                // An existing audio thread is reused rather than doubled; with no audio config the
                // session runs without captured audio.
                if (audioConfig != null && audioThread == null) {
                    try {
                        audioThread = new AudioRecordThread();
                        audioThread.setConfig(RecorderManager.getRecorderEngine()
                                .getAudioConfig());
                        audioThread.startCapture();
                    } catch (Exception e) {
                        DebugLog.log("audioRecorder.start() error!"
                                + e.getMessage());
                        // On audio failure the recorder is stopped and the half-built AudioRecord
                        // released before -3 is thrown.
                        recorder.requestStop();
                        if (audioThread.audioRecord != null) {
                            audioThread.audioRecord.release();
                        }
                        audioThread = null;
                        throw new RecorderStateException(
                                -3,
                                "Audio recorder start failed!", e);
                    }
                }
                recording = true;
                startOsdRefresh();
                return;
            } else {
                throw new RecorderStateException(recResult,
                        "Start live failed result:" + recResult);
            }
        }
    }

    /**
     * Each start makes a new task, which then reposts itself every 150 ms while the builder and
     * config remain.
     */
    private void startOsdRefresh() {
        if (osdBuilder != null) {
            osdRefreshTask = new OsdRefreshTask();
            osdBuilder.post(osdView, osdRefreshTask);
        }
    }

    protected boolean isPreviewing() {
        return previewing;
    }

    protected abstract boolean isSurfaceReady();

    protected abstract void releaseSurface();

    public boolean isFrontFacing() {
        if (videoConfig == null) {
            videoConfig = RecorderManager.getRecorderEngine().getVideoConfig();
        }
        return videoConfig.isFrontFacing();
    }

    /**
     * Reopens on the next camera; false when there is only one.
     */
    public boolean switchCamera() {
        int count = getCameraCount();
        if (count < 2) {
            return false;
        }
        // Wraps around: with two cameras, index 1 goes to 0 and 0 goes to 1.
        cameraId = (cameraId + 1) % count;
        releaseCamera();
        openCamera();
        return true;
    }

    /**
     * Only the preview orientation is updated; the record rotation given to the recorder at
     * startLive stays as it was.
     */
    public void refreshOrientation() {
        if (camera != null) {
            camera.setDisplayOrientation(getPreviewRotation());
        }
        RecorderManager.refreshPreviewPadding();
    }

    public boolean isPaused() {
        return recorder.isPaused();
    }

    public int pauseLocal() {
        return recorder.pauseLive();
    }

    public int resumeLocal() {
        return recorder.resumeLive();
    }

    /**
     * The previews write the next frame they handle with capture enabled and
     * isScreenshotDelayed() false through saveScreenshot, so nothing more is needed here.
     */
    public void takeScreenshot() {
    }

    /**
     * Turns the frame by rotation (mirrored for the front camera when asked), scales it to the asked
     * size, writes it as a JPEG (a bare name goes to the storage folder), clears capture and
     * broadcasts the path, or -20 on failure.
     */
    protected void saveScreenshot(Bitmap frame, int rotation) {
        File file = new File(getScreenshotPath());
        // A relative path, such as the generated name from setScreenshotPath, is placed under the
        // storage folder.
        if (!file.isAbsolute()) {
            file = new File(FileNameUtils.getStorageDir(), file.getPath());
        }
        int result = 1;
        String info = file.getAbsolutePath();
        try {
            Matrix matrix = new Matrix();
            // Rotation is applied first, then the horizontal flip, so the mirror is across the
            // already turned image.
            matrix.postRotate(rotation);
            if (screenshotSettings.mirror && isFrontFacing()) {
                matrix.postScale(-1, 1);
            }
            Bitmap upright = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
            // A width or height of 0 keeps that side of the rotated image; a 1280x720 frame turned
            // 90 degrees stays 720x1280.
            Bitmap out = Bitmap.createScaledBitmap(upright,
                    screenshotSettings.width > 0 ? screenshotSettings.width : upright.getWidth(),
                    screenshotSettings.height > 0 ? screenshotSettings.height : upright.getHeight(), true);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                out.compress(Bitmap.CompressFormat.JPEG, screenshotSettings.quality, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            // Result 1 with the absolute path means success; -20 with a message means encoding or
            // writing failed.
            result = -20;
            info = "截图失败";
        }
        // Capture is cleared in both cases so the preview stops handing frames for another
        // screenshot.
        setCaptureEnabled(false);
        getContext().sendBroadcast(BroadcastFactory.createScreenshotIntent(result, info));
    }

    // Beautify and face show exist on the beautify preview only.
    void setBeautifyEnabled(boolean enabled) {
    }

    void reloadBeautify() {
    }

    boolean enableFaceShow() {
        return false;
    }

    /**
     * Ignored while recording so the rotation already given to the recorder matches every frame of
     * one session.
     */
    public void setDisplayRotation(int displayRotation) {
        if (!recorder.isRunning())
            this.displayRotation = displayRotation;
    }

    /**
     * Adding 0 means the preview uses only the camera and display rotation, without
     * displayRotation.
     */
    public int getPreviewRotation() {
        return (0 + computeScreenRotation()) % 360;
    }

    /**
     * Example: displayRotation 90 with a screen rotation of 270 gives (90 + 270) % 360 = 0.
     */
    public int getRecordRotation() {
        return (displayRotation + computeScreenRotation()) % 360;
    }

    /**
     * Audio capture is stopped and joined before the recorder is asked to stop, so no PCM reaches
     * a stopping recorder from this thread.
     */
    public boolean stopLive() {
        if (!recorder.isRunning())
            return false;
        if (audioThread != null) {
            audioThread.stopCapture();
            audioThread = null;
        }

        if (camera != null) {
            camera.addCallbackBuffer(null);
        }
        recording = false;
        return recorder.requestStop();
    }

    /**
     * Returns false only when the zoom handler throws.
     */
    protected boolean resetZoomState() {
        try {
            if (zoomHandler != null) {
                zoomHandler.setZoomState(0);
            }
        } catch (Exception e) {

            return false;
        }
        return true;
    }

    /**
     * Reapplies the full camera state kept in this view: size, a 30 fps range, focus, white
     * balance, metering, zoom, color effect and torch. Returns false when no camera is open or any
     * parameter call fails.
     */
    @SuppressLint("NewApi")
    protected boolean setCameraParameters() {
        if (camera == null) {
            Log.i("CameraCoderBaseView",
                    "The Camera is closed the time!");
            return false;
        }
        try {
            Camera.Parameters p = camera.getParameters();
            p.set("max-num-detected-faces-hw", 2);
            // Same low-beautify sizing as configurePreview, so both paths agree on the size stored
            // in videoConfig.
            if (RecorderManager.isDeviceLowBeautifyEnabled()) {
                Camera.Size size = findPreviewSize(p.getSupportedPreviewSizes());
                if (size != null) {
                    p.setPreviewSize(size.width, size.height);
                    videoConfig.setSize(size.width, size.height);
                } else {
                    p.setPreviewSize(videoConfig.getWidth(), videoConfig.getHeight());
                }
            } else {
                p.setPreviewSize(videoConfig.getWidth(), videoConfig.getHeight());
            }
            // Target is given in thousandths of a frame per second, as the camera's fps ranges
            // are, so 30000 means 30 fps.
            chooseFpsRange(p,30*1000);
            List<String> supportedFocusModes = p.getSupportedFocusModes();
            // Auto focus is preferred over continuous video, which doFocus relies on to decide
            // whether to call autoFocus.
            if (containsValue(Camera.Parameters.FOCUS_MODE_AUTO,
                    supportedFocusModes))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            else if (containsValue(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                    supportedFocusModes))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            // Spot metering is requested only when the vendor list under auto-exposure-values
            // contains that mode.
            if (this.isFrontFacing()) {
                String coords = p.get("auto-exposure-values"); //$NON-NLS-1$
                if (coords != null) {
                    int spot_metering_index = coords.indexOf("spot-metering"); //$NON-NLS-1$
                    if (spot_metering_index >= 0) {
                        p.set("auto-exposure", "spot-metering"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
            // Restores the zoom level kept by the zoom handler, so a reopened camera keeps its
            // zoom.
            if (p.isZoomSupported() && zoomHandler != null) {
                p.setZoom(zoomHandler.getZoomValue());
            }
            List<String> supportedColorEffects = p.getSupportedColorEffects();
            if (containsValue(colorEffect, supportedColorEffects)) {
                p.setColorEffect(colorEffect);
            }
            // Uses the remembered torch state without checking support; a rejection is caught
            // below and makes the method return false.
            p.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH
                    : Camera.Parameters.FLASH_MODE_OFF);
            p.set("max-num-detected-faces-hw", 2);
            camera.setParameters(p);
            p = camera.getParameters();
            return true;
        } catch (Exception ex) {
            DebugLog.log("setCameraParameters->" + ex.getMessage() + "..");
            return false;
        }

    }

    /**
     * Picks a range whose maximum equals the target and whose minimum is not above the lowest
     * minimum matched so far, starting from the first listed minimum. Example with 30000:
     * [15000,15000], [7000,30000], [30000,30000] sets 7000-30000; the last is skipped because
     * 30000 > 7000.
     */
    private int chooseFpsRange(Camera.Parameters parameters, int desiredPreviewFpsX1000) {
        int result=desiredPreviewFpsX1000;
        boolean isMatch=false;
        List<int[]> supportedFpsRanges = parameters.getSupportedPreviewFpsRange();
        int matchingFpsMin = -1;
        for (int[] fpsRange : supportedFpsRanges) {
            if (matchingFpsMin==-1){
                matchingFpsMin=fpsRange[0];
            }
            if (fpsRange[0]<=matchingFpsMin) {
                if (fpsRange[1] == desiredPreviewFpsX1000) {
                    matchingFpsMin=fpsRange[0];
                    parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                    isMatch=true;
                }
            }
        }
        // With no match the camera keeps its current range; a fixed range reports its value,
        // otherwise half its maximum, e.g. 10000-30000 reports 15000.
        if (isMatch){
            return desiredPreviewFpsX1000;
        }else{
            int[] fpsRange = new int[2];
            parameters.getPreviewFpsRange(fpsRange);
            if (fpsRange[0] == fpsRange[1]) {
                result= fpsRange[0];
            } else {
                result= fpsRange[1] / 2;
            }
            Log.i("CameraCoderBaseView", "Couldn't find match for " + desiredPreviewFpsX1000 + ", using " + result);
        }
        return result;
    }

    /**
     * The flag is stored even when no camera is open or the torch is unsupported, and the method
     * returns true in every case.
     */
    public boolean setTorch(boolean on) {
        torchOn = on;
        if (camera != null) {
            try {
                Camera.Parameters p = camera.getParameters();

                if (containsValue(Camera.Parameters.FLASH_MODE_TORCH,
                        p.getSupportedFlashModes())) {
                    p.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH
                            : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(p);
                }
            } catch (Exception ex) {
                Log.e("CameraCoderBaseView",
                        "setFlashMode->" + ex.getMessage() + "..");
                ex.printStackTrace();
            }
        }
        return true;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    /**
     * A null list, which the camera gives for unsupported features, counts as not containing the
     * value.
     */
    private boolean containsValue(String value, List<String> values) {
        if (values == null)
            return false;
        return values.indexOf(value) >= 0;
    }

    public List<String> getColorEffects() {
        if (camera == null) {
            return null;
        }
        return camera.getParameters().getSupportedColorEffects();
    }

    /**
     * The value is kept and reapplied by setCameraParameters on the next camera open, even if this
     * camera does not support it.
     */
    public void setColorEffect(String value) {
        colorEffect = value;
        if (camera != null) {
            try {
                Camera.Parameters p = camera.getParameters();

                List<String> supportedColorEffects = p
                        .getSupportedColorEffects();
                if (containsValue(colorEffect, supportedColorEffects)) {
                    Log.i("CameraCoderBaseView",
                            "setColorEffect:" + colorEffect);

                    p.setColorEffect(colorEffect);
                }
                camera.setParameters(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void autoFocus() {
        focusAt(getWidth() / 2, getHeight() / 2);
    }

    public void focusAt(int x, int y) {
        // Points on or outside the view's edges are replaced by the center, so 0,0 focuses at the
        // middle.
        if (x <= 0 || x >= this.getWidth() || y <= 0 || y >= this.getHeight()) {
            x = this.getWidth() / 2;
            y = this.getHeight() / 2;
        }
        final int finalX = x;
        final int finalY = y;
        // Posting runs the focus on the view's thread after the current event finishes.
        this.post(new Runnable() {

            @Override
            public void run() {
                doFocus(finalX, finalY);

            }
        });
    }

    /**
     * Only a back camera in auto focus mode triggers autoFocus, whose callback clears
     * screenshotSettings.delayed when focusing ends. Every other case clears it at once.
     */
    protected void doFocus(float pointX, float pointY) {
        if (camera != null) {
            if (!videoConfig.isFrontFacing()) {
                try {
                    Camera.Parameters params = camera.getParameters();
                    String focusMode = params.getFocusMode();
                    if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            public void onAutoFocus(boolean success, Camera cam) {
                                screenshotSettings.delayed = false;
                            }
                        });
                        return;
                    }
                } catch (Exception ex) {
                }
            }
            screenshotSettings.delayed = false;
        }
    }

    /**
     * Called when the camera goes away so that a later startLive waits for the next onCameraReady.
     */
    protected void onCameraRelease() {
        cameraReady = false;
        previewing = false;
    }

    private boolean audioMuted = false;

    protected boolean isMuted() {
        return audioMuted;
    }

    /**
     * Unlike muteAudio, this also stores the state returned by isMuted.
     */
    public void setAudioMuted(boolean mute) {
        audioMuted = mute;
        recorder.setAudioMute(mute);
    }

    public void muteAudio(boolean mute) {
        recorder.setAudioMute(mute);
    }

    /**
     * Captures microphone PCM and passes each read to the recorder while it runs; startCapture and
     * stopCapture block until the thread has started or finished.
     */
    protected class AudioRecordThread extends Thread {
        private AudioRecord audioRecord = null;
        private Boolean running = false;
        private int bufferSize = 0;

        private void setRunning(Boolean value) {
            synchronized (running) {
                this.running = value;
            }
        }

        private boolean isRunning() {
            synchronized (running) {
                return running.booleanValue();
            }
        }

        /**
         * 8 bits per sample selects 8-bit PCM and anything else 16-bit; one channel selects mono
         * and anything else stereo. The buffer uses the platform minimum for those settings.
         */
        public void setConfig(AudioConfig config) {
            int audioFormat = config.getBitsPerSample() == 8 ? AudioFormat.ENCODING_PCM_8BIT
                    : AudioFormat.ENCODING_PCM_16BIT;

            int channelConfig = config.getChannels() == 1 ? AudioFormat.CHANNEL_IN_MONO
                    : AudioFormat.CHANNEL_IN_STEREO;

            bufferSize = AudioRecord.getMinBufferSize(config.getSampleRate(),
                    channelConfig, audioFormat);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                    config.getSampleRate(), channelConfig, audioFormat,
                    bufferSize);

        }

        /**
         * Must follow setConfig, because audioRecord is built there; running is set before start
         * so the loop does not exit at once.
         */
        public void startCapture() {
            audioRecord.startRecording();
            setRunning(true);
            // 等待采集线程启动; started under the lock, so its notify cannot come before the wait
            synchronized (audioRecord) {
                this.start();
                try {
                    audioRecord.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Only waits when the thread is running; afterwards the AudioRecord is stopped, released
         * and nulled, so the thread object cannot be reused.
         */
        public void stopCapture() {
            if (isRunning()) {
                // 等待采集线程退出; stopped under the lock, so its notify cannot come before the wait
                synchronized (audioRecord) {
                    setRunning(false);
                    try {
                        audioRecord.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }

        }

        /**
         * The buffer holds bufferSize shorts, the same count passed to each read.
         */
        @Override
        public void run() {
            short[] buffer = new short[bufferSize];
            int result = 0;
            // Audio priority keeps reads from falling behind under load.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Wakes startCapture, which waits on the same AudioRecord monitor.
            synchronized (audioRecord) {
                audioRecord.notifyAll();
            }
            while (isRunning()) {
                try {
                    result = audioRecord.read(buffer, 0, bufferSize);
                    if (result <= 0) {
                        Log.e("AudioRecordThread",
                                "Read PCM data failed! result = "
                                        + Integer.toString(result));
                        DebugLog.log(this.toString()
                                + "..audio."
                                + "Read PCM data failed! result = "
                                + Integer.toString(result));
                        // A non-positive read skips the encoder and tries again.
                        continue;
                    }

                } catch (Exception ex) {

                    DebugLog.log(this.toString()
                            + ".exception.audio."
                            + "Read PCM data failed! result = "
                            + Integer.toString(result));
                }
                // Reads made while the recorder is stopped are dropped rather than queued.
                if (recorder.isRunning()) {
                    recorder.audioEncodeAndTransmit(buffer, result);
                }
            }
            // Wakes stopCapture, which waits on this monitor after clearing the running flag.
            synchronized (audioRecord) {
                audioRecord.notifyAll();
            }
            buffer = null;

        }
    }

    private AudioRecordThread audioThread;

    /**
     * One instance per view, shared by the screenshot setters, saveScreenshot and the focus
     * callback.
     */
    protected static class ScreenshotSettings {
        /**
         * 0 keeps the rotated frame's side length in saveScreenshot; 80 is the JPEG quality unless
         * setScreenshotParams changes it.
         */
        public int width = 0;
        public int height = 0;
        public int quality = 80;
        public boolean mirror = false;
        public String path;
        public boolean enabled;
        public boolean delayed;

        /**
         * Access goes through the instance monitor so a change from one thread is seen by another.
         */
        private boolean started = false;

        public void setStarted(boolean value) {
            synchronized (this) {
                started = value;
            }
        }

        public boolean isStarted() {
            synchronized (this) {
                return started;
            }
        }
    }

    protected FaceMessageHandler faceHandler = null;
    private final int faceDetectMsg = 1021;

    protected Bitmap faceBitmap = null;
    FaceDetectTask faceDetectTask;

    /**
     * Stops audio before releasing the recorder and the recorder before the camera, then removes
     * the OSD callbacks so the refresh task stops reposting.
     */
    public void release() {
        if (audioThread != null) {
            audioThread.stopCapture();
            audioThread = null;
        }
        if (recorder != null) {
            recorder.release();
        }
        releaseCamera();
        removeAllViews();
        videoConfig = null;
        if (osdBuilder != null) {
            osdBuilder.removeCallbacks(osdView, osdRefreshTask);
            osdBuilder.cleanUp();
            osdView = null;
            osdBuilder = null;
        }

    }

    /**
     * Face detection is stopped before the preview, and the preview callback is cleared before the
     * camera is released.
     */
    public void releaseCamera() {
        if (faceHandler != null) {
            faceHandler.removeCallbacks(faceDetectRunnable);
        }
        if (camera != null) {
            releaseFaceDetection();
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
        faceDetectStarted = false;
    }

    /**
     * Message 1 from the recorder stops audio capture when the recorder is no longer running; it
     * is reported as handled either way, and other ids are not.
     */
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            if (!recorder.isRunning()) {
                if (audioThread != null) {
                    audioThread.stopCapture();
                    audioThread = null;
                }
            }
            return true;
        }
        return false;

    }

    private OsdRefreshTask osdRefreshTask;

    private class OsdRefreshTask implements Runnable {
        private Rect rect = new Rect();
        int videoWidth;
        int videoHeight;
        int osdWidth;
        int osdHeight;

        /**
         * The sizes are read from videoConfig when the task is made; with a record rotation of 0
         * or 180 they are swapped, so 1280x720 gives a 720x1280 overlay.
         */
        public OsdRefreshTask() {
            videoWidth = videoConfig.getWidth();
            videoHeight = videoConfig.getHeight();
            osdWidth = videoWidth;
            osdHeight = videoHeight;
            if (getRecordRotation() % 180 == 0) {
                osdWidth = videoHeight;
                osdHeight = videoWidth;
            }
        }

        @Override
        public void run() {
            // Once release nulls the builder or config, the task stops without reposting.
            if (osdBuilder != null && videoConfig != null) {
                rect.set(0, 0, osdWidth, osdHeight);
                Bitmap bitmap = osdBuilder.refreshOSD(osdView, recorder.isRunning(), rect);
                // The update and the next post happen under the recorder's lock, and the overlay
                // is passed only while recording and when a bitmap was produced.
                synchronized (recorder) {

                    if (recorder.isRunning() && bitmap != null) {
                        recorder.updateOSD(bitmap, rect.left, rect.top);
                    }
                    osdBuilder.postDelayed(osdView, this, 150);
                }
            }
        }
    }

    int computeScreenRotation() {
        return computeRotation(getDisplayDegrees(getContext()), cameraId);
    }

    public int getScreenRotation() {
        return computeScreenRotation();
    }

    /**
     * @param context
     * @return the degrees of display rotation
     */
    @SuppressWarnings("deprecation")
    int getDisplayDegrees(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Activity.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;

        // Any value outside the four Surface constants leaves 0 degrees.
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }
        return degrees;
    }

    /**
     * Front cameras add the display rotation to the sensor orientation and then invert the result
     * for the mirror, so 270 at display 0 gives 90. Back cameras subtract, so 90 at display 90
     * gives 0.
     */
    private static int computeRotation(int displayDegrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = displayDegrees;
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    protected ScreenshotSettings screenshotSettings = new ScreenshotSettings();

    public String getScreenshotPath() {
        synchronized (this) {
            return screenshotSettings.path;
        }
    }

    /**
     * An empty value makes a new generated jpg name, which saveScreenshot places under the storage
     * folder.
     */
    public void setScreenshotPath(String value) {
        if (TextUtils.isEmpty(value)) {
            screenshotSettings.path = FileNameUtils.createName("jpg");
        } else {
            screenshotSettings.path = value;
        }
    }

    /**
     * width and height of 0 keep the rotated frame's size; mirror takes effect only on a front
     * camera.
     */
    public void setScreenshotParams(int width, int height, int q, boolean mirror) {

        screenshotSettings.width = width;
        screenshotSettings.height = height;
        screenshotSettings.quality = q;
        screenshotSettings.mirror = mirror;
    }

    public boolean isScreenshotDelayed() {
        return screenshotSettings.delayed;
    }

    public void setScreenshotDelayed(boolean value) {
        screenshotSettings.delayed = value;
    }

    public boolean isCaptureEnabled() {
        return screenshotSettings.enabled;
    }

    public void setCaptureEnabled(boolean value) {
        screenshotSettings.enabled = value;
    }

    public boolean isStarted() {
        return screenshotSettings.isStarted();
    }
}
