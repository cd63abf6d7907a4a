/* Stand-in for the Youdao Note (云笔记) service and its app SDK: sign-in answers on the main thread as a user who
   approves, with a new token per sign-in; a note sent with a token is accepted under a new id, and a note handed to
   the note app is accepted once the app has registered (registerApp). */
package com.youdao.note.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class YNoteClient {
    private static final Map<String, YNoteClient> CLIENTS = new HashMap<String, YNoteClient>();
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
        return UUID.randomUUID().toString();
    }

    /** Hands a note to the note app; false when the app was not registered. */
    public synchronized boolean sendToApp(String title, String content) {
        return registered;
    }

    public interface AuthListener {
        void onAuthorized(String accessToken);
    }
}
