/*
 * Runs a single camera preview and one live session, either an RTMP/RTSP push, a local recording,
 * or a uid live whose push address comes from the server, through static state that every method
 * shares. initilize stores the context and sets up auth, native libraries and storage; onPrepare
 * puts the preview into a container and registers broadcastListener; startLive picks local, direct
 * push or uid mode. Recorder events come back as broadcasts to broadcastListener, which forwards
 * them to the IRecorderListener and starts reconnects through ReconnectTimer. The flags liveId,
 * rtmpUrl, firstConnect, firstReconnect, liveStarted and localRecording tie these steps together,
 * and a Handler runs the periodic status report and the delayed clearing of ids.
 */
package com.rd.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.rd.auth.AsyncHttpResponseHandler;
import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.recorder.MediaConfig.RecorderEngine;
import com.rd.recorder.MediaConfig.VideoConfig;
import com.rd.recorder.CameraUtils.BackgroundExecutor;
import com.rd.recorder.CameraUtils.DebugLog;
import com.rd.recorder.CameraUtils.DeviceSupport;
import com.rd.recorder.CameraUtils.FileNameUtils;
import com.rd.recorder.CameraUtils.RecorderConfig;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class holds at most one preview view, one listener and one live
 * state at a time.
 */
public final class RecorderManager {
	public static final int RECORDER_SOURCE_TYPE_CAMERA = 0;
	public static final int BASE_FILTER_ID_NORMAL = 0;
	public static final int BASE_FILTER_ID_GRAY = 1;
	public static final int BASE_FILTER_ID_SEPIA = 2;
	public static final int BASE_FILTER_ID_COLD = 3;
	public static final int BASE_FILTER_ID_WARM = 4;

	/**
	 * Shared encoder settings: applyEncoderConfig builds a fresh engine and merges it in through
	 * update, and dispatchRecordCommand stores the record type here before each start.
	 */
	private static RecorderEngine recorderEngine = new RecorderEngine();
	private static RelativeLayout previewLayout;
	/**
	 * Stays null until onPrepare creates it, or if runtime permissions are missing; most public
	 * methods return false, null or -1 while it is null.
	 */
	private static AbstractCameraView cameraView;

	private static IRecorderListener listener;

	private static String TAG = "RecorderManager";

	private static boolean debugable = false;

	public static void setDebugable(boolean enable) {
		debugable = enable;
	}

	public static boolean isDebugable() {
		return debugable;
	}

	@SuppressLint("NewApi")
	private static AbstractCameraView getOrCreateCameraView(Context context) {
		if (cameraView == null) {
			if (DeviceSupport.isBeautifySupported()) {
				if (DeviceSupport.needsRuntimePermission()) {
					boolean noPermission = false;
					StringBuffer permissionString = new StringBuffer();
					permissionString.append("请打开 ");
					// Each missing permission adds its name, with "、" between names, so the
					// missing set is reported in one message through onPermissionFailed with code
					// -101.
					if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						permissionString.append("存储");
						noPermission = true;
					}
					if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						if (noPermission) {
							permissionString.append("、");
						}
						permissionString.append("相机");
						noPermission = true;
					}
					if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
						if (noPermission) {
							permissionString.append("、");
						}
						permissionString.append("麦克风");
						noPermission = true;
					}
					permissionString.append(" 权限");
					// On any missing permission the view stays null, and onPrepare then adds
					// nothing to the container.
					if (noPermission) {
						if (listener != null) {
							listener.onPermissionFailed(-101,permissionString.toString());
						}
					} else {
						// 美颜
						cameraView = new BeautifyCameraPreview(context);
					}
				} else {
					// 美颜
					cameraView = new BeautifyCameraPreview(context);
				}
			} else {
				// 普通
				cameraView = new PlainCameraPreview(context);
			}
		} else {
			// A reused view is detached by clearing every child of its old parent, not just the
			// preview, before it is added to a new container.
			ViewParent parent = cameraView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeAllViews();
			}
		}

		return cameraView;
	}

	/**
	 * 准备录像，以预览录像界面。
	 * 
	 * @param container
	 *            相机预览控件的容器，一般是<code>RelativeLayout</code>;
	 */
	public static void onPrepare(RelativeLayout container,
			IRecorderListener listener) {
		// The container is emptied first, so the preview fills it alone with MATCH_PARENT on both
		// axes.
		RecorderManager.listener = listener;
		previewLayout = container;
		previewLayout.removeAllViews();

		getOrCreateCameraView(container.getContext());
		if (cameraView != null) {
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			previewLayout.addView(cameraView, lp);
		}

		// The receiver is registered only when a listener is given, and recycleCameraView and
		// onExit unregister it under the same condition. The broadcastListener callbacks call
		// listener without a null check.
		if (RecorderManager.listener != null) {
			registerAppReceiver(previewLayout.getContext(), broadcastListener,
					new IntentFilter(BroadcastFactory.ACTION));
		}
	}

	private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 the receiver is registered as not exported, so broadcasts from other
		// apps do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Releases the view so the next onPrepare builds a new one. Unregistering fails harmlessly
	 * when the receiver was never registered, and that exception is swallowed.
	 */
	public static void recycleCameraView() {
		if (cameraView != null) {
			cameraView.release();
			cameraView = null;
		}
		if (previewLayout != null) {
			previewLayout.removeAllViews();
			// Registered on this layout's context by onPrepare, which registers it again.
			if (listener != null) {
				try {
					previewLayout.getContext().unregisterReceiver(broadcastListener);
				} catch (Exception e) {
				}
			}
			previewLayout = null;
		}
	}
	
	public static void onOrientationChanged() {
		if(cameraView!=null){
			// The orientation is kept fixed only while recording with a push URL set. Local
			// recording, where rtmpUrl is empty, and an idle preview still follow the device.
			if(!cameraView.isRecording()||TextUtils.isEmpty(rtmpUrl)){
				cameraView.refreshOrientation();
			}
		}
	}
	/**
	 * Receives every recorder broadcast and turns it into IRecorderListener calls, deciding on
	 * failures whether to reconnect or end the live.
	 */
	private static BroadcastFactory broadcastListener = new BroadcastFactory() {

		@Override
		public void onRecordEnd(Context context, int result, String info) {
			listener.onRecordEnd(result, info);
		}

		@Override
		public void onLiveRecordEnd(Context context, int result, String info) {
			listener.onRecordEnd(result, info);
		}

		// lastReportedFrame drops stale or repeated status reports; startTime is the wall clock at
		// the last live begin and is used to estimate the push delay.
		private long lastReportedFrame = 0;
		private long startTime = 0;
		@Override
		public void onLiveRecordBegin(Context context, int result, String info) {
			startTime = System.currentTimeMillis();
			lastReportedFrame=0;
			// When a uid live asked for a thumbnail, it is taken on each begin, including after a
			// reconnect. onScreenShot then uploads it instead of passing it to the listener.
			if (screenshotUploadPending) {
				String iconPath = FileNameUtils.createFilePath("jpg");
				VideoConfig config = recorderEngine.getVideoConfig();
				// The configured height is passed as the output width and the width as the output
				// height, at JPEG quality 60.
				RecorderManager.screenshot(true, iconPath, config.getVideoHeight(), config.getVideoWidth(), 60);
			}
			// startLive and parseRtmpResponse set firstConnect before a first connect, and
			// reconnectLive clears it, so a successful begin after a reconnect is reported as
			// onReconnection code 3 instead of onRecordBegin.
			if (result >= 1) {
				if (firstConnect) {
					listener.onRecordBegin(result, info);
				} else {
					RecorderManager.listener
							.onReconnection(3, "重连成功!");
				}
			} else {
				// A network type of 0 means no connection. The failure is then reported through
				// onRecordBegin with a network message, and no reconnect is tried.
				int netType = DeviceSupport.getNetworkType(context);
				if (netType == 0) {
					info = "网络断开,直播已中断!";
				}
				if (result == -10) {
					if (netType == 0) {
						info = "网络断开,无法直播!";
					}
				} else if (result == -8) {
					if (netType == 0) {
						 info="网络已断开,无法直播!";
					}
				}
				if (netType == 0) {
					DebugLog.log(this.toString()+"onLiveRecordBegin"
							+ result + ",.,," + info+"-UNCONNECTED");
					listener.onRecordBegin(result, info);
				} else {
					// With a network present, only a -8 after an earlier connection starts a
					// reconnect. When an anchor check is registered, that check runs off the main
					// thread first. Any other failure ends the live on the server.
					if (!firstConnect&&result==-8) {
						if (anchorConfig == null) {
							// 开启重连
							ReconnectTimer.start();
						} else {
							BackgroundExecutor.execute(new Runnable() {

								@Override
								public void run() {
									if (anchorConfig.checkAnchor()) {
										// 开启重连
										ReconnectTimer.start();
									}
								}
							});
						}
					}else{
						setLiveStopped(true);
					}
				}
			}
			// Cleared after the first result of any kind, so every later begin counts as a
			// reconnect until startLive or parseRtmpResponse sets the flag again.
			if (firstConnect) {
				firstConnect = false;
			}
		}

		@Override
		public void onGetRecordStatus(Context context, int result, int info) {
			// Reports only a result larger than the last one. For a live push, the delay is wall
			// time since begin minus result, floored at 0. Example: begin at T, a report at T+5200
			// with result 5000 gives a delay of 200. Local recording always reports 0.
			if (result > lastReportedFrame) {
				lastReportedFrame = result;
				int delay = 0;
				if (!localRecording) {
					delay = (int) (System.currentTimeMillis() - startTime - result);
					if (delay <= 0) {
						delay = 0;
					}
				}
				listener.onGetRecordStatus(result,info,delay);
			}
		}

		@Override
		public void onScreenShot(Context context, int result, String info) {
			// The pending flag is cleared before the upload, so only the first screenshot after a
			// begin is uploaded. Later ones reach the listener.
			if (screenshotUploadPending) {
				screenshotUploadPending = false;
				onUploadPic(info);			
			} else {
				listener.onScreenShot(result, info);
			}
		}

		@Override
		public void onRecordInfo(Context context, int result, String info) {
		}

		@Override
		public void onRecordPrepared(Context context) {
		}

		@Override
		public void onRecordFailed(Context context, int result, String info) {
			lastReportedFrame=0;
			listener.onRecordFailed(result, info);
		}

		@Override
		public void onRecordBegin(Context context, int result, String info) {
			lastReportedFrame=0;
			listener.onRecordBegin(result, info);
		}

		@Override
		public void onLiveRecordFailed(Context context, int result, String info) {
			DebugLog.log(this.toString()+"onLiveRecordFailed->"
					+ result + ",.,," + info);
			startTime = 0;
			lastReportedFrame = 0;
			int netType = DeviceSupport.getNetworkType(context);
			// A -10 loss with no network gets the message for an interrupted live.
			if (result == -10 && netType == 0) {
				info = "网络断开,直播已中断!";
			}
			// Only -10 with a network present starts a reconnect run. firstReconnect is set so the
			// first attempt sends the prepare-to-reconnect broadcast and server notice. Every
			// other code ends the live and reports the failure.
			if (netType != 0) {
				if (result == -10) {
					firstReconnect=true;
					//开始重连
					ReconnectTimer.reset();
					if (anchorConfig == null) {
						// A start result of -1 means reconnecting is not available, so the live is
						// ended and the failure reported right away.
						if (ReconnectTimer.start() == -1) {
							// 不支持重连
							setLiveStopped(true);
							listener.onRecordFailed(result, info);
						} 
					} else {
						BackgroundExecutor.execute(new RecordFailedTask(result,info));
					}
				}else{
					setLiveStopped(true);
					listener.onRecordFailed(result, info);
				}
			} else {//未连接
				setLiveStopped(true);
				listener.onRecordFailed(result, info);
			}
		}

		// Carries the failure code and message to a background thread, where the anchor check,
		// which may block, decides whether a reconnect is attempted. When the check fails nothing
		// further is reported.
		class RecordFailedTask implements Runnable {
			private int result;
			private String info;

			public RecordFailedTask(int result, String info) {
				this.result=result;
				this.info=info;
			}

			@Override
			public void run() {
				if (anchorConfig.checkAnchor()) {
					if (ReconnectTimer.start() == -1) {// 不支持重连
						setLiveStopped(true);
						listener.onRecordFailed(result, info);
					}
				}
			}
		}

		@Override
		public void onCamera(int code, String error) {
			listener.onCamera(code, error);
        }

        @Override
        public void onError(int code, String error) {
            DebugLog.log(this.toString() + "onError->" + code + ",.,," + error);
            setLiveStopped(true);
            listener.onRecordFailed(code, error);
        }

        @Override
        public void onReconnection(int code, String error) {
            DebugLog.log("manager--" + this.toString() + "-onReconnection---" + code + "xxxxxxx" + error);
            // A reconnect timeout ends the live on the server before the listener is told.
            if (code == BroadcastFactory.RECONNECT_TIMEOUT) {
                setLiveStopped(true);
            }
            listener.onReconnection(code, error);
        }

		@Override
		public void onReset() {
		}
	};

	/**
	 * Sets the container padding so the video keeps its aspect ratio and fills the visible window.
	 * The padding is negative, so the overflowing edges are cropped instead of showing bars.
	 */
	static private void updatePreviewPadding() {

		if (cameraView != null && previewLayout != null) {

			Rect outRect = new Rect();
			previewLayout.getWindowVisibleDisplayFrame(outRect);
			int displayWidth = outRect.width();
			int displayHeight = outRect.height();

			VideoConfig config = getRecorderEngine().getVideoConfig();

			int videoWidth = config.getVideoWidth();
			int videoHeight = config.getVideoHeight();

			int rotation = cameraView.getScreenRotation();
			// At 90 or 270 degrees the video is portrait on screen, so width and height swap; for
			// example, 1280x720 becomes 720x1280.
			if (rotation % 180 != 0) {

				videoWidth = config.getVideoHeight();
				videoHeight = config.getVideoWidth();
			}

			float displayRatio = (float) (displayHeight
					/ (displayWidth + 0.0));
			float videoRatio = (float) (videoHeight / (videoWidth + 0.0));

			Rect padding = new Rect();

			// The video is taller than the display, so it is scaled to the display width and
			// cropped top and bottom. Example: display 1080x1800, video 720x1280: height
			// 1080/720*1280 = 1920, padding -(1920-1800)/2 = -60.
			if (videoRatio > displayRatio) {

				int realVideoHeight = (int) (displayWidth / (videoWidth + 0.0) * videoHeight);
				int vpadding = -(realVideoHeight - displayHeight) / 2;

				padding.left = 0;
				padding.top = vpadding;
				padding.right = 0;
				padding.bottom = vpadding;
			} else {
				// The video is wider or equal, so it is scaled to the display height and cropped
				// left and right. Example: display 1080x2160, video 720x1280: r = 1.6875, width
				// 1215, padding -135/2 = -67 after integer division.
				float r = (float) (displayHeight / (videoHeight + 0.0));
				
				int realVideoWidth = (int) (videoWidth * r);
				int hpadding = -(realVideoWidth - displayWidth) / 2;
				
				padding.left = hpadding;
				padding.top = 0;
				padding.right = hpadding;
				padding.bottom = 0;
			}

			previewLayout.setPadding(padding.left, padding.top, padding.right,
					padding.bottom);
			
			
		}
	}

	/**
	 * Only the plain preview on devices without beautify gets this padding; a beautify preview is
	 * left unchanged.
	 */
	static void refreshPreviewPadding() {
		if (!DeviceSupport.isBeautifySupported()) {
			if (cameraView != null) {
				if (cameraView instanceof PlainCameraPreview) {
					updatePreviewPadding();
				}
			}
		}
	}

	// 默认开启美颜
    private static boolean beautifyEnabled = true;

    /**
	 * 设置相机方向
	 */
	public static void setOrientation(int x) {
		// Ignored when no preview exists; the rotation is not stored for a later view.
		if (cameraView != null) {
			cameraView.setDisplayRotation(x);
		}
	}

	/**
	 * 切换摄像头
	 * 
	 * @return true 成功; false 没有摄像头,失败
	 */
	public static boolean switchCamera() {
		if (cameraView != null) {
			return cameraView.switchCamera();
		}

		return false;
	}

    /**
     * 启用/禁用美颜
     */
    public static void enableBeautify(boolean enabled) {
        // The flag is kept even when no beautify preview exists; enableDeviceLowBeautify reads it.
        beautifyEnabled = enabled;
        if (cameraView != null && cameraView instanceof BeautifyCameraPreview) {
            cameraView.setBeautifyEnabled(enabled);
        }
    }

    public static boolean isBeautifyEnabled() {
        return beautifyEnabled;
    }

    public static boolean isSupportBeautify() {
        return DeviceSupport.isBeautifySupported();
    }
    /**
     * 设置获取相机实时变焦数据
     */
    public static void setCameraZoomHandler(ICameraZoomHandler handler) {
        if (cameraView != null) {
            cameraView.setZoomHandler(handler);
        }
    }

    /**
	 * 判断当前前置还是后置
	 * 
	 * @return true 前置; false 后置
	 */
	public static boolean isFaceFront() {
		if (cameraView != null) {
			return cameraView.isFrontFacing();
		}
		return false;
	}

	/**
	 * 获取闪光灯模式（确保之前已经设置过setFlashMode）
	 * 
	 * @return true 打开; false 关闭/不支持
	 */
	public static boolean getFlashMode() {
		if (cameraView != null) {
			return cameraView.isTorchOn();
		}
		return false;
	}

	/**
	 * 开关闪光灯
	 * 
	 * @param b 是否开启闪光灯
	 * @return 是否开启闪光灯成功
	 */
	public static boolean setFlashMode(boolean b) {
		if (cameraView != null) {
			return cameraView.setTorch(b);
		}
		return false;
	}
	
	/**
	 * 支持的相机颜色效果(如果返回NULL就不支持特效了)
	 * @return
	 */
	public static List<String> getSupportedColorEffects(){
		if (cameraView == null) {
			return null;
		}
		return cameraView.getColorEffects();
	}
	/**
	 * 设置特效
	 * @param effect
	 */
	public static void setColorEffect(String effect) {
		if (cameraView != null) {
			cameraView.setColorEffect(effect);
		}
	}

	/**
	 * 初始化录制器 初始化视频存放路径
	 * 
	 * @param secret
	 *            长度超过32 取前32位
	 */
	public static void initilize(Context context, String appkey,
			String appSecret, String key,String secret) throws PackageManager.NameNotFoundException {
		// Passing null for the path makes the full overload use its default storage directory.
		initilize(context, appkey, appSecret,key,secret, null);
	}

	/**
	 * 
	 * 初始化录制器
	 * 
	 * @param secret
	 *            长度超过32 取前32位
	 * @param videoStoragePath
	 *            视频存放路径
	 */
	public static void initilize(Context context, String appkey,
			String appSecret, String key, String secret,
			String videoStoragePath) throws PackageManager.NameNotFoundException {
		// appContext must be set before checkAuth, which passes it to RdAuth and LiveUtils. Native
		// libraries load only when hardware support is reported.
		appContext = context;
		RecorderConfig.init();
		if (DeviceSupport.isHardwareSupported()) {

			loadNativeLibs();
		}

		checkAuth(appkey, appSecret,key,secret, context.getPackageName());

		// An empty or null path falls back to a directory under external storage, and the log
		// directory follows the chosen storage directory.
		if (TextUtils.isEmpty(videoStoragePath)) {
			videoStoragePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/17rd/recorder";
		}

		FileNameUtils.setStorageDir(videoStoragePath);

		DebugLog.setLogDir(FileNameUtils.getStorageDir());
	}
	private static String appKey;
    private static String appSecret;
    private static Context appContext;

	public static void checkAuth(String appkey, String appSecret, String key, String secret, String packageName) {
		// key and secret are stored for the stream; appkey, appSecret and packageName are not read
		// here. secret must not be null because its length is read.
		RecorderManager.appKey=key;
		// secret 长度超过32则取前32位
		if (secret.length() > 32) {
			RecorderManager.appSecret=secret.substring(0, 32);
		}else{
			RecorderManager.appSecret = secret;
		}
		RdAuth.init(appContext, key, secret);
		LiveUtils.initApp(appContext, RecorderManager.appKey, RecorderManager.appSecret);
	}
	public static boolean enable() {
		return RdAuth.enableLiveBase();
	}
	public static boolean enableLac(){
		return RdAuth.enableLiveYun();
	}
	private static Class<?> osdBuilderClass = null;
	
	/**
	 * The class needs a public constructor taking a Context, because createOsdBuilder calls it by
	 * reflection.
	 */
	public static void registerOSDBuilder(Class<?> builderClass) {
		osdBuilderClass = builderClass;
	}

	public static void setEncoderConfig(int width, int height,
			int fps, int bps, boolean useHardEncoder) {
		applyEncoderConfig(width, height, fps, bps,
				useHardEncoder, 1);
	}

	public static void setEncoderConfig(int width, int height,
			int fps, int bps, boolean useHardEncoder,
			int importantLevel) {
		applyEncoderConfig(width, height, fps, bps,
				useHardEncoder, importantLevel);
	}

	private static void applyEncoderConfig(int width, int height,
			int fps, int bps, boolean useHardEncoder,
			int importantLevel) {
		RecorderEngine engine = new RecorderEngine();
		VideoConfig videoConfig = new VideoConfig();
		// The frame rate is capped at 30; for example, 60 becomes 30 and 25 stays 25.
		videoConfig.setFps(Math.min(30, fps));
		videoConfig.setBitrate(bps);
		videoConfig.setImportantLevel(importantLevel);

		// With beautify, a square output captures at 640x480 and any other output at 1280x720,
		// scaled to the requested size. Without beautify, capture is 640x480 and the output
		// follows the config's own video size.
		if (DeviceSupport.isBeautifySupported()) {
            if(height==width){
    			videoConfig.setCaptureSize(640, 480);
            }else{
    			videoConfig.setCaptureSize(1280, 720);
            }
			videoConfig.setOutputSize(width, height);
		} else {
			videoConfig.setCaptureSize(640, 480);
			videoConfig.setOutputSize(videoConfig.getVideoWidth(),
					videoConfig.getVideoHeight());
		}

		engine.setVideoConfig(videoConfig);
		// The hardware encoder is used only if the caller asks for it and the device supports it.
		engine.setHardEncoderEnabled(DeviceSupport.isHardwareSupported() ? useHardEncoder
				: false);
		recorderEngine.update(engine);
	}

	public static int[] getPreviewVideoViewSize() {

		// Returns video width, video height, view width and view height in that order, or null
		// before onPrepare or when the view has no config.
		if (cameraView != null) {
			VideoConfig config = cameraView.getVideoConfig();

			if (config != null) {
				return new int[] { config.getVideoWidth(),
						config.getVideoHeight(),cameraView.getWidth(),cameraView.getHeight()};
			}
		}

		return null;
	}

	private static void startLiveConnect(String rtmpUrl) {
		// Type 1 starts a live push to the URL; startLocalRecord uses type 2.
		RecorderManager.rtmpUrl = rtmpUrl;
		dispatchRecordCommand(RECORDER_SOURCE_TYPE_CAMERA, 1, rtmpUrl);
	}

	public static int onPasueLocal() {
		// Pausing works only during an unpaused local recording, and resuming only while paused;
		// every other state returns -1 without touching the view.
		if (localRecording && cameraView != null && cameraView.isRecording()
				&& !cameraView.isPaused()) {

			return cameraView.pauseLocal();
		} else {

			return -1;
		}
	}

	public static int onContinueLocal() {
		if (localRecording && cameraView != null && cameraView.isRecording()
				&& cameraView.isPaused()) {

			return cameraView.resumeLocal();
		} else {
			return -1;
		}
	}

	private static boolean screenshotUploadPending = false;
	static boolean autoShotThumb=true;

	public static void onAutoShotThumb(boolean enable) {
        autoShotThumb=enable;
    }
	static boolean localRecording = false;

	private static void resetLiveState() {
		// A clear still pending from the previous live's stop would wipe this live's ids.
		handler.removeCallbacks(clearLiveInfoTask);
		localRecording=false;
		screenshotUploadPending=false;
		liveId = null;
		rtmpUrl = null;
		firstReconnect = true;
		liveStarted = false;
		firstConnect = false;
		chatRoomId = null;
	}
    /**
     * firstConnect true means the next successful begin is reported as onRecordBegin rather than
     * as a reconnection.
     */
    static boolean firstConnect = false;
    static String chatRoomId = null;

    /**
	 * 开始直播推流或本地编辑
	 * 
	 * @param url
	 *            （直播时：用于指定RTMP服务器地址；本地文件路径即为本地录像）<br>
	 *            非rtmp/rtsp地址时作为uid
	 * @param liveId
	 *            uid直播的标题，为空时使用“未知”
	 */
	public static void startLive(String url, String liveId) {
		//初始化设备信息
    	LiveUtils.initDeviceinfo(appContext);
		// All live state is reset before the URL is examined, so an empty URL just clears the
		// previous session.
		resetLiveState();
		//url不为空的情况下
		if (!TextUtils.isEmpty(url)) {
			boolean localFile = false;
			//本地存储
			File file = new File(url);
			try {
				File parentFile = file.getParentFile();
				// A URL whose parent is an existing directory is a local output file. Example:
				// /sdcard/movies/a.mp4 records locally if /sdcard/movies exists. If neither editor
				// right is enabled, the failure is reported and nothing starts.
				if (parentFile != null && parentFile.isDirectory()) {
					localFile=true;
					if(!RdAuth.enableEditorBase()&&!RdAuth.enableEditorAdv()){
						if (listener != null) {
							listener.onRecordFailed(-1, "视频编辑功能已过期");
						}
					}else{
						startLocalRecord(url);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!localFile) {
				// A URL starting with rtmp: or rtsp: is pushed directly. Any other text is taken
				// as a uid, and the server is asked for a push address.
				if (url.startsWith("rtmp:") || url.startsWith("rtsp:")) {
					//开启直播
					if(!RdAuth.enableLiveBase()&&!RdAuth.enableLiveYun()){
						if (listener != null) {
							listener.onRecordFailed(-1,
									"Url直播功能不可用,请开通");
						}
					}else{
						firstConnect=true;
						startLiveConnect(url);
					}
				} else {//流地址
					//开启uid直播
					if (RdAuth.enableLiveYun()) {
						JSONObject json=new JSONObject();
						try {
							if (TextUtils.isEmpty(liveId)) {
								liveId="未知";
							}
							VideoConfig config = getRecorderEngine().getVideoConfig();
							json.put("title", liveId);
							json.put("content", liveId);
							json.put("encode", "1");
							// The bitrate is sent in thousands; for example, 800000 is sent as
							// 800.
							json.put("bitrate", config.getBitrate()/1000);
							// The scale is sent only when onPrepare has created the preview.
							if (cameraView != null) {
								int[] previewSize = cameraView.getPreviewDimensions(); 
								json.put("scale", previewSize[0]+"/"+previewSize[1]);
							}
							json.put("uid", url);
							json.put("os","2");
							json.put("device", LiveUtils.getDeviceInfo());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							// The server's reply comes back as a broadcast to rtmpReceiver, so the
							// receiver is registered before the request is sent.
							registerAppReceiver(appContext, rtmpReceiver, new IntentFilter("thisrdjnirtmp推流地址"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						RdAuth.getUidRtmp(json.toString());
					}else{
						if (listener != null) {
							listener.onRecordFailed(-1,
									"Uid直播功能不可用,请开通");
						}
					}
				}
			}
		}
	}
	/**
	 * Handles the one reply to a uid request and then unregisters itself, so each startLive
	 * registers it again.
	 */
	private static BroadcastReceiver rtmpReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("thisrdjnirtmp推流地址")) {
				String response = intent.getStringExtra("pushrtmpdata");
				parseRtmpResponse(response);
				context.unregisterReceiver(this);
			}
		}
	};
	private static String rtmpUrl;
	/**
	 * 解析推流信息
	 * @param response 服务器返回的信息
	 */
	private static void parseRtmpResponse(String response) {
		// An empty response is ignored; a non-200 code, a malformed reply or a JSON error all go
		// to startPush with a null URL, which reports -24 with the message.
		if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    String liveId = data.getString("liveid");
                    String rtmp = data.getString("rtmpurl");
                    if (!TextUtils.isEmpty(rtmp) && rtmp.startsWith("rtmp:///live/")) {
                        Log.e("getJniRtmp", "获取推流地址失败,未绑定域名请联系管理员rtmp:///live");
                        startPush(null, jsonObject.optString("message", ""), false);
                    } else {
                        chatRoomId = data.getString("chatroomid");
                        firstConnect = true;
                        // The uid live's thumbnail upload follows autoShotThumb, which defaults to
                        // true.
                        startPush(rtmp, liveId, autoShotThumb);
                    }
                } else {
                    startPush(null, jsonObject.optString("message", ""), false);
                }
            } catch (JSONException e) {
				startPush(null, e.getMessage(),false);
			}
		}
	}
	/**
	 * 重连的超时时间
	 * @param timeOutMs
	 */
	public static void setReconnectionTimeOut(int timeOutMs) {
		ReconnectTimer.setTimeoutMs(timeOutMs);
	}
	/**
	 * True until the first attempt of a reconnect run, so the prepare broadcast and the server
	 * reconnection notice go out once per run.
	 */
	private static boolean firstReconnect = true;
	private static boolean liveStarted = false;
	static void reconnectLive() {

		firstConnect = false;
		if (!liveStarted) {
			liveStarted = true;
		}
		// Local recording or a missing push URL cannot be reconnected; a -22 result broadcast is
		// sent instead.
		if (localRecording || TextUtils.isEmpty(rtmpUrl)) {
			if (listener != null&&appContext!=null) {
				sendResultBroadcast(-22, "重连失败!");
			}
		} else {
			//第一次重连的时候需要发送一个报警广播给用户
			screenshotUploadPending=false;
			// The "准备重连" broadcast and the server reconnection notice go out only once per run of
			// reconnect attempts, until firstReconnect is set true again.
			if (firstReconnect) {
				firstReconnect = false;
				if (listener != null&&appContext!=null) {
					appContext.sendBroadcast(BroadcastFactory.createReconnectIntent("准备重连!"));
				}
				if (!TextUtils.isEmpty(liveId)) {
					LiveUtils.setReconnection(liveId);
                }
            }
            // Reconnect attempts never re-arm the thumbnail upload.
            startPush(rtmpUrl, liveId, false);
        }
	}

    /**
     * Starts a push and schedules the status task when url is non-empty; otherwise clears liveId
     * and reports -24, with liveId carrying the server message.
     */
    static void startPush(String url, String liveId, boolean uploadPending) {
        rtmpUrl = url;
        if (!TextUtils.isEmpty(rtmpUrl)) {
            screenshotUploadPending = uploadPending;
            RecorderManager.liveId = liveId;
            // 10秒后开始定时向后台更新直播状态
            handler.postDelayed(reconnectCheckTask, 10 * 1000);
            startLiveConnect(rtmpUrl);
            liveStarted = true;
        } else {
            RecorderManager.liveId = "";
            if (listener != null && appContext != null) {
                sendResultBroadcast(-24, "推流地址异常:" + url + "--msg:" + liveId);
            }
        }
    }

    private static void sendResultBroadcast(int code, String message) {
        // liveStarted is cleared even when no broadcast can be sent because the listener or
        // context is missing.
        liveStarted = false;
        if (listener != null && appContext != null) {
            Intent intent = BroadcastFactory.createResultIntent(0, 1);
            intent.putExtra("result", code);
            intent.putExtra("result_info", message);
            appContext.sendBroadcast(intent);
        }
    }

    /**
     * Local recording clears liveId and both connect flags, so no server reporting or reconnect
     * follows a local file.
     */
    static void startLocalRecord(String url) {
		//标志直播正在编辑本地视频
		localRecording=true;
		liveId = null;
		firstConnect = false;
		firstReconnect = false;
		dispatchRecordCommand(RECORDER_SOURCE_TYPE_CAMERA, 2, url);
	}
	/**
	 * Only the camera source is handled, and nothing runs while the preview is missing. A
	 * RecorderStateException is turned into a result broadcast; other exceptions are only logged.
	 */
	private static void dispatchRecordCommand(int sourceType, int type, String what) {
		if (sourceType == RECORDER_SOURCE_TYPE_CAMERA && cameraView != null) {
			getRecorderEngine().setRecordType(type);
			try {
				cameraView.startLive(type, what);
			} catch (RecorderStateException e) {
				if (listener != null) {
					sendResultBroadcast(e.getResult(), e.getMessage());
				}
				DebugLog.logException(e);
			} catch (Exception e) {
				DebugLog.logException(e);
			}
		}
	}

	public static void setMute(boolean mute){
		if(cameraView!=null){
			cameraView.setAudioMuted(mute);
		}
	}
    /**
     * 暂停录制
     */
    public static boolean pauseRecord() {
        // false marks the live as pausing on the server and keeps liveId and rtmpUrl, so
        // onSaveInstanceState and onRestoreInstanceState can resume it.
        return pauseRecordInternal(RECORDER_SOURCE_TYPE_CAMERA, false);
    }

    static void onReconnectTimeout() {
        // The timeout is shown in whole seconds; for example, 15500 ms shows as 15.
        sendUrlBroadcast("重连超时," + ReconnectTimer.getTimeoutMs() / 1000 + "秒依然未连接成功!");
        setLiveStopped(true);
    }

    /**
     * Runs the status task and the delayed clear; both are posted and removed through this one
     * instance.
     */
    private static Handler handler = new Handler();

    /**
     * Empties the ids rather than nulling them; resetLiveState cancels it when a new live starts
     * within the 5 s.
     */
    private static Runnable clearLiveInfoTask = new Runnable() {
        @Override
        public void run() {
            liveId = "";
            rtmpUrl = "";
            chatRoomId = null;
        }
    };

    /**
     * true ends the live on the server, clears the saved restore data and clears the ids after 5
     * s, unless startLive begins a new live first. false only marks it pausing and keeps the ids.
     */
    private static void setLiveStopped(boolean online) {
        handler.removeCallbacks(reconnectCheckTask);
        liveStarted = false;
        firstReconnect = false;
        if (online) {
            LiveUtils.setLiveEnd(liveId);
            saveLiveConfig(appContext, "", "");
            handler.postDelayed(clearLiveInfoTask, 5 * 1000);
        } else {
            LiveUtils.setLivePausing(liveId);
        }
    }

    /**
     * Sends a reconnection status for a uid live every 60 s while a live has started or the view
     * is still recording, and stops itself otherwise.
     */
    private static Runnable reconnectCheckTask = new Runnable() {
        @Override
        public void run() {
            if (!liveStarted && !isLiving()) {
                handler.removeCallbacks(this);
                return;
            }
            if (!localRecording && !TextUtils.isEmpty(liveId)) {
                LiveUtils.setReconnection(liveId);
            }
            // Removing its own pending posts first leaves one queued run, even when startPush
            // posted it several times.
            handler.removeCallbacks(this);
            handler.postDelayed(reconnectCheckTask, 60 * 1000);
        }
    };

	public static String getChatRoomId() {
		return chatRoomId;
	}

    static void sendUrlBroadcast(String msg) {
        if (listener != null && appContext != null) {
            Intent it = BroadcastFactory.createMessageIntent(msg);
            appContext.sendBroadcast(it);
        }
    }
    /**
     * localRecording is cleared before stopping; the view is stopped only while recording, and
     * false is returned otherwise.
     */
    private static boolean pauseRecordInternal(int type, boolean stop) {
		localRecording=false;
		setLiveStopped(stop);
		if (cameraView != null) {
			if (type == RECORDER_SOURCE_TYPE_CAMERA) {
				return isLiving() ? cameraView.stopLive() : false;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Recreates the shared engine if it is null, so callers never get null.
	 */
	static RecorderEngine getRecorderEngine() {
		if (recorderEngine == null) {
			recorderEngine = new RecorderEngine();
		}
		return recorderEngine;
	}

	/**
	 * The three libraries load in this order; a failure is printed and initilize continues.
	 */
	private static void loadNativeLibs() {
			try {
				System.loadLibrary("RdBase");
				System.loadLibrary("RecorderKernel");
				System.loadLibrary("LiveRecorder");
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public static boolean isLiving() {
		if (cameraView != null) {
			return cameraView.isRecording();
		}
		return false;
	}

	/**
	 * 停止直播推流、本地保存
	 */
	public static void stopRecord() {
		// true ends the live on the server and clears the saved restore data, unlike pauseRecord.
		pauseRecordInternal(RECORDER_SOURCE_TYPE_CAMERA, true);
	}

	private static int uploadPacketTimeoutMs = 10 * 1000;
	private static String anchorLeaveImgPath;

    private static String liveId = null;
	private static AnchorConfig anchorConfig;

	/**
	 * Clamps the stored value to 1000..30000 ms. With the default of 10 * 1000 this returns 10,000,
	 * and any setting of 30,000 or more returns 30,000.
	 */
	static int getReconnectTimeoutMs() {
		return Math.min(30 * 1000, Math.max(uploadPacketTimeoutMs, 1000));
	}

	public static void setApiLiveSetRtmpUploadPacketTimeout(int timeOutMs) {
		// Stored exactly as passed, with no unit conversion. getReconnectTimeoutMs applies the
		// clamp.
		uploadPacketTimeoutMs = timeOutMs;
	}
	/**
	 * Whether face detection is wanted; enableFacing sets it and reloadFlash reads it.
	 */
	private static boolean facing=true;

	/**
	 * 对焦
	 */
	public static void cameraAutoFocus() {
		if (cameraView != null) {
			cameraView.autoFocus();
		}
	}

	/**
	 * 固定点对焦,需要配合后置摄像头
	 * @param x 范围(-1000~1000)
	 * @param y 范围(-1000~1000)
	 */
	public static void cameraFocus(int x,int y) {
		if (cameraView != null) {
			cameraView.focusAt(x, y);
		}
	}

	/**
	 * 设置主播退出房间后展示的图片（仅限本地路径）
	 * @param imgPath
	 * @return
	 */
    public static int setAnchorLeaveImgPath(String imgPath) {
        // Only stores the path and always returns 1.
        anchorLeaveImgPath = imgPath;
        return 1;
    }

    /**
	 * 退出相机
	 * @param context
	 */
	public static void onExit(Context context) {
		// Uses the application context so the preferences write does not depend on the caller's
		// lifetime; every exception is swallowed.
		try {
			context=context.getApplicationContext();
			if (cameraView!=null) {
				cameraView.release();
				cameraView=null;
			}
			if (previewLayout!=null) {
				previewLayout.removeAllViews();
			}
			Log.i("onexit...", "onexit");
			//结束直播
			setLiveStopped(true);
			liveId="";
			saveLiveConfig(context, "", "");
			
			if (listener != null) {
				try {
					previewLayout.getContext().unregisterReceiver(
							broadcastListener);
				} catch (Exception e) {
				}
			}
			System.gc();
		} catch (Exception e) {
		}
	}
	
	/**
	 * 截取预览图
	 * @param delayed 是否需要延迟
	 * @param iconName 预览图路径
	 * @param outWidth 截屏的宽
	 * @param outHeight 截屏的高
	 * @param quality 截屏的质量(0~100)
	 */
	public static void screenshot(boolean delayed,String iconName,int outWidth,int outHeight,int quality) {
		// Starts a capture only when none is in progress; a RemoteException is reported as a -20
		// screenshot broadcast.
		if (cameraView!=null&&!cameraView.isCaptureEnabled()) {
			try {
				doScreenshot(delayed,iconName, outWidth, outHeight, quality,true);
			} catch (RemoteException e) {
				Intent it = BroadcastFactory.createScreenshotIntent(-20,"截图失败");
                appContext.sendBroadcast(it);
            }
		}
	}

	private static void doScreenshot(boolean delayed, String iconName, int outWidth, int outHeight, int quality, boolean mirror) throws RemoteException {
		
		if (cameraView != null) {
			if (cameraView.isCaptureEnabled()) {
				throw new RecorderStateException("正在截图中...");
			} else {
				// The capture parameters are set under a lock on the view, so they are all in
				// place before the capture flag is read together with them. A delayed shot focuses
				// first.
				synchronized (cameraView) {
					cameraView.setScreenshotDelayed(delayed);
					cameraView.setScreenshotPath(iconName);
					cameraView.setCaptureEnabled(true);
					cameraView.setScreenshotParams(outWidth, outHeight, quality, mirror);
					if(delayed){
						cameraView.autoFocus();
					}
					cameraView.takeScreenshot();
				}
			}
		}
	}

	/**
	 * Builds the registered OSD class through its public Context constructor; no registration or
	 * any reflection failure gives null.
	 */
	static OSDBuilder createOsdBuilder(Context context) {
		if (osdBuilderClass != null) {
			try {
				return (OSDBuilder) osdBuilderClass.getConstructor(
						Context.class).newInstance(context);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	// 如果有异常则发送广播
	static void sendRecorderStateBroadcast(Context context, int sourceType,
			RecorderStateException e) {
		// Result -2 is sent as a storage broadcast with only the message; other results go in an
		// error broadcast with source type, code and message.
		if (e != null) {
			if (e.getResult() == -2) {
                context.sendBroadcast(BroadcastFactory.createStorageIntent(e.getMessage()));
            } else {
                Intent it = BroadcastFactory.createErrorIntent();
                it.putExtra("recorderSourceType", sourceType);
                it.putExtra("result", e.getResult());
                it.putExtra("result_info", e.getMessage());
                context.sendBroadcast(it);
            }
		}
	}
	private static  boolean deviceLowBeautify = false;
	/**
	 * Posted to the view's thread so the listener runs there; dropped when either the listener or
	 * the view is missing.
	 */
	static void notifyPrepared(final int code, final String info) {
		if (listener != null && cameraView != null) {
            cameraView.post(new Runnable() {
                public void run() {
                    listener.onPrepared(code, info);
                }
            });
        }
	}

	/**
	 * 用户自己截图后手动调用上传接口（即时）
	 */
	public static void onUploadPic(String iconPath) {
		// Uploads only during a live with an id; an empty file is deleted without upload, and a
		// missing file is ignored.
		if (!TextUtils.isEmpty(liveId)) {
			File file = new File(iconPath);
			if (file.exists()) {
				if (file.length() != 0) {
					doUploadpic(iconPath);
				} else {
					file.delete();
				}
			}
		}
	}

	public static String getLiveId() {
		return liveId;
	}

	private static final StreamInfo streamInfo = new StreamInfo();

	static StreamInfo getStreamInfo() {
		return streamInfo;
	}

	/**
	 * What the recorder puts into its stream parameters: the key given to initilize, and the
	 * live id of a uid live as the live extra.
	 */
	static class StreamInfo {
		String getStreamKey() {
			return appKey;
		}

		String getLiveExtra() {
			return liveId;
		}
	}

	public static String getLivingRtmp() {
		return rtmpUrl;
	}

	private static void restoreLive(String liveId, String livingRtmp) {
		// The timer is reset so the restored push starts a fresh reconnect run, without a
		// thumbnail upload.
		ReconnectTimer.reset();
		startPush(livingRtmp, liveId, false);
	}

	public static void onSaveInstanceState(Context context) {
        // Saves the current ids so onRestoreInstanceState can resume; a push still empty is saved
        // as empty and is not restored.
        saveLiveConfig(context, liveId, rtmpUrl);
    }

	/**
	 * 清除直播相关信息
	 * @param context
	 */
	public static void onClearData(Context context) {
		// Ends the live on the server with the old id before clearing it, then empties the saved
		// data.
		LiveUtils.setLiveEnd(liveId);
		liveId="";
		rtmpUrl="";
		saveLiveConfig(context, liveId, rtmpUrl);
	}
	public static String getCurProcessName() {
        final int myPid = android.os.Process.myPid();
        return "-pId:" + myPid + "-";
    }

    /**
     * 注册直播主播检测
     * @param anchorConfig
     */
    public static void registerAnchor(AnchorConfig anchorConfig) {
        RecorderManager.anchorConfig = anchorConfig;
    }

    /**
     * The given context is used first and appContext second; with neither nothing is saved. commit
     * writes synchronously.
     */
    private static void saveLiveConfig(Context context, String liveId, String rtmp) {
        SharedPreferences preferences = null;
        if (context != null) {
            preferences = context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
        } else if (appContext != null) {
            preferences = appContext.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
        }
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("liveidstr", liveId);
            editor.putString("rtmpstr", rtmp);
            editor.commit();
        }
    }

    /**
     * 绑定直播数据
     */
    public static boolean onRestoreInstanceState(Context context) {
        // The saved data is cleared as soon as it is read, so one save restores at most once. It
        // returns true when a push URL was found and restoreLive was started.
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
            String liveId = pref.getString("liveidstr", "");
            String rtmp = pref.getString("rtmpstr", "");
            saveLiveConfig(context, "", "");
            boolean pausing = !TextUtils.isEmpty(rtmp);
            if (pausing) {
                //恢复直播
                restoreLive(liveId, rtmp);
            }
            return pausing;
        }
        return false;
    }

    public static boolean isLivePausing(Context context) {
        // Reports a paused live only when nothing is recording and a push URL is saved.
        if (context != null && !isLiving()) {
            SharedPreferences pref = context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
            String rtmp = pref.getString("rtmpstr", "");
            return !TextUtils.isEmpty(rtmp);
        }
        return false;
    }

    public static boolean isPasuing() {
        if (cameraView != null) {
            return cameraView.isPaused();
        }
        return false;
    }

    public static void doUploadpic(final String path) {
		// First asks for an upload path tagged with the live id, with the callback on the main
		// looper. On code 200 the file is posted on a background thread and deleted when the post
		// returns a non-empty result.
		LiveUtils.getuploadpath(new AsyncHttpResponseHandler(Looper.getMainLooper()){
			public void onSuccess(String content) {
				try {
					JSONObject jsonObj = new JSONObject(content);
					if (jsonObj != null) {
						int code = jsonObj.getInt("code");
						if (code == 200) {
							JSONObject daJsonObject = jsonObj.getJSONObject("data");
							//上传的保存地址
							final String uploadPath = daJsonObject.getString("path");
							BackgroundExecutor.execute(new Runnable() {
								@Override
								public void run() {
									String result = LiveUtils.postFile(uploadPath, path,liveId);
									if (!TextUtils.isEmpty(result)) {
										// 删除截屏图片
										new File(path).delete();
									}
								}
							});
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}, liveId);
	}

	public static void getLivingUid(AsyncHttpResponseHandler responseHandler,String message) {
		LiveUtils.getUserinfo(responseHandler,message);
	}

    static void notifyRecordStatus(final int timestamp, final int frames) {
        // Requires an existing preview, which is dereferenced; the status is handled on the view's
        // thread, where the broadcast listener filters stale values.
        cameraView.post(new Runnable() {
            public void run() {
                broadcastListener.onGetRecordStatus(appContext, timestamp, frames);
            }
        });
    }

    public static boolean enableDeviceLowBeautify(boolean b) {
        // Applies only with beautify on, a beautify preview and no recording; otherwise it returns
        // false and keeps the old setting.
        if (beautifyEnabled && cameraView != null && cameraView instanceof BeautifyCameraPreview) {
            if (!cameraView.isRecording()) {
                deviceLowBeautify = b;
                if (beautifyEnabled) {
                    cameraView.reloadBeautify();
                }
                return true;
            } else {
                Log.e("setDeviceLevel", "直播中,无法切换分辨率");
            }
        }
        return false;
    }
    public static boolean isDeviceLowBeautifyEnabled() {
        return deviceLowBeautify;
    }

    public static int getOutOrientation() {
        if (cameraView != null) {
            return cameraView.getRecordRotation();
        }
        return -1;
    }
    public static int[] getOutSize() {
        if (cameraView != null) {
            return cameraView.getPreviewDimensions();
        }
        return null;
    }

	private static int beautifyLevel=3;
	/**
	 * 设置美颜等级
	 * 范围：(1~5)
	 */
	public static void setBeautifyLevel(int level) {
		if (isSupportBeautify()) {
			// Clamped to 1 to 5, so 0 becomes 1 and 9 becomes 5; ignored on devices without
			// beautify.
			RecorderManager.beautifyLevel=Math.min(5, Math.max(1, level));
		}
	}
	/**
	 * 当前的美颜等级
	 * @return
	 */
	public static int getBeautifyLevel() {
		return RecorderManager.beautifyLevel;
	}
	public static boolean enableCustomData() {
		// Custom data is accepted only by the beautify preview.
		if (cameraView!=null&&cameraView instanceof BeautifyCameraPreview) {
			return true;
		}else{
			return false;
		}
	}
	
	public static void setCustomData(ICustomData data) {
		if (enableCustomData()) {
			cameraView.setCustomData(data);
		}else{
			Log.e("设置自定义推流", "当前版本不支持该功能,请在android4.3以上的设备中使用该功能");
		}
	}

    /**
     * 启用/禁用 facing
     *
     * @param b
     */
    public static boolean enableFacing(boolean b) {
        // With no preview, the requested value is returned as is; otherwise it returns the view's
        // result from starting or releasing detection.
        facing = b;
        if (cameraView != null) {
            if (facing) {
                return cameraView.startFaceDetection();
            } else {
                return cameraView.releaseFaceDetection();
            }
        }
        return b;
    }

    public static boolean isFacing() {
        return facing;
    }

	static String reloadFlashSource;
	public static void reloadFlash(String source) {
		// When facing is off, detection is still started on the view for the reload, while the
		// facing flag stays false.
		if (!facing && cameraView!=null) {
			cameraView.startFaceDetection();
		}
		reloadFlashSource=source;
		FlashLoader.reload(reloadFlashSource);
	}

    /**
     * 是否开启美颜adj
     */
    public static boolean enableFaceShow() {
        if (cameraView != null && cameraView instanceof BeautifyCameraPreview) {
            return cameraView.enableFaceShow();
        }
        return false;
    }
}
