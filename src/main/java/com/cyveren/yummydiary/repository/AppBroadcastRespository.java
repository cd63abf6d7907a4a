/*
 * Stores BroadcastBean objects in a Repository under a per-package broadcast directory on external
 * storage, keyed by the decimal string of each bean's id. A single lazily created instance builds
 * the path once in its constructor. Every later get, save, delete and contains call then goes to
 * the static repository.
 */
package com.cyveren.yummydiary.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.bean.BroadcastBean;

import java.util.ArrayList;

public class AppBroadcastRespository {

    private static AppBroadcastRespository instance;
    private static Repository repository; // 用于保存对象
    /**
     * buildPath must fill this before the Repository is constructed, because the constructor
     * passes it straight to new Repository.
     */
    private String APP_PATH = "";

    private AppBroadcastRespository(Context context) {
        buildPath(context);
        repository = new Repository(APP_PATH);
    }

    public static AppBroadcastRespository getInstance(Context context) {
        if (instance == null) {
            instance = new AppBroadcastRespository(context);
        }
        return instance;
    }

    private void buildPath(Context context) {
        APP_PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/broadcast/";
    }

    /**
     * Returns null when the read or the cast to BroadcastBean throws; the exception is logged as a
     * warning instead of being passed to the caller.
     */
    public BroadcastBean get(String key) {
        BroadcastBean bean = null;
        try {
            bean = (BroadcastBean) repository.getEntry(key);
        } catch (Exception e) {
            Logger.w(e);
        }
        return bean;
    }

    public void saveBroadcast(BroadcastBean bean) {

        repository.addEntry(bean.id + "", bean);
    }

    public void deleteBroadcast(BroadcastBean bean) {
        try {
            repository.remove(bean.id + "");
        } catch (Exception e) {
            Logger.w(e);
        }

    }

    /**
     * Compares id against every stored key with equals, so it must match the form saveBroadcast
     * writes: a bean with id 42 is stored under "42".
     */
    public boolean containsBroadcast(String id) {
        boolean result = false;
        ArrayList<String> keys=repository.keys();
        for(int i=0;i<keys.size();i++){
            if(keys.get(i).equals(id)){
                result=true;
                break;
            }
        }
        return result;
    }


}
