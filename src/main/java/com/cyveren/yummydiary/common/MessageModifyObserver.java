package com.cyveren.yummydiary.common;

/**
 * 消息的获取和消息更新
 */
public interface MessageModifyObserver {
    
    /**
     * 获取到新的消息
     */
    public void onNewMessage();
    
    /**
     * 用户访问完消息之后 更新消息未读状态
     */
    public void onUnReadMessage();
}
