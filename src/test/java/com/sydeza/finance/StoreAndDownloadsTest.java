/*
 * Tests the premium screen and the store manager where no real store exists, and three downloads
 * served by a local DownloadServer: exchange rates, the SMS provider catalogue and a sale offer. A
 * system property points the app at that server. It is set once before the class, so the offer
 * download at the app's start already reaches it, and cleared afterwards. storeReportsPurchase
 * stands in for the store confirming a purchase, which is what the rate update needs. Downloads
 * run off the main thread, so tests poll with await until a toast, a preference or the list shows
 * the result.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.SMSProvider;
import com.sydeza.finance.database.SMSTemplate;
import com.sydeza.finance.servers.DownloadServer;
import com.sydeza.finance.utils.SmsBroadcastReceiver;
import com.sydeza.finance.utils.Utils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static com.sydeza.finance.BaseFixture.account;
import static com.sydeza.finance.BaseFixture.await;
import static com.sydeza.finance.BaseFixture.storeReportsPurchase;
import static com.sydeza.finance.Screens.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The premium screen and the store where no store answers, and the three downloads (rates, SMS
 * provider catalogue, offer) from the replacement download server that the setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAndDownloadsTest {
    /**
     * System property that holds the download server's base URL; every test points it at the local
     * server.
     */
    private static final String SETTING = "com.sydeza.finance.downloadServer";
    /**
     * Currency IDs of the base template; USD and EUR are the same values as in Screens.
     */
    private static final long USD = 12, EUR = 13, RUB = 17;
    /**
     * One server for the whole class, started once and stopped after the last test.
     */
    private static DownloadServer server;

    /** Started before the app, so that the offer download at the app's start reaches it. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Rates against the dollar: 1 USD = 0.8 EUR = 90 RUB.
        server = new DownloadServer();
        server.setRate("USD", 1);
        server.setRate("EUR", 0.8);
        server.setRate("RUB", 90);
        // English catalogue: provider 1 "Bank" on 900 with "." as decimal separator, provider 2 on
        // "CARD" with ",", and one expense template for provider 1.
        server.setFile("sms_providers.json", "{\"en\":{\"providers\":["
                + "{\"id\":1,\"name\":\"Bank\",\"phone\":\"900\",\"date_format\":\"dd.MM.yy\",\"decimal_separator\":\".\"},"
                + "{\"id\":2,\"name\":\"Card\",\"phone\":\"CARD\",\"date_format\":\"dd.MM.yy\",\"decimal_separator\":\",\"}],"
                + "\"templates\":[{\"id\":10,\"provider_id\":1,\"type\":0,\"template\":\"Purchase %SUM% %DESCRIPTION%\"}]}}");
        // Both offers run from 2020 to 2099, so they are current whenever the test runs.
        server.setFile("sale.json", "{\"en\":{"
                + "\"android\":{\"start\":\"01.01.2020\",\"finish\":\"31.12.2099\",\"title\":\"Winter sale\",\"discount\":\"-50%\"},"
                + "\"android_pro\":{\"start\":\"01.01.2020\",\"finish\":\"31.12.2099\",\"title\":\"Pro sale\",\"discount\":\"-30%\"}}}");
        // Set here, before the first test boots the Application.
        System.setProperty(SETTING, server.url());
    }

    @AfterClass
    public static void stopServer() {
        // Cleared so that later test classes do not reach a server that has stopped.
        System.clearProperty(SETTING);
        server.stop();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ActivityCurrencies currencies() {
        Intent intent = new Intent(app(), ActivityCurrencies.class).putExtra("com.sydeza.finance.noEditing", false);
        return Robolectric.buildActivity(ActivityCurrencies.class, intent).setup().get();
    }

    private static ActivityPremiumVersion premiumScreen() {
        return Robolectric.buildActivity(ActivityPremiumVersion.class,
                new Intent(app(), ActivityPremiumVersion.class)).setup().get();
    }

    @Test
    public void ratesUpdateWithoutSubscriptionOpensTheUnpaidPremiumScreen() throws Exception {
        BaseFixture.newBase(app());
        account("Euro", EUR);
        ActivityCurrencies activity = currencies();
        menu(activity, R.id.update_ex_rates);

        // Without a subscription the update menu opens the premium screen instead of downloading.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPremiumVersion.class.getName(), started.getComponent().getClassName());
        Activity premium = Robolectric.buildActivity(ActivityPremiumVersion.class, started).setup().get();
        assertEquals(app().getString(R.string.loc_1065), ((Toolbar) premium.findViewById(R.id.toolbar)).getTitle());
        assertEquals(app().getString(R.string.loc_9007), ((Button) premium.findViewById(R.id.button_close)).getText().toString());
        for (int id : new int[]{R.id.premium_card, R.id.monthly_card, R.id.yearly_card})
            assertEquals(View.VISIBLE, premium.findViewById(id).getVisibility());
        // The euro rate keeps its default of 1, so nothing was downloaded.
        assertEquals(1.0, DataBase.GetExRate(EUR, USD), 0);
    }

    @Test
    public void purchaseAttemptAnswersThatNoStoreIsThere() throws Exception {
        ActivityPremiumVersion activity = premiumScreen();
        // Product details as a store would have loaded them; the purchase flow itself finds no store.
        SydezaFinanceApplication.storeManager.premiumVersion = new SkuDetails(
                "{\"productId\":\"full_version\",\"type\":\"inapp\",\"price\":\"$4.99\",\"description\":\"Premium\"}");
        activity.findViewById(R.id.buy_premium).performClick();

        // The store's response code is appended in parentheses after the failure message.
        assertEquals(app().getString(R.string.loc_9018) + " (-1)", ShadowToast.getTextOfLatestToast());
        assertFalse(SydezaFinanceApplication.storeManager.isPremiumEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void completedPurchaseClosesThePremiumScreen() throws Exception {
        ActivityPremiumVersion activity = premiumScreen();
        // A one-time "full_version" purchase finishes the screen and turns premium on, but it is
        // not a subscription.
        storeReportsPurchase("full_version");

        assertTrue(activity.isFinishing());
        assertTrue(SydezaFinanceApplication.storeManager.isPremiumEnabled());
        assertFalse(SydezaFinanceApplication.storeManager.isSubscriptionActive());
    }

    @Test
    public void ratesOfTheBaseCurrenciesAreDownloadedAndUsed() throws Exception {
        BaseFixture.newBase(app());
        account("Euro", EUR);
        account("Ruble", RUB);
        // A yearly subscription lets the rate update go to the server instead of the premium
        // screen.
        storeReportsPurchase("premium_subscription_year");
        menu(currencies(), R.id.update_ex_rates);

        await(10, () -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.loc_1228), ShadowToast.getTextOfLatestToast());
        // GetExRate(a, b) is the price of one a in b: 1 EUR = 1 / 0.8 = 1.25 USD, 1 USD = 90 RUB,
        // and 1 EUR = 90 / 0.8 = 112.5 RUB.
        assertEquals(1 / 0.8, DataBase.GetExRate(EUR, USD), 1e-9);
        assertEquals(90, DataBase.GetExRate(USD, RUB), 1e-9);
        assertEquals(90 / 0.8, DataBase.GetExRate(EUR, RUB), 1e-9);
    }

    @Test
    public void automaticRatesOnGoingToTheBackgroundFollowTheSetting() throws Exception {
        BaseFixture.newBase(app());
        account("Euro", EUR);
        storeReportsPurchase("premium_subscription_year");
        DataBase.mUpdateExRatesTask = null; // from an earlier test's download
        SwitchCompat automatic = Robolectric.buildActivity(ActivitySettings.class).setup().get().findViewById(R.id.automatic_exrate_update);
        // With the switch off, going to the background starts no rate task.
        automatic.setChecked(false);
        ((SydezaFinanceApplication) app()).onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNull(DataBase.mUpdateExRatesTask);

        automatic.setChecked(true);
        ((SydezaFinanceApplication) app()).onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // The preference appears once the automatic download has stored the rates.
        await(10, () -> DataBase.Preferences.contains("LastExrateUpdate"));
        assertEquals(1 / 0.8, DataBase.GetExRate(EUR, USD), 1e-9);
    }

    @Test
    public void smsCatalogueFillsTheProviders() throws Exception {
        BaseFixture.newBase(app());
        // Provider 1 is stored under a local name; after the download it must carry the
        // catalogue's name "Bank" and still be enabled.
        SMSProvider enabled = new SMSProvider();
        enabled.ID = 1;
        enabled.Name = "My bank";
        SydezaFinanceApplication.Preferences.edit().putStringSet("SMSProvidersList",
                new ArraySet<>(Collections.singleton(enabled.toString()))).apply();
        // Going to the background starts the catalogue download once a provider is enabled.
        ((SydezaFinanceApplication) app()).onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

        // The templates are stored after the providers.
        await(10, () -> SydezaFinanceApplication.Preferences.contains("SMSTemplatesList"));
        // Each stored string is parsed into a provider and keyed by its ID.
        Map<Long, SMSProvider> providers = new HashMap<>();
        for (String s : SydezaFinanceApplication.Preferences.getStringSet("SMSProvidersList", null))
            providers.put(new SMSProvider(s).ID, new SMSProvider(s));
        assertEquals("Bank", providers.get(1L).Name);
        assertTrue(providers.get(1L).Enabled);
        // Provider 2 takes the "," separator from the catalogue.
        assertEquals(",", providers.get(2L).DecimalSeparator);
        Set<String> templates = SydezaFinanceApplication.Preferences.getStringSet("SMSTemplatesList", null);
        assertEquals(1, templates.size());
        // The single template belongs to provider 1, as in the catalogue.
        assertEquals(1, new SMSTemplate(templates.iterator().next()).ProviderID);
    }

    /**
     * Providers from the catalogue come switched off; one switched on from its row on the SMS
     * screen books an SMS from its number through its template, and switched off again none.
     */
    @Test
    public void downloadedProviderSwitchedOnFromItsRowBooksItsSms() throws Exception {
        Screens.newBaseWithCash();
        SmsBroadcastReceiver.ClearProviders(); // from an earlier test's application
        // SMS import is switched on, so the receiver acts on incoming messages.
        DataBase.Preferences.edit().putBoolean("SMSImportEnabled", true).apply();
        ActivitySMSProviders screen = Robolectric.buildActivity(ActivitySMSProviders.class).setup().get();
        // Refresh downloads the catalogue; the await idles the main looper on each poll so the
        // posted list update can show both rows.
        menu(screen, R.id.action_refresh);
        await(10, () -> {
            Screens.idle();
            return Screens.list(screen).getChildCount() == 2;
        });
        // Providers that come from the catalogue start switched off.
        assertFalse(bankSwitch(screen).isChecked());

        bankSwitch(screen).performClick();
        // The receiver is called directly with a built 3GPP message from 900, and idling lets the
        // booking post.
        new SmsBroadcastReceiver().onReceive(app(), Screens.sms("900", "Purchase 12.30 Bakery"));
        Screens.idle();
        assertEquals(1, DataBase.transactionsCount());
        bankSwitch(screen).performClick();
        new SmsBroadcastReceiver().onReceive(app(), Screens.sms("900", "Purchase 5 Kiosk"));
        Screens.idle();
        // Still one booking: with the provider switched off, the second message was ignored.
        assertEquals(1, DataBase.transactionsCount());
    }

    /** The on/off control on the row of the provider "Bank". */
    private static CheckBox bankSwitch(Activity screen) {
        // Picks the row named "Bank", falling back to the second row, so the test holds whichever
        // order the two rows appear in.
        View row = Screens.row(screen, 0);
        return (!"Bank".equals(Screens.text(row, R.id.name)) ? Screens.row(screen, 1) : row).findViewById(R.id.enabled);
    }

    @Test
    public void offerDownloadedAtTheStartShowsOnThePremiumScreen() throws Exception {
        // The offer is downloaded when the app starts, so the test waits until it is stored.
        await(10, () -> SydezaFinanceApplication.Preferences.contains("com.sydeza.finance.current_offer"));
        Activity activity = premiumScreen();

        TextView offer = activity.findViewById(R.id.offer);
        assertEquals(View.VISIBLE, offer.getVisibility());
        // Title and discount come from the "android" entry, not from "android_pro".
        assertEquals("Winter sale", offer.getText().toString());
        assertEquals("-50%", ((TextView) activity.findViewById(R.id.discount)).getText().toString());
    }

    @Test
    public void serverDownLeavesTheRatesAndReportsIt() throws Exception {
        BaseFixture.newBase(app());
        account("Euro", EUR);
        storeReportsPurchase("premium_subscription_month");
        int port;
        // Port 0 lets the system choose a free port; closing the socket leaves nothing listening
        // there, so the request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty(SETTING, "http://127.0.0.1:" + port);
        try {
            menu(currencies(), R.id.update_ex_rates);
            await(10, () -> ShadowToast.getLatestToast() != null);
        } finally {
            // Restored in finally, so later tests reach the server even if the wait times out.
            System.setProperty(SETTING, server.url());
        }
        assertEquals(app().getString(R.string.loc_27003), ShadowToast.getTextOfLatestToast());
        // The euro rate stays at 1 after the failed download.
        assertEquals(1.0, DataBase.GetExRate(EUR, USD), 0);
    }

    /**
     * The main screen, opened from the launcher, asks for a review once the app was first started
     * more than five days ago and premium is on: unpaid nothing is noted, paid the request date is,
     * and a second opening that day leaves it as it was.
     */
    @Test
    public void mainScreenAsksForAReviewWhenPaidAndNotAgainThatMonth() throws Exception {
        SharedPreferences preferences = SydezaFinanceApplication.Preferences;
        long firstLaunch = preferences.getLong(Utils.FIRST_LAUNCH_DATE, 0);
        assertTrue(firstLaunch > 0); // stored by the app's start
        // Moves the first launch six days back, past the five days.
        preferences.edit().putLong(Utils.FIRST_LAUNCH_DATE, firstLaunch - 6 * Utils.MILSEC_PER_DAY).apply();
        BaseFixture.newBase(app());

        openMainScreen();
        // Without premium, no review request date is noted.
        assertFalse(preferences.contains(Utils.REVIEW_REQUEST_DATE));

        storeReportsPurchase("full_version");
        openMainScreen();
        long requested = preferences.getLong(Utils.REVIEW_REQUEST_DATE, 0);
        assertTrue(requested > 0);
        // Sleeping 10 ms makes any second write store a different time; an equal value shows that
        // nothing was rewritten.
        Thread.sleep(10);
        openMainScreen();
        assertEquals(requested, preferences.getLong(Utils.REVIEW_REQUEST_DATE, 0));
    }

    /**
     * With a base already open, the launcher goes straight to the main screen, which is built from
     * the captured intent.
     */
    private static void openMainScreen() {
        Activity launcher = Robolectric.buildActivity(ActivityFileBrowser.class).setup().get();
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityAccounts.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(ActivityAccounts.class, main).setup();
    }
}
