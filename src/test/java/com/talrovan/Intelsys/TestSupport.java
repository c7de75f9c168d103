package com.talrovan.Intelsys;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.talrovan.Intelsys.api.HttpApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import fleetserver.FleetData;
import fleetserver.FleetServer;

/** Starts the server stand-in once per test run and helps tests wait for the app's background work. */
public final class TestSupport {
    public static final String USER = "demo";
    public static final String PASSWORD = "demo123";

    private static FleetServer server;

    private TestSupport() {
    }

    public static synchronized FleetServer server() throws Exception {
        if (server == null) {
            server = new FleetServer(FleetData.load(System.getProperty("fleetserver.data")))
                    .start(18443, System.getProperty("fleetserver.keystore"), "changeit");
        }
        return server;
    }

    /** Stops the server; the next server() starts a new one. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Signs in as the app does after a login: stored credentials and a server session. */
    public static void signIn() throws Exception {
        server();
        AppKt.getPrefs().setRememberMe(false);
        AppKt.getPrefs().setLastUsername(USER);
        AppKt.getPrefs().setLastPassword(PASSWORD);
        HttpApi.INSTANCE.getLoginService().login(USER, PASSWORD).blockingGet();
    }

    /** A vehicle of the demo account as the overview gets it: positions through ApiClient and CarsParser. */
    public static com.talrovan.Intelsys.cars.Car car(int id) throws Exception {
        ApiClient api = new ApiClient(org.robolectric.RuntimeEnvironment.getApplication());
        api.setCredentials(USER, PASSWORD);
        for (com.talrovan.Intelsys.cars.Car c : new com.talrovan.Intelsys.cars.CarsParser(api.callGetPositions().getContent()).readAll()) {
            if (c.getId() == id) return c;
        }
        throw new AssertionError("no car " + id);
    }

    /** Draws a view tree into a PNG file. */
    public static File screenshot(View root, String name) throws Exception {
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/" + name + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}
