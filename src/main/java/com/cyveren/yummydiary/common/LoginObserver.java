package com.cyveren.yummydiary.common;

/**
 * 用户登陆 登出观察者
 */
public interface LoginObserver {
    /**
     * 用户登陆时需要执行的方法
     */
    public void logIn();

    /**
     * 用户登出时需要执行的方法
     */
    public void logOut();
}
