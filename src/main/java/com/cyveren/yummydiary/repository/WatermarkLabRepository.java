/*
 * Keeps one list of Watermark objects per user as a single Repository entry under
 * watermark_lab/<userid>/ on external storage. getInstance recomputes the path on every call and
 * replaces the static repository when the user id changes it. saveWatermarkLab clears the
 * directory before writing, so only the latest list remains.
 */
package com.cyveren.yummydiary.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.bean.Watermarks.Watermark;

import java.util.ArrayList;

public class WatermarkLabRepository {
    public static final int MAX_COUNT = 10;
    private static WatermarkLabRepository instance;// 单例模式中只能有一个实例
    private static Repository repository; // 用于保存对象
    private String PATH = "";
    private static final String ENTRY_KEY = "watermark_lab";

    private WatermarkLabRepository(Context context) {
        buildPath(context);
        repository = new Repository(PATH);
    }

    public static WatermarkLabRepository getInstance(Context context) {
        if (instance == null) {
            instance = new WatermarkLabRepository(context);
        } else {
            String oldPath = instance.PATH;
            instance.buildPath(context);
            if (!oldPath.equals(instance.PATH)) {
                // Built only on a path change, so repeated calls for the same user keep the
                // existing Repository.
                repository = new Repository(instance.PATH);
            }
        }

        return instance;
    }

    private void buildPath(Context context) {
        PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/watermark_lab/" + UserInfo.getInstance(context).userid + "/";
    }

    public synchronized void saveWatermarkLab(ArrayList<Watermark> watermarks) {
        // removeAll runs first, so after the write the directory holds only this one entry.
        deleteAll();
        repository.addEntry(ENTRY_KEY, watermarks);
    }

    /**
     * Not synchronized, unlike the save and read methods; it clears every entry for the current
     * path.
     */
    public void deleteAll() {
        repository.removeAll();
    }

    @SuppressWarnings("unchecked")
    public synchronized ArrayList<Watermark> getWatermarkLab() {
        ArrayList<Watermark> watermarks = new ArrayList<Watermark>();
        try {
            watermarks = (ArrayList<Watermark>) repository.getEntry(ENTRY_KEY);
        } catch (Exception e) {
            Logger.w(e);
        }
        return watermarks;
    }
}
