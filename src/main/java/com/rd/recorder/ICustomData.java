package com.rd.recorder;

/**
 * 美颜预览的自定义推流数据，由应用实现；每帧在 GL 线程调用
 */
public interface ICustomData {
    /**
     * @param textureId 当前帧绘制后的纹理
     */
    void onDrawFrame(int textureId, int width, int height);
}
