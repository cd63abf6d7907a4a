/*
 * Keeps a static list of LoginObserver instances and calls logIn or logOut on each one, in the
 * order they were added.
 */
package com.cyveren.yummydiary.common;

import java.util.ArrayList;

/**
 * 用户登陆 登出管理员
 */
public class LoginManager {
    /**
     * ArrayList allows duplicates, so an observer added twice is notified twice, and
     * removeObserver drops only one occurrence.
     */
    private static ArrayList<LoginObserver> observers = new ArrayList<LoginObserver>();

    /**
     * 用户登出该执行操作
     */
    public static void logOutManager() {
        for (int i = 0; i < observers.size(); i++) {
            observers.get(i).logOut();
        }
    }

    /**
     * 用户登陆后该执行的操作
     */
    public static void logInManager() {
        for (int i = 0; i < observers.size(); i++) {
            observers.get(i).logIn();
        }
    }

    /**
     * 注册
     */
    public static void addObserver(final LoginObserver observer) {
        observers.add(observer);
    }

    /**
     * 解除注册
     */
    public static void removeObserver(final LoginObserver observer) {
        observers.remove(observer);
    }

}
