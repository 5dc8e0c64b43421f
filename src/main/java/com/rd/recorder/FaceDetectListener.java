/*
 * Forwards each face-detection result to the given handler as message 501, with the Face array as
 * obj, so the faces are handled on that handler's looper thread.
 */
package com.rd.recorder;

import android.hardware.Camera;
import android.os.Handler;

/**
 * 相机人脸检测回调：把检测到的人脸以消息 501 发给预览的 handler
 */
class FaceDetectListener implements Camera.FaceDetectionListener {
    static final int MSG_FACES = 501;
    private final Handler handler;

    FaceDetectListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        handler.obtainMessage(MSG_FACES, faces).sendToTarget();
    }
}
