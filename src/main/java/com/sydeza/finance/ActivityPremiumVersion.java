/*
 * Shows the store screen where the user buys a one-time premium unlock or a monthly or yearly
 * subscription, using product details already loaded into the application-wide StoreManager.
 * onCreate fills titles and prices from those SkuDetails, shows a time-limited offer read as JSON
 * from preferences, and hides the cards for whatever is already owned. Button clicks go through
 * onClick to startPurchase, which hands the chosen product to StoreManager. While resumed, the
 * activity listens for a local purchase-completed broadcast and closes itself when one arrives.
 */
package com.sydeza.finance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sydeza.finance.utils.StoreManager;
import com.sydeza.finance.utils.Utils;
import com.android.billingclient.api.SkuDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPremiumVersion extends AppCompatActivity implements View.OnClickListener {

    /**
     * Buy buttons; all three use this activity as their click listener and are told apart by view
     * id in onClick.
     */
    Button buttonMonthly, buttonPremium, buttonYearly;
    TextView premiumTitle, monthlyTitle, yearlyTitle;
    TextView monthlyDescription, yearlyDescription;
    TextView premiumPrice, monthlyPrice, yearlyPrice;
    TextView offerText, offerDiscount;

    /**
     * The receiver is registered only between onResume and onPause. A purchase-completed broadcast
     * therefore closes this screen only while it is in the foreground.
     */
    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.sydeza.finance.PurchaseCompletedBroadcast"));
        super.onResume();
    }
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }
    /**
     * The intent's content is not read, so any broadcast matching the purchase-completed filter
     * closes the screen.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish(); // close once the purchase is completed
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_version);

        // Its premium and subscription flags choose the toolbar title, the close-button text and
        // which cards stay visible.
        StoreManager storeManager = SydezaFinanceApplication.storeManager;

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(storeManager.isPremiumEnabled() ? R.string.loc_96: R.string.loc_1065);
        mToolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.textColorPrimary));
        mToolbar.setNavigationIcon(R.drawable.ic_close_grey600_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button buttonClose = (Button) findViewById(R.id.button_close);
        buttonClose.setText(storeManager.isPremiumEnabled() ? R.string.loc_8: R.string.loc_9007);
        buttonPremium = (Button) findViewById(R.id.buy_premium);
        buttonMonthly = (Button) findViewById(R.id.buy_monthly);
        buttonYearly = (Button) findViewById(R.id.buy_yearly);

        premiumTitle = (TextView) findViewById(R.id.premium_title);
        monthlyTitle = (TextView) findViewById(R.id.monthly_title);
        yearlyTitle = (TextView) findViewById(R.id.yearly_title);
        monthlyDescription = (TextView) findViewById(R.id.monthly_description);
        yearlyDescription = (TextView) findViewById(R.id.yearly_description);
        premiumPrice = (TextView) findViewById(R.id.premium_price);
        monthlyPrice = (TextView) findViewById(R.id.monthly_price);
        yearlyPrice = (TextView) findViewById(R.id.yearly_price);

        offerText = (TextView) findViewById(R.id.offer);
        offerDiscount = (TextView) findViewById(R.id.discount);

        // A product's details may still be null if the store has not loaded them. Its title and
        // price then keep the layout's text, and its buy button does nothing because startPurchase
        // ignores null.
        if(storeManager.premiumVersion != null) {
            SkuDetails sku = storeManager.premiumVersion;
            premiumTitle.setText(sku.getDescription());
            premiumPrice.setText(sku.getPrice());
        }
        if(storeManager.monthlySubscription != null) {
            SkuDetails sku = storeManager.monthlySubscription;
            monthlyTitle.setText(sku.getDescription());
            monthlyPrice.setText(sku.getPrice());
        }
        if(storeManager.yearlySubscription != null){
            SkuDetails sku = storeManager.yearlySubscription;
            yearlyTitle.setText(sku.getDescription());
            yearlyPrice.setText(sku.getPrice());
        }

        // The offer is a JSON string with start, finish, title and discount fields. Dates are
        // parsed as day.month.year in GMT, so each bound is midnight GMT at the start of that day:
        // the offer ends as its finish day begins, not at the end of that day.
        try {
            String offer = SydezaFinanceApplication.Preferences.getString("com.sydeza.finance.current_offer", null);
            if (offer != null) {
                JSONObject jsonOffer =  new JSONObject(offer);
                String strStart = jsonOffer.getString("start");
                String strFinish = jsonOffer.getString("finish");
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date start = dateFormat.parse(strStart);
                Date finish = dateFormat.parse(strFinish);
                // Both bounds are strict, so the offer shows only when now is after start and
                // before finish. Otherwise, or when no offer is stored, the two offer views keep
                // their layout visibility.
                if (start.before(new Date()) &&  finish.after(new Date())) {
                    offerText.setText(jsonOffer.getString("title"));
                    offerDiscount.setText(jsonOffer.getString("discount"));
                    offerText.setVisibility(View.VISIBLE);
                    offerDiscount.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException | ParseException e) {
            // Malformed JSON, a missing field or a date not matching the pattern ends up here. The
            // error is only logged, and the screen stays open.
            e.printStackTrace();
        }

        // Premium and subscription are independent. Owning premium hides only its card and
        // message, and an active subscription hides both subscription cards and their message.
        findViewById(R.id.premium_message).setVisibility(storeManager.isPremiumEnabled() ? View.GONE: View.VISIBLE);
        findViewById(R.id.premium_card).setVisibility(storeManager.isPremiumEnabled() ? View.GONE: View.VISIBLE);
        findViewById(R.id.subscription_message).setVisibility(storeManager.isSubscriptionActive() ? View.GONE: View.VISIBLE);
        findViewById(R.id.monthly_card).setVisibility(storeManager.isSubscriptionActive() ? View.GONE: View.VISIBLE);
        findViewById(R.id.yearly_card).setVisibility(storeManager.isSubscriptionActive() ? View.GONE: View.VISIBLE);

        buttonPremium.setOnClickListener(this);
        buttonMonthly.setOnClickListener(this);
        buttonYearly.setOnClickListener(this);
        buttonClose.setOnClickListener(this);
        findViewById(R.id.button_privacy).setOnClickListener(this);
        findViewById(R.id.button_terms).setOnClickListener(this);
    }

    /**
     * Wraps the base context with the language and country saved in preferences before resources
     * are built, so strings loaded later follow that choice. An unset preference is passed as an
     * empty string.
     */
    @Override
    protected void attachBaseContext(Context context) {
        SharedPreferences preferences = SydezaFinanceApplication.Preferences;
        super.attachBaseContext(Utils.SetLanguage(context,
                preferences.getString("ApplicationLanguage", ""),
                preferences.getString("ApplicationLanguageCountry", "")));
    }

    /**
     * StoreManager returns an int code, and any nonzero code is shown in a short toast after the
     * error text; for example, code 7 gives the message followed by " (7)". Success needs no
     * handling here because completion arrives later through the broadcast receiver.
     */
    void startPurchase(SkuDetails skuDetails) {
        if (skuDetails != null) {
            StoreManager storeManager = SydezaFinanceApplication.storeManager;
            int responseCode =  storeManager.startPurchase(ActivityPremiumVersion.this, skuDetails);
            if (responseCode != 0) {
                Toast.makeText(ActivityPremiumVersion.this, getResources().getString(R.string.loc_9018) +
                        " (" + String.valueOf(responseCode) +")", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The buy buttons read their product from StoreManager at click time, so details loaded after
     * onCreate still reach startPurchase. Close acts like back, and privacy and terms open their
     * web pages in an external viewer.
     */
    @Override
    public void onClick(View v) {
        StoreManager storeManager = SydezaFinanceApplication.storeManager;
        switch (v.getId()) {
            case R.id.buy_monthly:
                startPurchase(storeManager.monthlySubscription);
                break;
            case R.id.buy_yearly:
                startPurchase(storeManager.yearlySubscription);
                break;
            case R.id.buy_premium:
                startPurchase(storeManager.premiumVersion);
                break;
            case R.id.button_close:
                onBackPressed();
                break;
            case R.id.button_privacy:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy-policy.html")));
                break;
            case R.id.button_terms:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/terms-of-service.html")));
                break;
        }
    }

    /**
     * Handles the home menu id by finishing directly, without going through onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
