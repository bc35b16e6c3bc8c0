/*
 * Closes the activity when the database is not open, shows a premium prompt a few seconds after
 * creation, and on resume opens the lock screen when a stored inactivity timestamp is already in
 * the past. The saved language is applied to the context before the activity is built. The prompt
 * flag is static, so all activities in the process share it, and it resets only when the process
 * restarts.
 */
package com.sydeza.finance.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.sydeza.finance.ActivityLockScreen;
import com.sydeza.finance.ActivityPremiumVersion;
import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.database.DataBase;

import java.util.Date;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set only when the premium screen is actually started, so until then each newly created
     * activity schedules its own check.
     */
    static boolean isNagScreenShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!DataBase.IsOpened()) {
            finish();
        } else if(!isNagScreenShown){
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    long firstStartDate = SydezaFinanceApplication.Preferences.getLong("FirstLaunchDate", 0);
                    // 24 * 3600 * 1000 is 86,400,000 ms, one day, which still fits in an int; when
                    // no launch date is stored the default 0 makes the time test pass, leaving
                    // only premium status to decide.
                    if (!SydezaFinanceApplication.storeManager.isPremiumEnabled() && (firstStartDate + 24 * 3600 * 1000 < new Date().getTime())) {
                        isNagScreenShown = true;
                        Intent intent = new Intent(BaseActivity.this, ActivityPremiumVersion.class);
                        startActivity(intent);
                    }
                }
            }, 3000);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences Pref = SydezaFinanceApplication.Preferences;
        // Empty strings are passed when no language or country has been saved.
        super.attachBaseContext(Utils.SetLanguage(newBase, Pref.getString("ApplicationLanguage", ""), Pref.getString("ApplicationLanguageCountry", "")));
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((SydezaFinanceApplication)getApplication()).resume();
        if(SydezaFinanceApplication.Preferences.contains("com.sydeza.finance.InactiveTimeStamp")) {
            long InactiveTimeStamp = SydezaFinanceApplication.Preferences.getLong("com.sydeza.finance.InactiveTimeStamp", 0);
            // The key is removed before the time test, so each stored timestamp can trigger the
            // lock screen at most once.
            SydezaFinanceApplication.Preferences.edit().remove("com.sydeza.finance.InactiveTimeStamp").apply();
            if (InactiveTimeStamp - new Date().getTime() < 0 && DataBase.IsOpened()) {
                final BaseActivity src = this;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(src, ActivityLockScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityForResult(intent, 0);
                    }
                }, 10);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the newest one.
        setIntent(intent);
    }

}
