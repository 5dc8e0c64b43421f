/*
 * Turns camera face results into a preview-sized overlay bitmap. setFaceRect builds a matrix from
 * camera face coordinates to preview pixels and creates the drawer on first use. buildFaceBitmap
 * maps each face through that matrix and draws the sticker there. All state is static and guarded
 * by the class lock, and setFaceRect must run before buildFaceBitmap, since a zero size yields
 * null.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;

/**
 * 人脸坐标映射与人脸贴纸位图：把相机人脸坐标(-1000~1000)映射到预览，
 * 并用贴纸绘制器在每张人脸处绘制。
 */
final class FaceRectUtil {
    /**
     * Created lazily in setFaceRect with the application context; a template set earlier is
     * applied when it is created.
     */
    private static WatermarkDrawer drawer;
    private static String source;
    private static final Matrix matrix = new Matrix();
    private static int width;
    private static int height;
    /**
     * One bitmap reused across calls and replaced only when the preview size changes.
     */
    private static Bitmap faceCache;

    private FaceRectUtil() {
    }

    /**
     * Stored until the drawer exists, which setFaceRect creates on the calling looper.
     */
    static synchronized void setSource(String template) {
        source = template;
        if (drawer != null) {
            drawer.setSource(template);
        }
    }

    /**
     * Keeps the mapping for the camera (front mirrored), the rotation and the preview size.
     */
    static synchronized void setFaceRect(Context context, int cameraId, int rotation, int w, int h) {
        if (drawer == null) {
            drawer = new WatermarkDrawer(context.getApplicationContext());
            if (source != null) {
                drawer.setSource(source);
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        boolean mirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Example with the back camera, rotation 90 and a 480x640 preview: point (1000,0) rotates
        // to (0,1000), scales to (0,320) and shifts to (240,640), the bottom centre.
        matrix.reset();
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(rotation);
        matrix.postScale(w / 2000f, h / 2000f);
        matrix.postTranslate(w / 2f, h / 2f);
        width = w;
        height = h;
    }

    /**
     * Draws the running drawer at each face into a bitmap of the preview size; face points are
     * 0 centre, 1 left eye, 2 right eye, 3 mouth.
     */
    static synchronized Bitmap buildFaceBitmap(Camera.Face[] faces) {
        // Before setFaceRect gives a positive size, there is nothing to draw into.
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (faceCache == null || faceCache.isRecycled()
                || faceCache.getWidth() != width || faceCache.getHeight() != height) {
            faceCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // Cleared on every call, so a null faces array or a missing drawer returns a fully
        // transparent bitmap.
        faceCache.eraseColor(Color.TRANSPARENT);
        if (faces == null || drawer == null) {
            return faceCache;
        }
        Canvas canvas = new Canvas(faceCache);
        for (Camera.Face face : faces) {
            // mapRect returns the axis-aligned bounds of the mapped rectangle, so a rotated face
            // still gives an upright box.
            RectF rect = new RectF(face.rect);
            matrix.mapRect(rect);
            int cx = (int) rect.centerX();
            int cy = (int) rect.centerY();
            // Slot 0 is the centre, so its offset stays 0; landmark points that are null also
            // leave offset 0.
            Point[] points = {null, face.leftEye, face.rightEye, face.mouth};
            int[] offsetX = new int[points.length];
            int[] offsetY = new int[points.length];
            for (int i = 1; i < points.length; i++) {
                if (points[i] != null) {
                    float[] p = {points[i].x, points[i].y};
                    matrix.mapPoints(p);
                    // Landmark offsets are relative to the mapped face centre, in preview pixels.
                    offsetX[i] = (int) p[0] - cx;
                    offsetY[i] = (int) p[1] - cy;
                }
            }
            drawer.draw(canvas, cx, cy, width, height, 0, offsetY, offsetX, new int[]{width, height}, rect);
        }
        // The caller gets the shared bitmap, which the next call erases or replaces.
        return faceCache;
    }

    static synchronized void clearFaceCache() {
        if (faceCache != null && !faceCache.isRecycled()) {
            // Recycling frees the pixels, and the next buildFaceBitmap allocates a fresh bitmap.
            faceCache.recycle();
        }
        faceCache = null;
    }
}
