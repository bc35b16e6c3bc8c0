/*
 * Builds each setting control from its stored value and writes every change back at once with
 * apply, so there is no save step. The SMS import switch also registers SmsBroadcastReceiver,
 * asking for READ_SMS and RECEIVE_SMS first when they are missing. onRequestPermissionsResult
 * either registers the receiver or turns the switch back off. The template field round-trips
 * through ActivityChooseTemplate and onActivityResult, and the lock timeout spinner maps positions
 * to LOCK_TIMEOUTS. A language change stores language and country, applies them and recreates the
 * screen.
 */
package com.sydeza.finance;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.SmsBroadcastReceiver;
import com.sydeza.finance.utils.Utils;

import java.util.Locale;

/**
 * The settings that the code reads and nothing else writes, each in the store of its reader: the
 * language in the app-wide SydezaFinanceApplication.Preferences, the rest in the open base's
 * DataBase.Preferences. The admin password and its hint live in the base itself.
 */
public class ActivitySettings extends BaseActivity {
    /**
     * Milliseconds, as SydezaFinanceApplication reads them; 0 never locks and 1 locks on every
     * return from the background.
     */
    static final int[] LOCK_TIMEOUTS = {0, 1, 60000, 300000, 900000, 1800000, 3600000};

    /**
     * Request codes told apart in onActivityResult and onRequestPermissionsResult.
     */
    static final int CHOOSE_TEMPLATE = 1;
    static final int REQUEST_SMS_PERMISSIONS = 2;

    private SwitchCompat mSMSImport;
    private EditText mTemplateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_90103);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        mSMSImport = findViewById(R.id.sms_import);
        // Only reflects the stored flag; the receiver is not registered here, even when the flag
        // is on.
        mSMSImport.setChecked(DataBase.Preferences.getBoolean(Utils.SMS_IMPORT_ENABLED, false));
        mSMSImport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The flag is saved before the permission outcome is known. If permission is
                // refused, setChecked(false) later changes the state, which fires this listener
                // again and saves false.
                DataBase.Preferences.edit().putBoolean(Utils.SMS_IMPORT_ENABLED, checked).apply();
                // The receiver can only be registered once both permissions are granted.
                if (checked) {
                    if (SmsBroadcastReceiver.isSmsPermissionGranted(ActivitySettings.this))
                        SmsBroadcastReceiver.RegisterReceiver();
                    else
                        ActivityCompat.requestPermissions(ActivitySettings.this,
                                new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, REQUEST_SMS_PERMISSIONS);
                }
            }
        });

        mTemplateText = findViewById(R.id.template);
        mTemplateText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The chosen template's ID comes back in onActivityResult under
                // Utils.SCHEDULE_TRANSACTION_ID_MESSAGE.
                startActivityForResult(new Intent(ActivitySettings.this, ActivityChooseTemplate.class), CHOOSE_TEMPLATE);
            }
        });
        displayTemplate();

        Spinner lockTimeout = findViewById(R.id.lock_timeout);
        // Seven labels, one for each LOCK_TIMEOUTS entry in the same order, so spinner position i
        // stores LOCK_TIMEOUTS[i].
        lockTimeout.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{
                getString(R.string.loc_90619), getString(R.string.loc_90620), getString(R.string.loc_90621),
                getString(R.string.loc_90622), getString(R.string.loc_90623), getString(R.string.loc_90624),
                getString(R.string.loc_90625)}));
        int timeout = DataBase.Preferences.getInt(Utils.LOCK_TIMEOUT, 0);
        // Finds the position of the stored milliseconds: 300000 selects position 3. A value not in
        // the table matches nothing, and the spinner keeps its first entry.
        for (int i = 0; i < LOCK_TIMEOUTS.length; i++)
            if (LOCK_TIMEOUTS[i] == timeout)
                lockTimeout.setSelection(i);
        lockTimeout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DataBase.Preferences.edit().putInt(Utils.LOCK_TIMEOUT, LOCK_TIMEOUTS[position]).apply();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        final EditText password = findViewById(R.id.password);
        final EditText passwordHint = findViewById(R.id.password_hint);
        // Fills the hint only on a fresh start; after recreation the EditText restores whatever
        // text it held.
        if (savedInstanceState == null)
            passwordHint.setText(DataBase.GetAdminPasswordHint());
        View setPassword = findViewById(R.id.button_set_password);
        // In a read-only base the fields remain editable, but the button that writes them is
        // disabled.
        setPassword.setEnabled(!DataBase.IsReadOnly());
        setPassword.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                DataBase.InitUndo(DataBase.UNDO_EDIT);
                // Both fields are passed exactly as typed, empty strings included. Afterwards only
                // the password field is cleared, and the hint stays.
                DataBase.SetPassword(password.getText().toString(), passwordHint.getText().toString());
                SydezaFinanceApplication.UploadAutoSyncData();
                password.setText("");
                Toast.makeText(ActivitySettings.this, R.string.loc_90629, Toast.LENGTH_SHORT).show();
            }
        });

        SwitchCompat exrates = findViewById(R.id.automatic_exrate_update);
        // Defaults to on when nothing is stored, unlike the other two switches here.
        exrates.setChecked(DataBase.Preferences.getBoolean(Utils.AUTOMATIC_EXRATE_UPDATE, true));
        exrates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
                DataBase.Preferences.edit().putBoolean(Utils.AUTOMATIC_EXRATE_UPDATE, checked).apply();
            }
        });

        SwitchCompat showHidden = findViewById(R.id.show_hidden_accounts);
        // Defaults to off when nothing is stored.
        showHidden.setChecked(DataBase.Preferences.getBoolean(Utils.SHOW_HIDDEN_ACCOUNTS, false));
        showHidden.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
                DataBase.Preferences.edit().putBoolean(Utils.SHOW_HIDDEN_ACCOUNTS, checked).apply();
                // The lists reload when the next screen resumes.
                SydezaFinanceApplication.SendUpdateBroadcast = true;
            }
        });

        // Entry 0 keeps the system language; the others follow Utils.Languages, each named in
        // its own language.
        String[] languages = new String[Utils.Languages.length + 1];
        languages[0] = getString(R.string.loc_90633);
        // Empty strings mean no language was chosen; they match entry 0, which is why selected
        // starts at 0.
        final String language = SydezaFinanceApplication.Preferences.getString(Utils.APP_LANGUAGE, "");
        final String country = SydezaFinanceApplication.Preferences.getString(Utils.APP_LANGUAGE_COUNTRY, "");
        int selected = 0;
        for (int i = 0; i < Utils.Languages.length; i++) {
            String[] entry = Utils.Languages[i];
            // Each entry holds a language code and an optional country code; a one-element entry
            // gives a locale with an empty country.
            Locale locale = new Locale(entry[0], entry.length > 1 ? entry[1] : "");
            String name = locale.getDisplayName(locale);
            // getDisplayName may start in lower case, so the first letter is raised using that
            // language's own case rules.
            languages[i + 1] = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
            // An entry is selected only when both the language and the country match the stored
            // values; if several match, the last one wins.
            if (entry[0].equals(language) && locale.getCountry().equals(country))
                selected = i + 1;
        }
        Spinner languageSpinner = findViewById(R.id.language);
        languageSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, languages));
        languageSpinner.setSelection(selected);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 maps back to empty language and country, and position p maps to
                // Utils.Languages[p - 1].
                String newLanguage = position == 0 ? "" : Utils.Languages[position - 1][0];
                String newCountry = position == 0 || Utils.Languages[position - 1].length < 2 ? "" : Utils.Languages[position - 1][1];
                // Choosing the language already in effect does nothing. This also keeps a
                // selection event for the value already shown from storing it and recreating the
                // screen again.
                if (newLanguage.equals(language) && newCountry.equals(country))
                    return;
                SydezaFinanceApplication.Preferences.edit()
                        .putString(Utils.APP_LANGUAGE, newLanguage)
                        .putString(Utils.APP_LANGUAGE_COUNTRY, newCountry)
                        .apply();
                // The system language needs a restart; a chosen one applies to the screens made
                // from now on, this one included.
                Utils.SetLanguage(getApplicationContext(), newLanguage, newCountry);
                // Rebuilds this screen so its texts come from the new locale; onCreate then
                // rereads the stored language and country.
                recreate();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void displayTemplate() {
        // Shows the name for the stored default template ID, or for 0 when none is stored.
        mTemplateText.setText(ActivityChooseTemplate.getTemplateName(DataBase.Preferences.getLong(Utils.DEFAULT_TEMPLATE_ID, 0)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled choice keeps the old default template.
        if (requestCode == CHOOSE_TEMPLATE && resultCode == RESULT_OK) {
            DataBase.Preferences.edit().putLong(Utils.DEFAULT_TEMPLATE_ID,
                    data.getLongExtra(Utils.SCHEDULE_TRANSACTION_ID_MESSAGE, 0)).apply();
            displayTemplate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the superclass call above.
        if (requestCode != REQUEST_SMS_PERMISSIONS)
            return;
        // Starts false for an empty result array, which Android delivers when the request is
        // interrupted. It then ANDs in each result, so one denied permission is enough to fail.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        // Without the permissions no SMS can be read, so the switch goes back off.
        if (granted)
            SmsBroadcastReceiver.RegisterReceiver();
        else
            mSMSImport.setChecked(false);
    }
}
