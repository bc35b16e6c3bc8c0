/*
 * Shows an about screen with the app name, installed version and links to support, homepage and
 * license info, localized through the stored language choice. attachBaseContext runs before
 * onCreate, so every string loaded while building the screen already uses that language. One click
 * handler serves all four link rows.
 */
package com.sydeza.finance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sydeza.finance.utils.Utils;

public class ActivityAbout extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		Toolbar Toolbar = (Toolbar) findViewById(R.id.toolbar);
		Toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		// Setting the title after setNavigationIcon is enough here because the toolbar is used
		// standalone and is not installed as the action bar.
		Toolbar.setTitle(R.string.loc_10000);
		Toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView)findViewById(R.id.app_name)).setText(Utils.isProVersion()? "Sydeza Finance Pro" : "Sydeza Finance");
		try {
			// Flag 0 asks for no extra package data; versionName is filled in either way.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			if(info != null)
				((TextView)findViewById(R.id.version)).setText(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		findViewById(R.id.support).setOnClickListener(this);
		findViewById(R.id.homepage).setOnClickListener(this);
		findViewById(R.id.chart_license).setOnClickListener(this);
		findViewById(R.id.icons_license).setOnClickListener(this);
		// The translation credit row stays hidden for any locale whose loc_10002 string is empty.
		findViewById(R.id.translation_info).setVisibility(getResources().getString(R.string.loc_10002).isEmpty() ? View.GONE : View.VISIBLE);
	}
	@Override
	protected void attachBaseContext(Context newBase) {
		// The stored language and country are read here and handed to Utils.SetLanguage, so the
		// rest of the activity resolves resources through the context it returns.
		SharedPreferences p = SydezaFinanceApplication.Preferences;
		super.attachBaseContext(Utils.SetLanguage(newBase, p.getString("ApplicationLanguage", ""), p.getString("ApplicationLanguageCountry", "")));
	}
	@Override
	public void onClick(View v) {
		// Clicks on ids not listed here fall through and do nothing.
		switch (v.getId()) {
			case R.id.support:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getSupportURL())));
				break;
			case R.id.chart_license: {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(getResources().getString(R.string.charting_lib_license));
				// A positive button with a null listener only dismisses the dialog.
				dialog.setPositiveButton(R.string.loc_1, null);
				// The five license parts are joined with a blank line between each, in resource
				// order 1 to 5.
				dialog.setMessage(getResources().getString(R.string.charting_lib_license1) + "\n\n" +
						getResources().getString(R.string.charting_lib_license2) + "\n\n" +
						getResources().getString(R.string.charting_lib_license3) + "\n\n" +
						getResources().getString(R.string.charting_lib_license4) + "\n\n" +
						getResources().getString(R.string.charting_lib_license5));
				dialog.create().show();
				break;
			}
			case R.id.icons_license:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://icons8.com")));
				break;
			case R.id.homepage:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getSiteUrl())));
				break;
		}
	}
}
