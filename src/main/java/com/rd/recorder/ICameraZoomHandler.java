/*
 * Zoom contract that the app implements: it is handed the main camera, and it sets and reports
 * zoom state and value.
 */
package com.rd.recorder;

import android.hardware.Camera;

/**
 * 相机变焦，由应用实现
 */
public interface ICameraZoomHandler {
    void setMainCamera(Camera camera);

    void initializeZoom();

    void setZoomState(int state);

    int getZoomValue();
}
