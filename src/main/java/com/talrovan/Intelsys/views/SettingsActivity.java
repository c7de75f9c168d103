package com.talrovan.Intelsys.views;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.talrovan.Intelsys.Prefs;
import com.talrovan.Intelsys.R;

/**
 * The Prefs switches, written to the same preferences file and keys that Prefs reads.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The file name must be set before the preferences are added, so they read and write it.
            getPreferenceManager().setSharedPreferencesName(Prefs.PREFERENCES_NAME);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
