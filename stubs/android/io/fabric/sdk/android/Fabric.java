// Stand-in for Fabric: with(Context, Kit...) starts the kits once; here that only logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) Log.i("Fabric", "Initializing " + kit.getIdentifier() + " for " + context.getPackageName());
        }
        return singleton;
    }
}
