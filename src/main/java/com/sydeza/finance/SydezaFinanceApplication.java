/*
 * Holds app-wide state in static fields and drives the work tied to the app's lifecycle. On start
 * it applies the saved language, registers the SMS receiver, refreshes store purchases and reopens
 * the last database file for the last user, restarting SMS import when enabled. When the UI is
 * hidden it stops the long-poll sync, saves a modified database, records a lock deadline and may
 * start exchange-rate, SMS-provider and offer downloads; resume restarts sync and rechecks
 * purchases. Auto-sync export writes new changes as timestamped parts in the cache folder, folding
 * them into a full save when too many build up.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.util.Log;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.SMSProvider;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.database.User;
import com.sydeza.finance.utils.Dropbox;
import com.sydeza.finance.utils.SmsBroadcastReceiver;
import com.sydeza.finance.utils.StoreManager;
import com.sydeza.finance.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class SydezaFinanceApplication extends MultiDexApplication {

    /**
     * Preferences, Context, CacheDir and storeManager are set in onCreate and read statically
     * elsewhere, so they are null until the application has been created.
     */
    public static SharedPreferences Preferences;
    public static Context Context;
    public static String CacheDir;
    public static StoreManager storeManager;

    private static final String SHARED_PREFS_NAME = "prefs";

    /**
     * Set to true when the UI is hidden in onTrimMemory and back to false in resume.
     */
    public static boolean AppInBackgound = false;
    /**
     * A pending request for one data-update broadcast, consumed and cleared by the next resume.
     */
    public static boolean SendUpdateBroadcast = false;

    private static final int MAX_AUTOSYNC_PARTS = 32;

    @Override protected void attachBaseContext(Context base) {
        // Preferences is not yet set here, so the same file is read directly from the base
        // context; the context returned by SetLanguage for the saved language and country becomes
        // the application's base.
        SharedPreferences prefs = base.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        super.attachBaseContext(Utils.SetLanguage(base,
                prefs.getString("ApplicationLanguage", ""),
                prefs.getString("ApplicationLanguageCountry", "")));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context = getApplicationContext();
        DataBase.Init();
        Preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // New entries start cleared.
        DataBase.LastTransactionState = Transaction.CS_CLEARED;
        CacheDir = getCacheDir().getAbsolutePath();

        SmsBroadcastReceiver.RegisterReceiver();

        // The first launch time is written only when no value is stored, so later launches keep
        // the original.
        if (Preferences.getLong("FirstLaunchDate", 0) == 0)
            Preferences.edit().putLong("FirstLaunchDate", new Date().getTime()).apply();

        Utils.densityDpi = getResources().getDisplayMetrics().densityDpi;
        Utils.SetLanguage(getApplicationContext(),
                Preferences.getString("ApplicationLanguage", ""),
                Preferences.getString("ApplicationLanguageCountry", ""));

        // Purchases are refreshed for both in-app items and subscriptions before the license state
        // is checked; updateSale then reads isPremiumEnabled from this manager.
        storeManager = new StoreManager(this);
        storeManager.updatePurchases("inapp");
        storeManager.updatePurchases("subs");
        storeManager.checkLicenseState();

        updateSale();

        boolean openDataBase = false;
        String fileName = Preferences.getString("com.sydeza.finance.LastDataBaseFile", null);
        long userID = Preferences.getLong("LastUserID", -1);

        // Both keys are removed before the open attempt and written back only when the file opens
        // and the saved user is found, so a failed open, a missing user or a crash while opening
        // leaves no reopen target for the next launch.
        Preferences.edit().remove("com.sydeza.finance.LastDataBaseFile").remove("LastUserID").apply();
        if (fileName != null && DataBase.Open(Uri.parse(fileName)) == DataBase.ERR_OK) {
            User[] users = DataBase.GetUsers(true);
            for (User user : users) {
                if (user.ID() == userID) {
                    openDataBase = true;
                    DataBase.ActivateUser(user.ID());
                    Preferences.edit()
                            .putString("com.sydeza.finance.LastDataBaseFile", fileName)
                            .putLong("LastUserID", userID)
                            .apply();

                    if (DataBase.Preferences.getBoolean("SMSImportEnabled", false)) {
                        SmsBroadcastReceiver.ParseSMSTask task = new SmsBroadcastReceiver.ParseSMSTask(this, null, false);
                        task.execute();
                    }
                }
            }
        }
        // Runs whenever no user was activated, including when the file failed to open or opened
        // without the saved user among those returned.
        if (!openDataBase) DataBase.Close();
    }

    /**
     * Not an Application override, so it runs only when other code calls it.
     */
    public void resume() {
        AppInBackgound = false;

        StartAutomaticSync();

        storeManager.updatePurchases("inapp");
        storeManager.updatePurchases("subs");
        storeManager.checkLicenseState();

        if (SendUpdateBroadcast) {
            // The flag is cleared before sending, so each request yields one broadcast however
            // many times it was set.
            SendUpdateBroadcast = false;

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sydeza.finance.UpdateDataBroadcast"));
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Saves only an open, modified, writable database, the same condition used when the UI is
        // hidden.
        if (DataBase.IsOpened() && DataBase.IsModified() && !DataBase.IsReadOnly()) {
            new DataBase.SaveDataBaseTask().execute();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only these two levels count as going to the background; other trim levels do nothing
        // here.
        if (TRIM_MEMORY_UI_HIDDEN == level || TRIM_MEMORY_COMPLETE == level) {
            AppInBackgound = true;

            StopAutomaticSync();
            DataBase.LastDate = DataBase.CurrentDate();

            if (DataBase.IsOpened()) {
                int lockTimeout = DataBase.Preferences.getInt("com.sydeza.finance.LockTimeout", 0);
                // The deadline is the current time plus the timeout in milliseconds, for example
                // 60000 gives a time one minute from now; a timeout of 0 stores nothing.
                if (lockTimeout > 0) {
                    Preferences.edit().putLong("com.sydeza.finance.InactiveTimeStamp",
                            new Date().getTime() + lockTimeout).apply();
                }

                if (DataBase.IsModified() && !DataBase.IsReadOnly()) {
                    new DataBase.SaveDataBaseTask().execute();
                }
                updateExrates();
                updateSMSProviders();
            }
            updateSale();
        }
    }

    private void updateExrates() {
        // Requires either an active store subscription or a subscription expiration date still in
        // the future, plus an open writable database.
        if ((storeManager.isSubscriptionActive() ||
                DataBase.syncGetSubscriptionExpirationDate().getTime() > DataBase.CurrentDate().getTime() ) &&
                DataBase.IsOpened() && !DataBase.IsReadOnly()) {
            if (DataBase.Preferences.getBoolean("AutomaticExrateUpdate", true)) {
                long lastUpdate = DataBase.Preferences.getLong("LastExrateUpdate", 0);
                // Runs at most once per 12 hours (43,200,000 ms) after the last recorded update,
                // and the non-null task field blocks a second download while one is pending.
                if (new Date().getTime() - lastUpdate > 43_200_000 && DataBase.mUpdateExRatesTask == null) {
                    DataBase.mUpdateExRatesTask = new DataBase.UpdateExRatesTask(true, false);
                    new DataBase.DownloadExRatesThread().start();
                }
            }
        }
    }

    private void updateSMSProviders() {
        Set<String> providersList = new ArraySet<>(
                SydezaFinanceApplication.Preferences.getStringSet("SMSProvidersList", new ArraySet<String>()));
        // The stored set is copied before iterating; the loop stops at the first enabled provider,
        // so at most one download starts per call however many are enabled, and none when all are
        // disabled, and the one-day check uses a single shared timestamp rather than one per
        // provider.
        for (String s : new ArrayList<>(providersList)) {
            SMSProvider provider = new SMSProvider(s);
            if (!provider.Enabled) continue;
            long lastUpdate = SydezaFinanceApplication.Preferences.getLong("com.sydeza.finance.LastSMSProvidersUpdate", 0);
            if (new Date().getTime() - lastUpdate > Utils.MILSEC_PER_DAY) {
                new DataBase.DownloadProvidersThread(null).start();
            }
            break;
        }
    }

    private void updateSale() {
        long lastSale = Preferences.getLong("com.sydeza.finance.OfferLastCheck", 0);
        // Skipped for premium users; the check time is stored before the download starts, so a
        // failed download waits another day (86,400,000 ms) before retrying.
        if (!storeManager.isPremiumEnabled() && new Date().getTime() - lastSale > 86_400_000) {
            Preferences.edit().putLong("com.sydeza.finance.OfferLastCheck", new Date().getTime()).apply();
            new DownloadSaleThread().start();
        }
    }

    public void StartAutomaticSync() {
        if (DataBase.IsOpened()) {
            // A non-null LongPollThread marks sync as running, so repeated resumes start no second
            // set of threads.
            if (DataBase.IsAutoSyncEnabled() && DataBase.DropboxClient != null && Dropbox.LongPollThread == null) {
                new Dropbox.UploadFilesThread().start();
                new Dropbox.DownloadAndSyncThread(null, false).start();
                Dropbox.LongPollThread = new Dropbox.LongPollThread();
                Dropbox.LongPollThread.start();
            }
        }
    }

    public void StopAutomaticSync() {
        // Only the long-poll thread is interrupted; the upload and download threads started with
        // it are left alone, and clearing the field lets the next StartAutomaticSync launch a new
        // set.
        if (Dropbox.LongPollThread != null) {
            Dropbox.LongPollThread.interrupt();
            Dropbox.LongPollThread = null;
        }
    }

    public static void UploadAutoSyncData() {
        // A read-only database never exports changes.
        if (!DataBase.IsReadOnly()) {
            new ExportAutoSyncDataTask().execute();
        }
    }

    private static class ExportAutoSyncDataTask extends AsyncTask<Void, Void, Void> {

        @Override protected Void doInBackground(Void... params) {
            String fileName = DataBase.CacheFolder + File.separator + DataBase.FileName;
            ArrayList<String> fileList = DataBase.getLocalParts();

            // The full database file must exist before parts are added, so the first export
            // creates it.
            if (!new File(fileName).exists()) DataBase.SaveAs(fileName);

            Random generator = new Random();
            // The limit is randomized between 64 and 95 parts: with nextInt returning 10 the
            // threshold is 74, so 75 local parts trigger a full save.
            if (fileList.size() > generator.nextInt(MAX_AUTOSYNC_PARTS) + (MAX_AUTOSYNC_PARTS * 2)) {
                // too many parts: save the full database
                DataBase.SaveAs(fileName);
                // remove old local parts
                ArrayList<String> filesForDelete = new ArrayList<>();
                // Entries from index 32 to the end are deleted locally and, when sync is on,
                // remotely, leaving the first 32 parts in the list untouched.
                for (int i = MAX_AUTOSYNC_PARTS; i < fileList.size(); i++) {
                    new File(DataBase.CacheFolder + File.separator + fileList.get(i)).delete();
                    filesForDelete.add(fileList.get(i));
                }
                // upload the full database as main and delete the old parts from Dropbox
                if (DataBase.IsAutoSyncEnabled() && DataBase.DropboxClient != null) {
                    // The full save is copied into the upload folder under the name main.
                    Utils.copyFile(fileName,
                            DataBase.uploadFolder() + File.separator + "main");
                    new Dropbox.DeleteFilesThread(filesForDelete).start();
                }
            }

            // export new changes as a part and upload it
            if (DataBase.HasAutoSyncData()) {
                // The part name joins the database ID and a timestamp with a dot, so each part is
                // named by its database and time.
                String part = DataBase.GetID() + "." + DataBase.TimeStamp();
                DataBase.ExportAutoSyncData(DataBase.CacheFolder + File.separator + part);
                Log.d("DataBase", "export part: " + DataBase.CacheFolder + File.separator + part);
                // The part is always written to the cache folder, but is copied for upload only
                // when auto-sync is enabled and a client exists.
                if (DataBase.IsAutoSyncEnabled() && DataBase.DropboxClient != null) {
                    Utils.copyFile(DataBase.CacheFolder + File.separator + part, DataBase.uploadFolder() + File.separator + part);
                    new Dropbox.UploadFilesThread().start();
                }
            }
            return null;
        }
    }

    public static class DownloadSaleThread extends Thread {

        public DownloadSaleThread() {
        }

        @Override public void run() {
            URLConnection connection = null;
            BufferedReader reader = null;
            try {
                // The server base comes from a system property when set, with a built-in default,
                // and both timeouts are 5 seconds.
                URL url = new URL(System.getProperty("com.sydeza.finance.downloadServer", "https://www.finance-vendor.example") + "/downloads/sale.json");
                connection = url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Lines are joined without separators, which the JSON parser does not need.
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) buffer.append(line);

                // parse JSON object
                String lang = Locale.getDefault().getLanguage();
                JSONObject jsObject = new JSONObject(buffer.toString());
                // The offer for the device language is used when present, otherwise the English
                // one; within it the pro or regular Android entry is picked and stored as a JSON
                // string.
                if (jsObject.has(lang)) jsObject = jsObject.getJSONObject(lang);
                else jsObject = jsObject.getJSONObject("en");
                jsObject = jsObject.getJSONObject(Utils.isProVersion() ? "android_pro" :"android");
                Preferences.edit().putString("com.sydeza.finance.current_offer", jsObject.toString()).apply();

            } catch (Exception e) {
                // Any failure, including a network error or a missing JSON key, is only logged and
                // leaves the stored offer unchanged.
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
