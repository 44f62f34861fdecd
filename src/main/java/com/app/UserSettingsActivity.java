/*
 * Shows the app's settings screen, loaded from the user_settings XML, under a toolbar whose
 * navigation control closes the activity.
 */
package com.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.util.AppUtils;
import com.plus.fb.R;

@SuppressWarnings("deprecation")
public class UserSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_toolbar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Reads the messages LED setting, false when unset, only to log it; the preference screen
        // itself comes from the XML loaded below.
        boolean messagesLed=pref.getBoolean("messages_led",false);
        AppUtils.log("messages_led====>>"+messagesLed);


        addPreferencesFromResource(R.xml.user_settings);
    }
}
