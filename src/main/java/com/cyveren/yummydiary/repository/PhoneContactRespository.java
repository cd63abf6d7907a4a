/*
 * Stores a list of strings as the single entry "contacts" in a Repository under a per-package
 * contacts directory on external storage; the path holds no user id. A lazily created single
 * instance keeps the path from its first construction. Its synchronized save and read methods lock
 * that instance, so the two do not run at the same time.
 */
package com.cyveren.yummydiary.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

public class PhoneContactRespository {
    private static PhoneContactRespository instance;// 单例模式中只能有一个实例
    private static Repository repository; // 用于保存对象
    private String CONTACT_PATH = "";
    private static final String ENTRY_KEY="contacts";

    private PhoneContactRespository(Context context) {
        buildPath(context);
        repository = new Repository(CONTACT_PATH);
    }

    public static PhoneContactRespository getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneContactRespository(context);
        }

        return instance;
    }

    private void buildPath(Context context) {
        CONTACT_PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/contacts/";
    }

    /**
     * Overwrites the previous list under ENTRY_KEY as a whole.
     */
    public synchronized void saveContacts(Context context, ArrayList<String> numbers) {
        repository.addEntry(ENTRY_KEY, numbers);
    }

    /**
     * Returns the stored value as read; the empty list is returned only when the read or the cast
     * throws.
     */
    public synchronized ArrayList<String> getContacts(Context context) {
        ArrayList<String> numbers = new ArrayList<String>();
        try {
            numbers = (ArrayList<String>) repository.getEntry(ENTRY_KEY);
        } catch (Exception e) {
            Logger.w(e);
        }
        return numbers;
    }
}
