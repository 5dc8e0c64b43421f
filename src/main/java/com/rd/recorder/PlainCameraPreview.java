/*
 * Shows the camera preview on a SurfaceView and feeds raw NV21 frames through a single reused
 * callback buffer. surfaceCreated keeps the holder and opens the camera when none is held.
 * startPreview wires up the display, callback and buffer before starting. onPreviewFrame hands
 * each frame to the recorder while recording, saves a screenshot when capture is enabled, and then
 * gives the buffer back. When the surface is destroyed, live is stopped, the camera is released
 * and the holder is cleared.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * 普通相机预览(API 18 以下)：SurfaceView 预览，NV21 预览帧经回调缓冲交给录制器
 */
class PlainCameraPreview extends AbstractCameraView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    PlainCameraPreview(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        // At index 0 the surface is the first child, so it draws below any views added later.
        addView(surfaceView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Opens only when no camera is held. The holder must be stored first, because startPreview
        // sets it as the preview display.
        if (camera == null) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseSurface();
    }

    @Override
    protected void setCustomData(ICustomData data) {
        // Custom data needs the texture path of the beautify preview.
    }

    @Override
    protected void startPreview() throws IOException {
        // Display, callback and buffer are all set before startPreview. With a buffered callback,
        // frames arrive only into queued buffers, so a missing buffer means no frames.
        camera.setDisplayOrientation(getPreviewRotation());
        camera.setPreviewDisplay(surfaceHolder);
        camera.setPreviewCallbackWithBuffer(this);
        prepareLive();
        camera.startPreview();
        onCameraReady();
    }

    /**
     * Hands the camera an NV21 buffer of the preview size (format 17, 12 bits a pixel).
     */
    @Override
    protected void prepareLive() {
        if (camera != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // A single buffer is queued. For a 640x480 preview that is 640*480*3/2 = 460800 bytes.
            // While it is out, new frames have nowhere to go.
            camera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (data == null) {
            return;
        }
        if (recording) {
            recorder.feedCameraPreview(data);
        }
        // The screenshot is converted from the buffer synchronously, before the buffer goes back
        // to the camera.
        if (isCaptureEnabled() && !isScreenshotDelayed()) {
            Camera.Size size = cam.getParameters().getPreviewSize();
            saveScreenshot(nv21ToBitmap(data, size.width, size.height), computeScreenRotation());
        }
        // This must come last: once the buffer is re-queued, the camera may overwrite data.
        cam.addCallbackBuffer(data);
    }

    /**
     * The Y plane is width*height bytes, followed by interleaved V,U bytes at half resolution. Two
     * pixels in a row share one V,U pair, and two rows share one chroma row (j >> 1). The
     * arithmetic is fixed point, scaled by 1024 and shifted back by 10.
     */
    private static Bitmap nv21ToBitmap(byte[] data, int width, int height) {
        int[] colors = new int[width * height];
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            int u = 0, v = 0;
            for (int i = 0; i < width; i++) {
                int y = Math.max(0, (0xff & data[j * width + i]) - 16);
                if ((i & 1) == 0) {
                    v = (0xff & data[uvp++]) - 128;
                    u = (0xff & data[uvp++]) - 128;
                }
                // For example, Y = 235 and U = V = 128 give y = 219 and y1192 = 261048. Shifted
                // right by 10, each of r, g and b is 254.
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                colors[j * width + i] = Color.rgb(r >> 10, g >> 10, b >> 10);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        // 262143 is 2^18 - 1, so after the shift by 10 each channel is at most 255.
        return Math.min(262143, Math.max(0, value));
    }

    @Override
    protected boolean isSurfaceReady() {
        return surfaceHolder != null;
    }

    @Override
    protected void releaseSurface() {
        stopLive();
        releaseCamera();
        onCameraRelease();
        surfaceHolder = null;
    }
}
