/*
 * Lock screen that asks for the active user's password before letting the app continue. OK
 * compares the typed text with the stored password; on a match it clears the inactivity timestamp
 * and finishes. Close shuts the database, forgets the last file, user and timestamp, and opens the
 * file browser. User ID 0 uses the admin password and hint. The User object is saved in the
 * instance state, so recreation does not query the database again.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.User;
import com.sydeza.finance.utils.Utils;

public class ActivityLockScreen extends AppCompatActivity implements View.OnClickListener {

    private EditText Password;
    private User User;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);

        Password = findViewById(R.id.password);
        TextView hint = findViewById(R.id.hint);
        TextView fileName = findViewById(R.id.file_name);
        ImageView icon = findViewById(R.id.icon);
        TextView name = findViewById(R.id.user_name);

        findViewById(R.id.user_account).setVisibility(Utils.isProVersion() ? View.VISIBLE : View.GONE);

        if (savedInstanceState == null) {
            User = DataBase.GetUser(DataBase.GetActiveUserID());
            // User 0 takes the admin password and hint.
            if (User.ID() == 0) {
                User.Password = DataBase.GetAdminPassword();
                User.PasswordHint = DataBase.GetAdminPasswordHint();
            }
        } else User = (com.sydeza.finance.database.User) savedInstanceState.getSerializable("User");

        // Drops the extension from any case of ".PFD", so "Budget.pfd" shows as "Budget".
        if (DataBase.FileName != null && DataBase.FileName.toUpperCase().endsWith(".PFD"))
            fileName.setText(DataBase.FileName.substring(0, DataBase.FileName.length() - 4));
        else fileName.setText(DataBase.FileName);

        if (User.ID() == 0) {
            hint.setText(DataBase.GetAdminPasswordHint());
            icon.setImageResource(R.drawable.ic_account_grey600_36dp);
            name.setText(getResources().getString(R.string.loc_26));
        } else {
            hint.setText(User.PasswordHint);
            icon.setImageBitmap(Utils.getImageBitmap(getAssets(), User.ImageIndex));
            name.setText(User.Name);
        }

        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_close).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("User", User);
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Wraps the base context with the stored language and country before any view is created.
        SharedPreferences Preferences = SydezaFinanceApplication.Preferences;
        String language = Preferences.getString("ApplicationLanguage", "");
        String country = Preferences.getString("ApplicationLanguageCountry", "");
        super.attachBaseContext(Utils.SetLanguage(newBase, language, country));
    }

    @Override
    public void onBackPressed() {
        // Back moves the task to the background instead of finishing, so Back cannot dismiss the
        // lock.
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_close:
                DataBase.Close();
                SydezaFinanceApplication.Preferences.edit().remove("com.sydeza.finance.LastDataBaseFile").remove("LastUserID").remove("com.sydeza.finance.InactiveTimeStamp").apply();
                Intent intentFBrowser = new Intent(this, ActivityFileBrowser.class);
                // CLEAR_TOP removes the activities above an existing file browser instance.
                intentFBrowser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentFBrowser);
                break;
            case R.id.button_ok:
                // A plain string comparison; a wrong entry shows a message and empties the field
                // for another try.
                if (User.Password.equals(Password.getText().toString())) {
                    SydezaFinanceApplication.Preferences.edit().remove("com.sydeza.finance.InactiveTimeStamp").apply();
                    finish();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.loc_1058), Toast.LENGTH_SHORT).show();
                    Password.setText("");
                }
                break;
        }
    }
}
