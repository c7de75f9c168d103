/*
 * Robolectric tests of the menu actions shared by signed-in screens, driven from the old overview
 * activity: settings, support, privacy policy, logout and an expired session. Before each test the
 * server clock is set to the overview test's evening time, the user signs in, the cached client
 * config is cleared and places are turned off. The clock goes back to real time after each test.
 * Menu actions start other activities; next() reads their intents from the shadow's started-intent
 * queue, and the tests build those activities themselves where needed.
 */
package com.talrovan.Intelsys.views;

import static com.talrovan.Intelsys.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.ClientConfig;
import com.talrovan.Intelsys.Prefs;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.TestSupport;
import com.talrovan.Intelsys.api.HttpApi;
import com.talrovan.Intelsys.models.cars.CarsRepository;
import com.talrovan.Intelsys.views.main.OverviewActivityOld;
import com.talrovan.Intelsys.views.main.OverviewActivityOldTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatedActivityTest {

    @Before
    public void setUp() throws Exception {
        // The server reports time through this clock, so pinning it keeps the overview's data the
        // same in every run.
        TestSupport.server().clock = () -> OverviewActivityOldTest.EVENING;
        TestSupport.signIn();
        // Client config is cached, so clearing it makes each test read the settings of the account
        // just signed in.
        ClientConfig.clearCache();
        AppKt.getPrefs().setShowPlaces(false);
    }

    @After
    public void tearDown() throws Exception {
        // Restores real time in seconds for the tests that run next.
        TestSupport.server().clock = () -> System.currentTimeMillis() / 1000;
    }

    private static Intent next(Activity a) throws Exception {
        // Activities can be started after asynchronous work, so the queue is polled before the
        // intent is taken off it.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void settingsAreStoredWherePrefsReadThem() throws Exception {
        OverviewActivityOld a = OverviewActivityOldTest.start();
        OverviewActivityOldTest.choose(a, R.id.authenticated_menu_action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(a)).setup().get();
        // The settings screen hosts a platform PreferenceFragment in the content view, and its
        // list items are the preferences in order.
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = f.getView().findViewById(android.R.id.list);
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        boolean[] before = {prefs.getAutoRefresh(), prefs.getShowPlaces(), prefs.getShowRemoved(), prefs.getShowLabelsAlways()};
        // Clicking the first four items toggles each preference. Comparing with the values read
        // before shows each one is written where Prefs reads it, whatever its starting state.
        for (int i = 0; i < 4; i++) list.performItemClick(null, i, i);
        assertEquals(!before[0], prefs.getAutoRefresh());
        assertEquals(!before[1], prefs.getShowPlaces());
        assertEquals(!before[2], prefs.getShowRemoved());
        assertEquals(!before[3], prefs.getShowLabelsAlways());
    }

    @Test
    public void supportShowsTheCompanyContact() throws Exception {
        // Support info is enabled only for the named flavour; any other name leaves it disabled.
        assertTrue(SupportActivity.getFlavorSupportInfo("demtech").enabled);
        assertFalse(SupportActivity.getFlavorSupportInfo("other").enabled);
        OverviewActivityOld a = OverviewActivityOldTest.start();
        OverviewActivityOldTest.choose(a, R.id.authenticated_menu_action_support);
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, next(a)).setup().get();
        TextView phone = support.findViewById(R.id.support_phone);
        // Contact details load asynchronously, and a non-empty phone field marks their arrival.
        waitUntil(() -> phone.getText().length() > 0);
        assertEquals("Demo Transport", ((TextView) support.findViewById(R.id.support_company_name)).getText().toString());
        assertEquals("+31 20 555 0100", phone.getText().toString());
    }

    @Test
    public void privacyPolicyOpensTheConfiguredUrlOrShowsAnError() throws Exception {
        OverviewActivityOld a = OverviewActivityOldTest.start();
        OverviewActivityOldTest.choose(a, R.id.authenticated_menu_action_privacy_policy);
        Intent view = next(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://localhost:18443/privacy.html", view.getDataString());

        // The user plain has no privacy policy.
        HttpApi.INSTANCE.getLoginService().login("plain", "plain123").blockingGet();
        ClientConfig.clearCache();
        OverviewActivityOldTest.choose(a, R.id.authenticated_menu_action_privacy_policy);
        String error = a.getString(R.string.common_error_unknown);
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void logoutClearsTheAccountAndReturnsToLogin() throws Exception {
        OverviewActivityOld a = OverviewActivityOldTest.start();
        // Cars are loaded into the database first, so the test can see logout empty the table.
        assertTrue(CarsRepository.INSTANCE.refreshCars().blockingGet());
        AppKt.getPrefs().setFcmTokenSent(true);
        String token = FirebaseInstanceId.getInstance().getToken();
        OverviewActivityOldTest.choose(a, R.id.authenticated_menu_action_logout);
        Intent login = next(a);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TASK makes the login screen replace the signed-in screens instead of stacking on
        // top of them.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(AppKt.getPrefs().getLastUsername());
        assertNull(AppKt.getPrefs().getLastPassword());
        assertFalse(AppKt.getPrefs().getFcmTokenSent());
        // The token change and the empty car table come from background work after the login
        // screen has started, so both are polled.
        waitUntil(() -> !token.equals(FirebaseInstanceId.getInstance().getToken())
                && AppKt.getDb().carDao().loadAll().blockingFirst().isEmpty());
        // Without the session cookie the server refuses the account's calls.
        try {
            HttpApi.INSTANCE.getLoginService().getClientConfig().blockingGet();
            // Reaching this line means the call succeeded, and that is turned into a test failure.
            throw new AssertionError("session still open");
        } catch (retrofit2.HttpException e) {
            assertEquals(403, e.code());
        }
    }

    @Test
    public void logoutWithoutNetworkStillClearsTheData() throws Exception {
        OverviewActivityOld a = OverviewActivityOldTest.start();
        assertTrue(CarsRepository.INSTANCE.refreshCars().blockingGet());
        // With the instance ID offline, logout must still open the login screen and empty the car
        // table. The finally block sets it back online.
        FirebaseInstanceId.offline = true;
        try {
            OverviewActivityOldTest.choose(a, R.id.authenticated_menu_action_logout);
            assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
            waitUntil(() -> AppKt.getDb().carDao().loadAll().blockingFirst().isEmpty());
        } finally {
            FirebaseInstanceId.offline = false;
        }
    }

    @Test
    public void aForgottenSessionReturnsToLogin() throws Exception {
        OverviewActivityOld a = OverviewActivityOldTest.start();
        // The server drops every session, so the next call that needs one fails and the app
        // returns to login.
        TestSupport.server().forgetSessions();
        OverviewActivityOldTest.choose(a, R.id.action_places);  // the places load needs the session
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }
}
