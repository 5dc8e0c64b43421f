package com.rd.recorder;

/**
 * 直播主播检测，由应用实现；重连前在后台线程调用
 */
public interface AnchorConfig {
    /**
     * @return true 主播仍在，允许重连
     */
    boolean checkAnchor();
}
