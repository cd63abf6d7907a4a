/* Stand-in for the Youdao Note (云笔记) service and its app SDK: sign-in answers on the main thread as a user who
   approves, with a new token per sign-in; notes sent with a token are kept in memory under that token's account,
   and notes handed to the note app (after registerApp) in the app's own notebook. */
package com.youdao.note.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class YNoteClient {
    private static final String APP_NOTEBOOK = "";
    private static final Map<String, YNoteClient> CLIENTS = new HashMap<String, YNoteClient>();
    private static final Map<String, List<String[]>> NOTES = new HashMap<String, List<String[]>>();
    private boolean registered;

    private YNoteClient() {
    }

    public static synchronized YNoteClient getInstance(String appKey) {
        YNoteClient client = CLIENTS.get(appKey);
        if (client == null) {
            client = new YNoteClient();
            CLIENTS.put(appKey, client);
        }
        return client;
    }

    public synchronized boolean registerApp() {
        registered = true;
        return true;
    }

    public void authorize(Activity activity, final AuthListener l) {
        new Handler(Looper.getMainLooper()).post(() -> l.onAuthorized(UUID.randomUUID().toString().replace("-", "")));
    }

    /** Saves a note to the account of accessToken; returns its id. */
    public String createNote(String accessToken, String title, String content) throws IOException {
        if (accessToken == null || accessToken.length() == 0) {
            throw new IOException("unauthorized");
        }
        return add(accessToken, title, content);
    }

    /** Hands a note to the note app; false when the app was not registered. */
    public boolean sendToApp(String title, String content) {
        synchronized (this) {
            if (!registered) {
                return false;
            }
        }
        add(APP_NOTEBOOK, title, content);
        return true;
    }

    private static String add(String notebook, String title, String content) {
        String id = UUID.randomUUID().toString();
        synchronized (NOTES) {
            List<String[]> notes = NOTES.get(notebook);
            if (notes == null) {
                notes = new ArrayList<String[]>();
                NOTES.put(notebook, notes);
            }
            notes.add(new String[] {id, title, content});
        }
        return id;
    }

    public interface AuthListener {
        void onAuthorized(String accessToken);
    }
}
