package com.talrovan.Intelsys.views;

import static com.talrovan.Intelsys.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.TestSupport;
import com.talrovan.Intelsys.views.main.OverviewActivityOld;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        AppKt.getPrefs().setRememberMe(false);
    }

    private LoginActivity loginWith(String user, String password, boolean remember) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_username)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.login_remember_me)).setChecked(remember);
        activity.findViewById(R.id.login_action).performClick();
        return activity;
    }

    @Test
    public void logsInAndOpensOverview() throws Exception {
        LoginActivity activity = loginWith("demo", "demo123", true);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OverviewActivityOld.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", AppKt.getPrefs().getLastUsername());
        assertTrue(AppKt.getPrefs().getFcmTokenSent());

        // With remember-me the next start logs in by itself.
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil(() -> shadowOf(second).peekNextStartedActivity() != null);
    }

    @Test
    public void wrongPasswordShowsError() throws Exception {
        loginWith("demo", "nope", false);
        String expected = RuntimeEnvironment.getApplication().getString(R.string.login_error_wrong_credentials);
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
