/*
 * Controls a native streaming and local-recording session through one worker HandlerThread whose
 * messages all land in handleMessage. Configuration calls pass command ids and int arrays to the
 * native initialize entry point. startRecording only queues a start. The worker opens the stream,
 * sets running, broadcasts the outcome and starts a status tick that reports uploaded time and fps
 * every 800 ms. Camera previews and texture frames queue encode messages that keep only the latest
 * pending one, and an encode failure stops the stream silently and broadcasts a result. The flags
 * running, preparing and stopping are written under the object lock, and native error codes are
 * turned into app codes through errorTable.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.rd.recorder.CameraUtils.DebugLog;
import com.rd.recorder.CameraUtils.DeviceSupport;
import com.rd.recorder.CameraUtils.RecorderConfig;
import com.rd.recorder.MediaConfig.AudioConfig;
import com.rd.recorder.MediaConfig.VideoConfig;

import java.security.InvalidParameterException;

/**
 * 录制控制接口
 */
@SuppressLint("NewApi")
class Recorder implements Handler.Callback {

    private int m_nNativeHandle;
    private Context context;
    private int recorderId = 0;
    /**
     * 1 means live streaming and 2 means local recording; startRecording throws for any other
     * value.
     */
    private int recordType = 0;

    public int getSessionId() {
        return sessionId;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    int getRecordType() {
        return recordType;
    }

    boolean isLive() {
        return recordType == 1;
    }

    /**
     * 2 while paused, otherwise 1.
     */
    int getRecordState() {
        return isPaused() ? 2 : 1;
    }

    private int sessionId;

    private String streamUrl = null;
    private boolean preparing;
    private boolean running;
    private boolean stopping;
    private HandlerThread handlerThread;
    /**
     * workHandler posts to handlerThread's looper, and notifyHandler receives the status messages
     * sent by notifyStatus.
     */
    private Handler workHandler, callbackHandler, notifyHandler;

    // -1 selects texture input through a shared EGL context
    private int colorFormat = ImageFormat.NV21;

    int getColorFormat() {
        return colorFormat;
    }

    void setColorFormat(int cf) {
        // Only NV21 or -1 are accepted, and -1 only from API 18 up; any other value throws, leaving
        // the previous format in place.
        boolean bExternal = cf == -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        if (cf != ImageFormat.NV21 && !bExternal)
            throw new InvalidParameterException("颜色空间不支持");
        colorFormat = cf;
    }

    /**
     * Read on the worker by startStreamInternal when the color format is -1; its native handle
     * goes to startStreamTransmission.
     */
    private EGLContext eglContext;

    void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    /**
     * Used only by the texture-frame path in handleEncodeMessage.
     */
    private int encodeMode;

    void setEncodeMode(int em) {
        synchronized (this) {
            encodeMode = em;
        }
    }

    private void setRunning(boolean nValue) {
        synchronized (this) {
            running = nValue;
        }
    }

    boolean isRunning() {
        synchronized (this) {
            return running;
        }
    }

    /**
     * The debug flag is sent as command 7 before the worker starts. The Handler uses this object
     * as its callback, so every queued message runs handleMessage on the worker thread.
     */
    Recorder(Context context, int nId, Handler nHandler) {
        this.context = context;
        recorderId = nId;
        notifyHandler = nHandler;
        initialize(7, new int[]{RecorderManager.isDebugable() ? 1 : 0});
        handlerThread = new HandlerThread("LiveCarRecorderThread" + nId);
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper(), this);
    }

    @SuppressLint("NewApi")
    void release() {
        // Command 8 goes to native first. Then pending encode messages are dropped and the thread
        // quits. Messages still delivered afterwards see a null workHandler and are ignored by
        // handleMessage, and feedCameraPreview and queueFrame become no-ops.
        initialize(8, null);
        if (workHandler != null) {
            workHandler.removeMessages(MSG_THREAD_ENCODE_FRAME);
            workHandler.removeMessages(MSG_ENCODE_EXTERNAL_FRAME);
            workHandler = null;
        }
        if (handlerThread != null) {
            if (DeviceSupport.canQuitSafely()) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
        notifyHandler = null;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////

    private native int initialize(int nCmdId, int[] nParams);

    private int timeoutMs = 10000;
    private final int defaultTimeoutMs = 10000;

    /**
     * The reconnect timeout is pushed to native right before each start, so a value changed in
     * RecorderManager applies from the next start.
     */
    private void applyReconnectTimeout() {
        initialize(CMD_SET_RECONNECT_TIME, new int[]{RecorderManager.getReconnectTimeoutMs()});
    }

    void setOption(boolean receive) {
        initialize(CMD_SET_OPTION, new int[]{receive ? 1 : 0});
    }

    /**
     * Command ids for the native initialize entry point; the constructor and release also use the
     * literals 7 and 8.
     */
    private static final int CMD_SET_AUDIO_PARAM = 2;
    private static final int CMD_SET_VIDEO_PARAM = 3;
    private static final int CMD_SET_MISC_PARAM = 5;
    private static final int CMD_SET_OPTION = 6;
    private static final int CMD_SET_RECONNECT_TIME = 9;

    void setVideoConfig(VideoConfig videoConfig) {
        if (videoConfig != null) {
            int nRet = initialize(CMD_SET_VIDEO_PARAM, videoConfig.toParams());
            // A non-zero native result is only logged and nothing is thrown.
            if (nRet != 0)
                Log.e("Recorder", "配置了无效视频参数！");
        }
    }

    void setAudioConfig(AudioConfig audioConfig) {
        if (audioConfig != null) {
            int nRet = initialize(CMD_SET_AUDIO_PARAM, audioConfig.toParams());
            if (nRet != 0)
                Log.e("Recorder", "配置了无效音频参数！");
        }
    }

    void setParam(int param) {
        initialize(CMD_SET_MISC_PARAM, new int[]{param});
    }

    private native int startStreamTransmission(String streamUrl, int cf, long eglContext, long glContext, int frameDrop);

    void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    @SuppressLint("DefaultLocale")
    synchronized int startRecording() throws RecorderStateException {
        if (isRunning()) {
            throw new RecorderStateException(-4, "录制进行中...");
        }

        synchronized (this) {
            if (recordType == 2) { //录制视频
                if (preparing) {
                    throw new RecorderStateException(-4, "本地录制正在准备...");
                }
                String streamParams = String.format("%d|%s|%s|0", recorderId, RecorderManager.getStreamInfo().getStreamKey(), streamUrl);
                // preparing is set before queuing so that a second call throws until the worker
                // clears it after the start attempt.
                preparing = true;
                workHandler.obtainMessage(MSG_THREAD_START_STREAM, streamParams).sendToTarget();

            } else if (recordType == 1) { //直播
                if (preparing) {
                    throw new RecorderStateException(-4, "直播正在准备...");
                }
                String streamParams = String.format("%d|%s|%s|%s", recorderId, RecorderManager.getStreamInfo().getStreamKey(), streamUrl, RecorderManager.getStreamInfo().getLiveExtra() + "");
                preparing = true;
                workHandler.obtainMessage(MSG_THREAD_START_STREAM, streamParams).sendToTarget();
            } else {
                throw new RecorderStateException(-1, "Start record  failed,wrong recording type!");
            }
            return 0;
        }
    }

    /**
     * Runs on the worker and always ends with a start broadcast, whether or not the native start
     * succeeds.
     */
    private void startStreamInternal(String streamParams) {
        String result = "";
        int eno = 0;

        try {
            long nEGLRCtx = 0L;

            // Texture input needs the shared EGL context. The loop waits until setEglContext
            // supplies it or the color format changes. The handle is read with getNativeHandle
            // from API 21 and with getHandle below that.
            if (getColorFormat() == -1
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // wait until the EGL context has been set
                while (getColorFormat() == -1 && eglContext == null) {
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    nEGLRCtx = eglContext.getNativeHandle();
                } else {
                    nEGLRCtx = eglContext.getHandle();
                }
            }
            long nEncodeCompletePtr = 0L;

            applyReconnectTimeout();

            eno = startStreamTransmission(streamParams, getColorFormat(), nEGLRCtx, nEncodeCompletePtr,
                    RecorderConfig.getFrameDrop());

        } catch (Exception e) {
            // An exception gives eno -1. getNativeErrorInfo(-1) returns null because -1 is not
            // below -65535, so live streaming reports -8 while local recording keeps -1.
            result = e.getMessage();
            eno = -1;
        }

        if (eno != 0) {
            // A packed native code such as -(50*65536+2) maps to table entry 2, which gives -8 and
            // its message. Unpacked live failures fall back to -8, and unpacked local failures
            // keep the raw native code.
            ErrorInfo nativeErrorInfo = getNativeErrorInfo(eno);
            if (nativeErrorInfo != null) {
                result = nativeErrorInfo.message;
                eno = nativeErrorInfo.appResult;
            } else if (recordType == 1) {
                eno = -8;
            }
            synchronized (this) {
                if (preparing) {
                    preparing = false;
                }
            }
        } else {
            // Success is reported as 1, and the first status tick is queued only after running is
            // true.
            eno = 1;
            setRunning(true);
            workHandler.sendEmptyMessage(MSG_STATUS_TICK);
        }
        synchronized (this) {
            if (preparing) {
                preparing = false;
            }
        }

        Log.d("Recorder","onStartRecord called");
        // The broadcast carries the recorder id, the record type, the code (1 for success,
        // negative for failure) and the message.
        context.sendBroadcast(BroadcastFactory.createStartIntent(recorderId, recordType, eno, result));
    }

    /**
     * 请求停止
     *
     * @return 成功发起，返回true, 否则返回false
     */
    boolean requestStop() {
        // stopping allows only one stop in flight until stopInternal clears it. Pending status
        // ticks and earlier stop messages are dropped; arg1 0 asks for a stop broadcast.
        synchronized (this) {
            if (stopping) return false;
            stopping = true;
            if (workHandler != null) {
                workHandler.removeMessages(MSG_STATUS_TICK);
                workHandler.removeMessages(MSG_THREAD_STOP_STREAM);
                workHandler.obtainMessage(MSG_THREAD_STOP_STREAM, 0, 0).sendToTarget();
            }
            return true;
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    protected void stopInternal(boolean silent) {
        synchronized (this) {
            if (!running) { //如果直播流未打开，退出
                stopping = false;
                return;
            }
        }

        String result = "";
        int eno = 0;

        //先移除MSG
        workHandler.removeMessages(MSG_THREAD_ENCODE_FRAME);
        workHandler.removeMessages(MSG_ENCODE_EXTERNAL_FRAME);

        eno = stopStreamTransmission();

        setRunning(false);

        if (!silent) {
            // Success becomes 1, a table match becomes its app code, and any other failure becomes
            // -1.
            if (eno != 0) {
                ErrorInfo nativeErrorInfo = getNativeErrorInfo(eno);
                if (nativeErrorInfo != null) {
                    result = nativeErrorInfo.message;
                    eno = nativeErrorInfo.appResult;
                } else
                    eno = -1;
            } else
                eno = 1;
            context.sendBroadcast(BroadcastFactory.createStopIntent(recorderId, recordType, eno, result));
        }

        // stopping is cleared last, so requestStop accepts a new stop only after this one has
        // fully finished.
        synchronized (this) {
            stopping = false;
        }
    }



    /////////////////////////////////////////////////////////////////////////////////////////////////
    public native int pauseStreamTransmission();

    public native int continueStreamTransmission();
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private native int stopStreamTransmission();

    private native void setCameraPreviewData(byte[] data);

    private native void setCustomData(Bitmap bmpOverlay, byte[] data);

    // hand the preview frame to native code and schedule its encoding
    void feedCameraPreview(byte[] previewBuffer) {
        synchronized (this) {
            if (running && workHandler != null) {
                setCameraPreviewData(previewBuffer);
                // Removing the message before sending it keeps at most one camera encode pending,
                // however many previews arrive.
                workHandler.removeMessages(MSG_THREAD_ENCODE_FRAME);
                workHandler.sendEmptyMessage(MSG_THREAD_ENCODE_FRAME);
            }
        }
    }


    /**
     * Bundles the matrix and int array from queueFrame so the worker receives them in one Message
     * object.
     */
    private static class FrameData {
        float[] matrix;
        int[] ints;

        public FrameData(float[] matrix, int[] ints) {
            this.matrix = matrix;
            this.ints = ints;
        }
    }


    private boolean paused = false;

    public boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    /**
     * Works only while running. It drops the pending camera encode before the native pause and
     * returns the native result, or -1 when not running.
     */
    int pauseLive() {
        if (isRunning()) {

            workHandler.removeMessages(MSG_THREAD_ENCODE_FRAME);
            paused = true;
            int nPauseRet = pauseStreamTransmission();
            Log.e("onLivePause", nPauseRet+"...");
            return nPauseRet;
        }
        return -1;
    }

    /**
     * Works only while paused and returns the native result, or -1 otherwise.
     */
    int resumeLive() {
        if (isPaused()) {
            paused = false;
            return continueStreamTransmission();
        }
        return -1;
    }

    /**
     * Ignored once running is false, so frames queued before a stop do nothing.
     */
    private void handleEncodeMessage(Message msg) {
        int ret = 0;
        if (isRunning()) {
            if (msg.what == MSG_ENCODE_EXTERNAL_FRAME) {
                // The timestamp is rebuilt from arg1 as the high half and arg2 as the low half.
                // The mask stops sign extension: for 0x180000000, arg2 is 0x80000000, which is
                // negative as an int, and without the mask the OR would set every high bit.
                long nTimestamp = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xFFFFFFFFL);
                FrameData frameData = (FrameData) msg.obj;
                ret = videoTextureEncodeAndTransmit(RecorderManager.isFaceFront(),
                        encodeMode, nTimestamp, frameData.matrix, frameData.ints);
            } else {
                // This runs under the same lock as feedCameraPreview's setCameraPreviewData, so
                // the two never overlap.
                synchronized (this) {
                    ret = videoEncodeAndTransmit();
                }
            }
            handleEncodeResult(ret);
        }
    }

    private int errorCount = 0;

    /**
     * ret above 0 means success and only reports status; the status tick calls this with 1. ret of
     * 0 or below is a failure.
     */
    private void handleEncodeResult(int ret) {
        String errorInfo = "";
        if (ret <= 0) {
            ErrorInfo info = getNativeErrorInfo(ret);
            if (info != null) {
                errorInfo = info.message;
                ret = info.appResult;
            } else {
                // An unmatched failure becomes -10 for live or -1 for local. Other record types
                // keep the raw value, and a value still 0 is forced to -1 below, so a failure is
                // never reported as 0.
                if (recordType == 1) {
                    ret = -10;
                    errorInfo = "推送直播数据失败！";
                } else if (recordType == 2) {
                    ret = -1;
                    errorInfo = "本地录制失败！";
                }
            }
            if (ret == 0) {
                DebugLog.log("recorder.handleVideoEncodeOrNotify->" + ret + "--" + errorInfo);
                Log.e("recorder.handleVideoEncodeOrNotify->", ret + "--" + errorInfo);
                ret = -1;
            }
            // The stop is silent, so the only reports are the notifyHandler message and this
            // result broadcast, which uses id 0.
            stopInternal(true);
            notifyStatus(ret);
            Intent intent = BroadcastFactory.createResultIntent(0, recordType);
            intent.putExtra("result", ret);
            intent.putExtra("result_info", errorInfo);
            context.sendBroadcast(intent);

        } else {
            if (recordType == 1 || recordType == 2) {
                RecorderManager.notifyRecordStatus(getRecordUploadedTime(), getRecordFps());
            }
        }
    }

    private native int videoEncodeAndTransmit();


    /**
     * Message arguments are ints, so the 64-bit timestamp is split into its high and low halves.
     * Removing the earlier message first means only the latest texture frame waits.
     */
    void queueFrame(final long timestamp, final float[] matrix, final int[] ints) {
        synchronized (this) {
            if (running && workHandler != null) {
                workHandler.removeMessages(MSG_ENCODE_EXTERNAL_FRAME);
                FrameData frameData = new FrameData(matrix, ints);
                workHandler.obtainMessage(MSG_ENCODE_EXTERNAL_FRAME, (int) (timestamp >> 32), (int) timestamp, frameData).sendToTarget();
            }
        }
    }

    private native int videoTextureEncodeAndTransmit(boolean isFront, int encodeMode, long timestamp, float[] matrix, int[] texts);

    public native int audioEncodeAndTransmit(short[] sampleData, int length);

    public native int updateOSD(Bitmap bitmap, int x, int y);

    private native int setCountdownTime(long leftTime);

    public native int setAudioMute(boolean mute);

    private native int getRecordUploadedTime();
    private native int getRecordFps();

    /**
     * Runs on the worker thread. Any exception is logged with the message id, and false is
     * returned.
     */
    public boolean handleMessage(Message msg) {
        try {
            if (callbackHandler != null) {
                switch (msg.what) {
                    case 0:

                        break;
                    case 1:
                        break;
                }
            }

            if (workHandler != null) {
                switch (msg.what) {
                    case MSG_THREAD_ENCODE_FRAME:
                    case MSG_ENCODE_EXTERNAL_FRAME: {
                        handleEncodeMessage(msg);
                        break;
                    }
                    case MSG_THREAD_STOP_STREAM:
                        // arg1 1 means a silent stop; requestStop sends 0, so its stops broadcast.
                        stopInternal(msg.arg1 == 1);
                        break;
                    case MSG_THREAD_START_STREAM:
                        startStreamInternal(String.valueOf(msg.obj));
                        break;
                    // Removing ticks before re-arming keeps a single tick chain, which continues
                    // every 800 ms only while running. requestStop also removes pending ticks.
                    case MSG_STATUS_TICK:
                        handleEncodeResult(1);
                        workHandler.removeMessages(MSG_STATUS_TICK);
                        if (isRunning()) {
                            msg = workHandler.obtainMessage(MSG_STATUS_TICK);
                            workHandler.sendMessageDelayed(msg, 800);
                        }
                        break;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("Recorder", "Check handler" + msg.what + "," + e.getMessage());
        }
        return false;
    }

    private void notifyStatus(int appResult) {
        // Sends what 1 with arg1 set to the record type and arg2 set to the app code. It is
        // dropped after release clears notifyHandler.
        if (notifyHandler != null)
            notifyHandler.obtainMessage(1, recordType, appResult).sendToTarget();
    }

    private static final int MSG_THREAD_ENCODE_FRAME = 0x4;
    private static final int MSG_ENCODE_EXTERNAL_FRAME = 0x7;
    private static final int MSG_THREAD_STOP_STREAM = 0x6;    //结束当前直播
    private static final int MSG_THREAD_START_STREAM = 0x5;    //开始直播
    private static final int MSG_STATUS_TICK = 0x9;

    ////////////////////////////////////////////////////////////////////////////

    //检查对应的返回表
    private static final ErrorInfo[] errorTable = new ErrorInfo[]{
            new ErrorInfo(2, -8, "连接服务器失败！"),
            new ErrorInfo(3, -10, "推送直播数据失败！"),
            new ErrorInfo(4, -11, "打开视频编码器失败！"),
            new ErrorInfo(5, -12, "打开音频编码器失败！"),
            new ErrorInfo(6, -13, "打开视频解码器失败！"),
            new ErrorInfo(7, -14, "打开音频编码器失败！"),
            new ErrorInfo(8, -15, "视频编码失败！"),
            new ErrorInfo(9, -16, "音频编码失败！"),
            new ErrorInfo(10, -17, "视频解码失败！"),
            new ErrorInfo(11, -18, "音频编码失败！"),
            new ErrorInfo(14, -19, "无效参数！"),
    };

    /**
     * Codes below -65535 carry a line number above bit 16 and an error number in the low 16 bits,
     * e.g. -(120*65536+3) gives line 120, number 3, appResult -10. Smaller codes keep number 0,
     * which matches no entry and yields null, so the caller's fallback applies. Returns a table
     * entry, a fresh entry for an unlisted number, or null.
     */
    public static ErrorInfo getNativeErrorInfo(int nError) {
        int nErrorLine = 0, nErrorNo = 0;
        if (nError < -65535) {
            // The negation makes the value positive, so the shift and the mask read the line
            // number and the error number directly.
            nError = -nError;
            //行号
            nErrorLine = nError >> 16;
            // error code

            nErrorNo = (nError & 0xFFFF);
        } else
            Log.e("getNativeErrorInfo", nError + "--" + nErrorNo);
        // The first entry whose error number matches is returned, shared rather than copied.
        for (int i = 0; i < errorTable.length; i++) {
            if (errorTable[i].errorNo == nErrorNo) {
                Log.e("Recorder", String.format("errorLine:%d,errorNo:%d,appResult:%d", nErrorLine, errorTable[i].errorNo, errorTable[i].appResult));
                return errorTable[i];
            }
        }
        // An unlisted non-zero number passes its negation as both codes with an empty message, so
        // number 20 gives -20 for each.
        return nErrorNo == 0 ? null : new ErrorInfo(-nErrorNo, -nErrorNo, "", nErrorLine);
    }
}
