/*
 * Persists a per-user list of dynamic watermarks in a disk-backed Repository whose directory
 * includes the current user id. getInstance rebuilds the path on every call and replaces the
 * shared static Repository only when the path has changed. Callers should therefore fetch the
 * instance again after the user changes, before saving or reading. Saving wipes the whole
 * repository and then writes the list under one key. Reading returns the cast entry, or an empty
 * list if reading or casting throws.
 */
package com.cyveren.yummydiary.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.bean.DynamicWatermarks;

import java.util.ArrayList;

public class DynamicWatermarkLabRepository {

    private static final String ENTRY_KEY = "dynamic_watermark_lab";

    public static final int MAX_COUNT = 10;

    private String PATH = "";
    private static DynamicWatermarkLabRepository instance;
    /**
     * Static and swapped by getInstance, so every holder of the instance sees the repository for
     * the most recent path.
     */
    private static Repository repository;

    public static DynamicWatermarkLabRepository getInstance(Context context) {
        if (instance == null) {
            instance = new DynamicWatermarkLabRepository(context);
        } else {
            // The old path is kept so the repository is rebuilt only when the user id, and so the
            // directory, has changed.
            String oldPath = instance.PATH;
            instance.buildPath(context);
            if (!oldPath.equals(instance.PATH)) {
                repository = new Repository(instance.PATH);
            }
        }
        return instance;
    }

    private DynamicWatermarkLabRepository(Context context) {
        buildPath(context);
        repository = new Repository(PATH);
    }

    private void buildPath(Context context) {
        // The user id is read again on every getInstance, so a later login switches to that
        // user's directory.
        PATH = Environment.getExternalStorageDirectory() + "/cyveren"
                + "/" + context.getPackageName() + "/dynamic_watermark_lab/" + UserInfo.getInstance(context).userid + "/";
    }

    public synchronized void saveWatermarkLab(ArrayList<DynamicWatermarks.DynamicWatermark> watermarkLabRespository) {
        // Removes every entry first, so the directory holds only the list written next.
        deleteAll();
        repository.addEntry(ENTRY_KEY, watermarkLabRespository);
    }

    public void deleteAll() {
        repository.removeAll();
    }

    public synchronized ArrayList<DynamicWatermarks.DynamicWatermark> getWatermarkLab() {
        // Returned unchanged when getEntry or the cast throws, so a read failure gives an empty
        // list.
        ArrayList<DynamicWatermarks.DynamicWatermark> dynamicWatermarkLabRespository = new ArrayList<>();
        try {
            dynamicWatermarkLabRespository = (ArrayList<DynamicWatermarks.DynamicWatermark>) repository.getEntry(ENTRY_KEY);
        } catch (Exception e) {
            Logger.w(e);
        }
        return dynamicWatermarkLabRespository;
    }
}
