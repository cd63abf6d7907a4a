/*
 * Stores a list of BusinessBasic records as one entry in a Repository under a per-package
 * upload_location_histories directory on external storage. The path is built once in the lazily
 * created instance and holds no user id, and getKey returns ENTRY_KEY for every context.
 * getHistories and deleteRecords act only when UserInfo reports a non-empty userid, while
 * saveRecord writes without that check.
 */
package com.cyveren.yummydiary.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.bean.Businesses.BusinessBasic;

import java.util.ArrayList;

public class UploadLocationNameHistoryRepository {
    private static UploadLocationNameHistoryRepository instance;
    private Repository repository;
    private String UPLOAD_LOCATION_PATH;
    private final static String ENTRY_KEY = "upload_location_histories";

    private UploadLocationNameHistoryRepository(Context context) {
        buildPath(context);
        repository = new Repository(UPLOAD_LOCATION_PATH);
    }

    public static UploadLocationNameHistoryRepository getInstance(Context context) {
        if (instance == null) {
            instance = new UploadLocationNameHistoryRepository(context);
        }
        return instance;
    }

    private void buildPath(Context context) {
        UPLOAD_LOCATION_PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/upload_location_histories/";
    }

    /**
     * Replaces the whole stored list under the single key with the given one.
     */
    public synchronized void saveRecord(Context context, ArrayList<BusinessBasic> bean) {
        repository.addEntry(getKey(context), bean);
    }

    /**
     * Nothing is removed when the userid is empty; any exception is logged as a warning.
     */
    public void deleteRecords(Context context) {
        try {
            if (!Tools.isEmptyString(UserInfo.getInstance(context).userid)) {
                repository.remove(getKey(context));
            }
        } catch (Exception e) {
            Logger.w(e);
        }

    }

    /**
     * The context is not consulted, so every caller gets ENTRY_KEY.
     */
    private synchronized static String getKey(Context context) {

        return ENTRY_KEY;
    }

    /**
     * The empty list is returned when the userid is empty or when the read or cast throws;
     * otherwise the stored value is returned as read.
     */
    public synchronized ArrayList<BusinessBasic> getHistories(Context context) {
        ArrayList<BusinessBasic> bean = new ArrayList<BusinessBasic>();
        try {
            if (!Tools.isEmptyString(UserInfo.getInstance(context).userid)) {
                bean = (ArrayList<BusinessBasic>) repository.getEntry(getKey(context));
            }
        } catch (Exception e) {
            Logger.w(e);
        }
        return bean;
    }
}
