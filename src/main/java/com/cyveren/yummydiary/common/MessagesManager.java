/*
 * Keeps a static list of MessageModifyObserver instances: showNewMessage calls onNewMessage on
 * each one, and delete calls onUnReadMessage on each one, in the order they were added.
 */
package com.cyveren.yummydiary.common;

import java.util.ArrayList;

public class MessagesManager {
    /**
     * Registrations last for the life of the process unless deleteObserver is called. An observer
     * added twice is called twice.
     */
    private static ArrayList<MessageModifyObserver> observers = new ArrayList<MessageModifyObserver>();
    
    /**
     *  显示新消息的角标
     */
    public static void showNewMessage() {
        for (int i = 0; i < observers.size(); i++) {
            observers.get(i).onNewMessage();
        }
    }

    /**
     * 未读消息用户已经访问过  所以需要把未读消息通知给所有观察者进行相关操作
     */
    public static void delete() {
        for (int i = 0; i < observers.size(); i++) {
            observers.get(i).onUnReadMessage();
        }
    }

    /**
     * 注册消息观察者
     */
    public static void addObserver(final MessageModifyObserver observer) {
        observers.add(observer);
    }

    /**
     * 注销消息观察者
     */
    public static void deleteObserver(final MessageModifyObserver observer) {
        observers.remove(observer);
    }

}
