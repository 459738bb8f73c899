package com.ixsarex.chat;

/**
 * 网络连接事件
 */
public interface ConnectionListener {
    /**
     * 连接成功
     */
    public abstract void onConnected();

    /**
     * 断开连接
     */
    public abstract void onDisConnected(String errorString);
    
    /**
     * 正在重新连接
     */
    public abstract void onReConnecting();
    
    /**
     * 正在连接
     */
    public abstract void onConnecting(String sign);
    
    /**
     * 重新连接成功
     */
    public abstract void onReConnected();
}
