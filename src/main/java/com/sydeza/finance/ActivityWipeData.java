/*
 * Lets the user pick which kinds of data to erase with seven switches and erases them after a
 * confirmation dialog. On confirmation the switch states are read and passed in order as the first
 * seven of eight booleans to DataBase.WipeData, which runs on a background AsyncTask. The cache
 * folder is then deleted and the screen closed right away on the UI thread, without waiting for
 * the wipe to finish.
 */
package com.sydeza.finance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

import java.io.File;

public class ActivityWipeData extends BaseActivity {

    /**
     * Each switch maps by its position to one argument of DataBase.WipeData, so the order in the
     * execute call must match the order WipeDataTask reads its params.
     */
    SwitchCompat Accounts;
    SwitchCompat Categories;
    SwitchCompat Transactons;
    SwitchCompat Templates;
    SwitchCompat Loans;
    SwitchCompat Budget;
    SwitchCompat Users;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wipe_data);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_83);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Accounts = findViewById(R.id.accounts);
        Categories = findViewById(R.id.categories);
        Transactons = findViewById(R.id.transactions);
        Templates = findViewById(R.id.templates);
        Loans = findViewById(R.id.loans);
        Budget = findViewById(R.id.budget);
        Users = findViewById(R.id.users);

        Button wipeDataButton = findViewById(R.id.wipe_data);
        // The red color is multiplied into the existing background, tinting the button while
        // keeping its shape.
        wipeDataButton.getBackground().setColorFilter(getResources().getColor(R.color.colorRed), PorterDuff.Mode.MULTIPLY);
        wipeDataButton.setTextColor(getResources().getColor(android.R.color.white));
        wipeDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityWipeData.this);
                builder.setTitle(getResources().getString(R.string.loc_83));
                builder.setMessage(getResources().getString(R.string.loc_84));
                builder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The final false is always passed as the eighth flag; no switch controls
                        // it.
                        new WipeDataTask().execute(
                                Accounts.isChecked(),
                                Categories.isChecked(),
                                Transactons.isChecked(),
                                Templates.isChecked(),
                                Loans.isChecked(),
                                Budget.isChecked(),
                                Users.isChecked(),
                                false
                        );
                        // This runs as soon as execute returns, so the cache folder is removed
                        // while the background wipe may still be running.
                        Utils.deleteRecursive(new File(DataBase.CacheFolder));
                        finish();
                    }
                });
                // A null listener makes the negative button just dismiss the dialog, and
                // setCancelable lets the back key do the same.
                builder.setNegativeButton(R.string.loc_2, null);
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Being a static nested class, the task holds no reference to the activity, which has already
     * finished when it runs; params must hold all eight flags in WipeData's order, since each is
     * read by index.
     */
    private static class WipeDataTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            DataBase.WipeData(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7]);
            return null;
        }
    }
}
