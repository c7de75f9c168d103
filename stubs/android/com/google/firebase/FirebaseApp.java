// Stand-in for Firebase's FirebaseApp: initializeApp makes the one default app (nothing to connect to here).
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    /** Returns the default app, making it on the first call. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
            Log.i("FirebaseApp", "default app initialized for " + context.getPackageName());
        }
        return defaultApp;
    }
}
