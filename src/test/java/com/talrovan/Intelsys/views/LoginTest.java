/*
 * Robolectric tests of signing in: a login that opens the overview and preloads cars, remember-me
 * and where the password is kept, how the cookie jar merges cookies, and the toast shown for each
 * kind of failure. loginWith fills the form of a new login activity and presses login. Results are
 * read from the started-intent queue, the stored prefs and toasts. Remember-me is turned off
 * before each test, so a stored login does not open the overview by itself.
 */
package com.talrovan.Intelsys.views;

import static com.talrovan.Intelsys.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.Prefs;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.TestSupport;
import com.talrovan.Intelsys.api.GreedyCookieJar;
import com.talrovan.Intelsys.views.main.OverviewActivityOld;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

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
        // Starts the test server if it is not running; the tests here sign in on their own.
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
        // The car table is emptied on an IO thread first, so the count checked after login comes
        // only from the preload.
        Completable.fromAction(() -> AppKt.getDb().carDao().deleteAll()).subscribeOn(Schedulers.io()).blockingAwait();
        LoginActivity activity = loginWith("demo", "demo123", true);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OverviewActivityOld.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", AppKt.getPrefs().getLastUsername());
        // A successful login also records that the push token was sent.
        assertTrue(AppKt.getPrefs().getFcmTokenSent());
        // The cars were preloaded into Room through HttpApi.carsService.getPositions().
        assertEquals(4, AppKt.getDb().carDao().loadAll().blockingFirst().size());

        // With remember-me the next start logs in by itself.
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A new login activity with remember-me on starts the next screen without using the form.
        waitUntil(() -> shadowOf(second).peekNextStartedActivity() != null);
    }

    @Test
    public void withoutRememberMeThePasswordIsNotStored() throws Exception {
        LoginActivity activity = loginWith("demo", "demo123", false);
        // The report screens still get it for their calls, from memory.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                && "demo123".equals(AppKt.getPrefs().getLastPassword()));
        // The password is held in memory, but the shared preferences file must have nothing under
        // the password key.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences(Prefs.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString("key_password", null));
    }

    @Test
    public void aSessionCookieIsKeptBesideEarlierCookies() {
        GreedyCookieJar jar = new GreedyCookieJar();
        HttpUrl url = HttpUrl.get("https://localhost:18443/client_www/index.php");
        jar.saveFromResponse(url, List.of(Cookie.parse(url, "lang=nl")));
        jar.saveFromResponse(url, List.of(Cookie.parse(url, "PHPSESSID=s1"), Cookie.parse(url, "lang=en")));
        // Cookies are merged by name: the later lang=en replaces lang=nl, and PHPSESSID is kept
        // beside it. Both are scoped to the directory of the request path.
        assertEquals("[PHPSESSID=s1; path=/client_www, lang=en; path=/client_www]", jar.loadForRequest(url).toString());
    }

    private void assertLoginFailsWith(int message) throws Exception {
        // Resetting toasts stops a message from an earlier failure from satisfying this wait.
        ShadowToast.reset();
        LoginActivity activity = loginWith("demo", "nope", false);
        String expected = RuntimeEnvironment.getApplication().getString(message);
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // A failed login starts no other activity.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void failedLoginsShowTheirErrors() throws Exception {
        // 403: wrong credentials
        assertLoginFailsWith(R.string.login_error_wrong_credentials);
        // 5xx: the server fails
        TestSupport.server().failWith = 503;
        try {
            assertLoginFailsWith(R.string.common_error_server_error);
            // The form login classifies it without throwing.
            assertEquals(ApiClient.ApiLoginResult.LOGIN_ERROR_CONNECTIVITY,
                    new ApiClient(RuntimeEnvironment.getApplication()).callLogin("demo", "demo123").isLoginSuccessful());
        } finally {
            TestSupport.server().failWith = 0;
        }
        // no server: a network error
        TestSupport.stopServer();
        try {
            assertLoginFailsWith(R.string.common_error_network_error);
        } finally {
            TestSupport.server();
        }
    }
}
