/*
 * Forwards a sticker template folder path straight to FaceRectUtil.setSource, with no checks of
 * its own.
 */
package com.rd.recorder;

/**
 * 人脸贴纸资源加载：设置 FaceRectUtil 所用贴纸绘制器的模板
 */
final class FlashLoader {

    private FlashLoader() {
    }

    static void reload(String source) {
        FaceRectUtil.setSource(source);
    }
}
