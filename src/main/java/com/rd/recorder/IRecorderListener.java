/*
 * Callbacks the app implements to hear recorder events. Each event carries a result code and an
 * info text, except the status report, which gives time, frame rate and delay.
 */
package com.rd.recorder;

/**
 * 录制回调，由应用实现
 */
public interface IRecorderListener {
    void onPrepared(int result, String info);

    void onPermissionFailed(int result, String info);

    void onCamera(int result, String info);

    void onRecordBegin(int result, String info);

    void onRecordEnd(int result, String info);

    void onRecordFailed(int result, String info);

    void onReconnection(int result, String info);

    /**
     * @param time 已录制/推送的时长(ms)
     * @param fps 帧率
     * @param delay 直播延迟(ms)，本地录制为0
     */
    void onGetRecordStatus(int time, int fps, int delay);

    void onScreenShot(int result, String info);
}
