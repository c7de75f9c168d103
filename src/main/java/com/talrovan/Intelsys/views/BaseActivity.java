/*
 * Shared base for the app's screens that ends a session, reacts to API failures, and prepares and
 * handles the common options menu. logout clears the remembered login and the cached client
 * config, then restarts at the login screen with the task cleared. handleApiError reaches logout
 * only for authentication failures. Subclasses call configureOptionsMenu after inflating a menu;
 * it reads preferences and client config to set titles, checks and visibility. The privacy-policy
 * request started from the menu is tracked in the disposables field.
 */
package com.talrovan.Intelsys.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.ClientConfig;
import com.talrovan.Intelsys.Prefs;
import com.talrovan.Intelsys.R;

import io.reactivex.disposables.CompositeDisposable;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getCanonicalName();

    static {
        // Runs once when the class loads, before any subclass instance exists, so vector drawables
        // can be loaded from resources through the compat layer.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Collects the subscriptions to the privacy-policy URL started in onOptionsItemSelected, added
     * as each one subscribes.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    protected void logout() {
        AppKt.getPrefs().setRememberMe(false);
        ClientConfig.clearCache();

        Intent i = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back from the login
        // screen cannot return to a signed-in screen; finish() then ends this one as well.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    protected void handleApiError(Throwable t) {
        Log.e(TAG,  "handling api error", t);
        // Only BadAuthException leads to a toast and logout; every other error is just logged.
        if (t instanceof ApiClient.BadAuthException) {
            Toast.makeText(getApplicationContext(), R.string.api_auth_problem, Toast.LENGTH_SHORT).show();
            logout();
        }

    }

    public void hideSoftKeyboard (){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view in the window has focus, so there is no window
        // token to pass and only a warning is logged.
        if(getCurrentFocus()!=null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } else {
            Log.w(TAG, "could not hide soft keyboard because current focus is null");
        }
    }

    public void configureOptionsMenu(Menu m) {
        // findItem returns null when the inflated menu lacks an item, so every item is checked
        // before use; the logout title also needs a stored username.
        MenuItem mi = m.findItem(R.id.action_logout);

        if (mi != null && AppKt.getPrefs().getLastUsername() != null) {
            mi.setTitle(getString(R.string.action_logout_x, AppKt.getPrefs().getLastUsername()));
        }

        mi = m.findItem(R.id.action_support);

        if (mi != null) {
            // Support is shown and enabled only when the support info for the "demtech" flavor is
            // enabled.
            if (SupportActivity.getFlavorSupportInfo("demtech").enabled) {
                mi.setVisible(true);
                mi.setEnabled(true);
            } else {
                mi.setVisible(false);
                mi.setEnabled(false);
            }
        }

        Prefs prefs = AppKt.getPrefs();

        mi = m.findItem(R.id.action_auto_refresh);
        if (mi != null) {
            mi.setChecked(AppKt.getPrefs().getAutoRefresh());
        }

        mi = m.findItem(R.id.action_places);
        if (mi != null) {
            mi.setChecked(prefs.getShowPlaces());
        }

        mi = m.findItem(R.id.action_show_removed);
        if (mi != null) {
            mi.setChecked(prefs.getShowRemoved());
        }

        mi = m.findItem(R.id.action_distance_admin);
        if (mi != null) {
            // blockingGet waits on the calling thread until ClientConfig emits whether distance
            // admin is enabled; the item is then either shown and enabled or hidden and disabled.
            if (ClientConfig.getDistanceAdminEnabled().blockingGet()) {
                mi.setVisible(true);
                mi.setEnabled(true);
            } else {
                mi.setVisible(false);
                mi.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings: {
                Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(i);
                return true;
            }
            case R.id.action_support: {
                Intent i = new Intent(getApplicationContext(), SupportActivity.class);
                startActivity(i);
                return true;
            }
            case R.id.authenticated_menu_action_privacy_policy: {
                final BaseActivity activity = this;
                // Each subscription is added to disposables. A non-empty URL opens an ACTION_VIEW
                // intent and an empty one shows unknown_error. Any exception while starting the
                // viewer, such as no app able to handle the URL, also shows unknown_error and is
                // reported to Crashlytics.
                ClientConfig.getPrivacyPolicyUrl()
                        .doOnSubscribe(disposable -> this.disposables.add(disposable))
                        .subscribe(value -> {
                            try {
                                if (!value.equals("")) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(value));
                                    activity.startActivity(i);
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(activity, activity.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                                Crashlytics.logException(e);
                            }
                        });

                return true;
            }
            default:
                // Other ids fall through to AppCompatActivity's default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
