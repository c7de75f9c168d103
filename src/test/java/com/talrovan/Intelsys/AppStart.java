package com.talrovan.Intelsys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): starts the server stand-in, launches the app as Android does
 * (its App, then the launcher activity), logs in with -Dapp.user / -Dapp.password (remember-me
 * from -Dapp.remember), and saves a PNG of each screen it reaches under target/. With remember-me
 * it starts the app a second time, which logs in by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        boolean remember = Boolean.parseBoolean(System.getProperty("app.remember", "true"));
        Activity login = launch("start1-login");
        ((EditText) login.findViewById(R.id.login_username)).setText(System.getProperty("app.user", TestSupport.USER));
        ((EditText) login.findViewById(R.id.login_password)).setText(System.getProperty("app.password", TestSupport.PASSWORD));
        ((CheckBox) login.findViewById(R.id.login_remember_me)).setChecked(remember);
        login.findViewById(R.id.login_action).performClick();
        if (!follow(login, "start1")) {
            return;
        }
        if (remember) {
            System.out.println("second start (remember-me):");
            follow(launch("start2-login"), "start2");
        }
    }

    private Activity launch(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        System.out.println("screen: " + TestSupport.screenshot(activity.getWindow().getDecorView(), name));
        return activity;
    }

    /** Waits for the login to open the next screen and saves it; prints the toast when it does not. */
    private boolean follow(Activity login, String name) throws Exception {
        try {
            TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        } catch (AssertionError e) {
            System.out.println("login did not open the overview; message: " + ShadowToast.getTextOfLatestToast());
            TestSupport.screenshot(login.getWindow().getDecorView(), name + "-login-error");
            return false;
        }
        Intent next = shadowOf(login).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity overview = Robolectric.buildActivity(cls, next).setup().get();
        Thread.sleep(3000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("screen: " + TestSupport.screenshot(overview.getWindow().getDecorView(), name + "-overview"));
        return true;
    }
}
