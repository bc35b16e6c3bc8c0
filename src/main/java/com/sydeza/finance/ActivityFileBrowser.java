package com.sydeza.finance;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.User;
import com.sydeza.finance.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher: creates a new base from the template, opens one picked with the system's document
 * picker or downloaded from the cloud, and goes on to the main screen. It stays at the bottom of
 * the task, so closing a base (CLEAR_TOP) comes back here.
 */
public class ActivityFileBrowser extends AppCompatActivity implements View.OnClickListener {
    private static final int CREATE_FILE = 1;
    private static final int OPEN_FILE = 2;
    private static final int OPEN_CLOUD = 3;

    /**
     * When the cloud browser was started: the file it downloads is the newest one since then.
     */
    private long mCloudStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser);

        findViewById(R.id.button_new).setOnClickListener(this);
        findViewById(R.id.button_open).setOnClickListener(this);
        findViewById(R.id.button_cloud).setOnClickListener(this);

        if (savedInstanceState != null)
            mCloudStarted = savedInstanceState.getLong("mCloudStarted");
        else if (DataBase.IsOpened()) {
            // The start reopened the last base and user.
            lockWithPassword();
            startActivity(new Intent(this, ActivityAccounts.class));
        }
        else if (!SydezaFinanceApplication.Preferences.getBoolean("AppPresented", false))
            startActivity(new Intent(this, ActivityPresentation.class));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences Preferences = SydezaFinanceApplication.Preferences;
        super.attachBaseContext(Utils.SetLanguage(newBase, Preferences.getString("ApplicationLanguage", ""), Preferences.getString("ApplicationLanguageCountry", "")));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("mCloudStarted", mCloudStarted);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.button_new:
                intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name) + ".pfd");
                startActivityForResult(intent, CREATE_FILE);
                break;
            case R.id.button_open:
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, OPEN_FILE);
                break;
            case R.id.button_cloud:
                mCloudStarted = System.currentTimeMillis();
                startActivityForResult(new Intent(this, ActivityCloudBrowser.class), OPEN_CLOUD);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPEN_CLOUD) {
            // The cloud browser finishes after saving <name>.pfd into the files folder.
            File downloaded = null;
            File[] files = getFilesDir().listFiles();
            for (File file : files != null ? files : new File[0])
                if (file.getName().toUpperCase().endsWith(".PFD") && file.lastModified() >= mCloudStarted / 1000 * 1000
                        && (downloaded == null || file.lastModified() > downloaded.lastModified()))
                    downloaded = file;
            // It syncs with the copy it came from, through the account signed in to download it.
            if (downloaded != null) {
                openDataBase(Uri.fromFile(downloaded), DataBase.ERR_OK);
                if (DataBase.IsOpened())
                    ActivityCloudBrowser.setupSync(Auth.getOAuth2Token());
            }
        } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // The base is saved back to the document and reopened on the next start.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            openDataBase(uri, requestCode == CREATE_FILE ? createDataBase(uri) : DataBase.ERR_OK);
        }
    }

    /**
     * Writes a new base made from the template asset to the document.
     */
    private int createDataBase(Uri uri) {
        try {
            InputStream template = getAssets().open("template.pfd");
            int err = DataBase.New(template);
            template.close();
            if (err == DataBase.ERR_OK) {
                OutputStream stream = getContentResolver().openOutputStream(uri);
                err = DataBase.SaveToStream(stream);
                stream.close();
            }
            return err;
        } catch (Exception e) {
            e.printStackTrace();
            return DataBase.ERR_NOFILE;
        }
    }

    private void openDataBase(final Uri uri, int err) {
        if (err == DataBase.ERR_OK)
            err = DataBase.Open(uri);
        if (err != DataBase.ERR_OK) {
            DataBase.Close();
            Toast.makeText(this, DataBase.DecodeError(err, this), Toast.LENGTH_LONG).show();
            return;
        }

        // A base with several users asks which one goes on; the lock screen asks for their password.
        final User[] users = DataBase.GetUsers(false);
        if (users.length > 1) {
            String[] names = new String[users.length];
            for (int i = 0; i < users.length; i++)
                names[i] = users[i].Name;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.loc_35920)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAsUser(uri, users[which].ID());
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            DataBase.Close();
                        }
                    })
                    .show();
        } else
            openAsUser(uri, DataBase.GetActiveUserID());
    }

    private void openAsUser(Uri uri, long userID) {
        DataBase.ActivateUser(userID);
        SydezaFinanceApplication.Preferences.edit()
                .putString("com.sydeza.finance.LastDataBaseFile", uri.toString())
                .putLong("LastUserID", userID)
                .apply();
        lockWithPassword();
        startActivity(new Intent(this, ActivityAccounts.class));
    }

    /**
     * A password of the active user makes the main screen show the lock screen as soon as it
     * resumes.
     */
    private static void lockWithPassword() {
        long userID = DataBase.GetActiveUserID();
        String password = (userID == 0) ? DataBase.GetAdminPassword() : DataBase.GetUser(userID).Password;
        if (!TextUtils.isEmpty(password))
            SydezaFinanceApplication.Preferences.edit().putLong("com.sydeza.finance.InactiveTimeStamp", 0).apply();
    }
}
