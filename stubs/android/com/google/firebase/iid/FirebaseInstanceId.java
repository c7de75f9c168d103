// Stand-in for Firebase's FirebaseInstanceId: a random instance id and push token, kept until deleteInstanceId().
package com.google.firebase.iid;

import android.os.Looper;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private final SecureRandom random = new SecureRandom();
    private String id, token;
    /** Set while the device has no network: deleteInstanceId then fails. */
    public static volatile boolean offline;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    private String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return sb.toString();
    }

    public synchronized String getId() {
        if (id == null) id = randomString(11);
        return id;
    }

    /** The token of the current instance id, made on first use. */
    public synchronized String getToken() {
        if (token == null) token = getId() + ":APA91b" + randomString(134);
        return token;
    }

    /** Drops the id and its token; the next getToken makes new ones. Blocking, so not allowed on the main thread. */
    public synchronized void deleteInstanceId() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("MAIN_THREAD");
        if (offline) throw new IOException("SERVICE_NOT_AVAILABLE");
        id = null;
        token = null;
    }
}
