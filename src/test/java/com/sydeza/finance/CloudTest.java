/*
 * Runs the cloud features against a local CloudServer that keeps its files in a temporary folder.
 * Each test starts the server and puts its URL into a system property before any activity starts.
 * The first test uploads a base from the drawer, signs in again from the launcher as a second
 * device, and restores the cloud browser from a parcelled state. It then opens the base and waits
 * for automatic sync to bring a later change. The second test opens two copies of one base in turn
 * and checks that uploaded parts and a replaced main file reach the second copy.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.servers.CloudServer;
import com.sydeza.finance.servers.CloudSignIn;
import com.sydeza.finance.utils.Dropbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import static com.sydeza.finance.BaseFixture.account;
import static com.sydeza.finance.BaseFixture.await;
import static com.sydeza.finance.BaseFixture.storeReportsPurchase;
import static com.sydeza.finance.Screens.row;
import static com.sydeza.finance.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud jobs against the replacement cloud server that the setting points at: browsing the
 * cloud and opening a base from it, and automatic sync of a change between two copies of a base.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer server;
    private File cloudRoot;

    @Before
    public void startServer() throws Exception {
        cloudRoot = tmp.newFolder("cloud");
        // The nanoTime suffix gives each test run a token of its own.
        server = new CloudServer(cloudRoot, "token" + System.nanoTime());
        System.setProperty("com.sydeza.finance.cloudServer", server.url());
        // Both fields are static and outlive a test, so clearing them keeps one test's sign-in
        // from carrying into the next.
        ActivityCloudBrowser.DropboxClient = null;
        AuthActivity.result = null;
    }

    @After
    public void stopServer() {
        ((SydezaFinanceApplication) app()).StopAutomaticSync();
        DataBase.Close();
        System.clearProperty("com.sydeza.finance.cloudServer");
        server.stop();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in from the cloud browser: the SDK's AuthActivity opens the sign-in page, whose stand-in sends the token back. */
    private void signInFrom(ActivityController<ActivityCloudBrowser> browser) {
        // The browser's next started activity is its sign-in request, and setup runs it as the
        // SDK's AuthActivity.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(browser.get()).getNextStartedActivity()).setup();
        // Idling lets AuthActivity start the sign-in page, whose Intent CloudSignIn.answer turns
        // into a reply carrying the server's token.
        ShadowLooper.idleMainLooper();
        auth.newIntent(CloudSignIn.answer(shadowOf(auth.get()).getNextStartedActivity(), server.token()));
        // Pausing and resuming the browser is what makes it read the token that AuthActivity now
        // holds.
        browser.pause().resume();
    }

    @Test
    public void aBasePutIntoTheCloudFromTheDrawerOpensFromTheLauncherAndSyncs() throws Exception {
        // Device A: its base goes into the cloud from the drawer's cloud item, after signing in.
        storeReportsPurchase("premium_subscription_month"); // automatic sync needs the subscription
        // The name Home.pfd fixes what the cloud side is checked against: the Home.sync folder and
        // the browser row named Home.
        File base = new File(tmp.newFolder("deviceA"), "Home.pfd");
        Files.move(BaseFixture.newBase(app()).toPath(), base.toPath());
        DataBase.Open(Uri.fromFile(base));
        DataBase.ActivateUser(0);
        // Kept so the copy opened on device B can be checked to be the same base.
        long id = DataBase.GetID();
        ActivityAccounts screen = Robolectric.buildActivity(ActivityAccounts.class).setup().get();
        assertTrue(((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cloud, 0));
        signInFrom(Robolectric.buildActivity(ActivityCloudBrowser.class, shadowOf(screen).getNextStartedActivity()).setup());
        final File upload = new File(DataBase.uploadFolder());
        // An empty upload folder means every queued file has reached the server.
        await(15, () -> upload.list().length == 0);
        File main = new File(cloudRoot, "Home.sync/main");
        assertTrue(main.exists());
        // A change made on A afterwards goes up as a part.
        account("Cloud", DataBase.GetDefaultCurrencyID());
        SydezaFinanceApplication.UploadAutoSyncData();
        // Two entries in Home.sync are main plus one part holding the new Cloud account.
        await(15, () -> main.getParentFile().list().length == 2 && upload.list().length == 0);
        DataBase.Close();
        // With this extra folder in the cloud root, the wait for exactly one list item shows that
        // only the base is listed.
        new File(cloudRoot, "Photos").mkdir();

        // Device B signs in from the launcher's cloud item and opens the base from the cloud.
        AuthActivity.result = null;
        ActivityCloudBrowser.DropboxClient = null;
        ActivityFileBrowser launcher = Robolectric.buildActivity(ActivityFileBrowser.class).setup().get();
        launcher.findViewById(R.id.button_cloud).performClick();
        // The launcher starts the browser for a result, and this same Intent is reused for the
        // recreated browser and for the result passed back.
        Intent cloud = shadowOf(launcher).getNextStartedActivityForResult().intent;
        ActivityController<ActivityCloudBrowser> browser = Robolectric.buildActivity(ActivityCloudBrowser.class, cloud).setup();
        signInFrom(browser);
        final RecyclerView list = browser.get().findViewById(R.id.recycler_view);
        await(15, () -> list.getAdapter().getItemCount() == 1);

        // The list survives the activity's recreation through a parcelled saved state.
        Bundle state = new Bundle();
        // The saved state goes through a real Parcel, so the list must survive actual parcelling
        // and not just an in-memory Bundle.
        browser.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        ActivityCloudBrowser again = Robolectric.buildActivity(ActivityCloudBrowser.class, cloud).setup(restored).get();
        View home = row(again, 0);
        assertEquals("Home", text(home, R.id.name));

        // Tapping the row downloads the base, and the browser finishes once that is done.
        home.findViewById(R.id.clickable).performClick();
        await(15, again::isFinishing);
        // The download lands in the app's files directory as Home.pfd, byte for byte the same as
        // the cloud's main file.
        assertArrayEquals(Files.readAllBytes(main.toPath()), Files.readAllBytes(new File(app().getFilesDir(), "Home.pfd").toPath()));
        // Even a canceled result leaves the base open with A's ID and file name, because the
        // download itself opened it.
        shadowOf(launcher).receiveResult(cloud, Activity.RESULT_CANCELED, null);
        assertTrue(DataBase.IsOpened());
        assertEquals(id, DataBase.GetID());
        assertEquals("Home.pfd", DataBase.FileName);

        // A's change is not in the copy; the automatic sync of the main screen brings it.
        assertFalse(hasAccount("Cloud"));
        // The launcher's next started activity is the main screen, and building it starts the
        // automatic sync that merges the part holding Cloud.
        Robolectric.buildActivity(ActivityAccounts.class, shadowOf(launcher).getNextStartedActivity()).setup();
        await(15, () -> hasAccount("Cloud"));
    }

    /** The base's own cloud settings (what a sync setup would store), then the client as at opening. */
    private void signIn() {
        // Sets the token and the auto-sync flag, then initDropbox builds the client from them, so
        // the two setters must come first.
        DataBase.syncSetToken(server.token());
        DataBase.SetAutoSyncEnabled(true);
        DataBase.initDropbox();
    }

    @Test
    public void aChangeOnOneCopyReachesAnotherThroughTheCloudParts() throws Exception {
        SydezaFinanceApplication app = (SydezaFinanceApplication) app();
        File first = BaseFixture.newBase(app);
        File second = new File(tmp.newFolder("device2"), first.getName());
        Files.copy(first.toPath(), second.toPath());
        signIn();
        // Without the subscription these same settings create no client.
        assertNull(DataBase.DropboxClient);

        storeReportsPurchase("premium_subscription_month"); // automatic sync needs the subscription
        // Once the purchase is stored, the same calls do create a client.
        signIn();
        app.resume();
        account("Cloud", DataBase.GetDefaultCurrencyID());
        SydezaFinanceApplication.UploadAutoSyncData();
        final File folder = new File(cloudRoot, "base.sync");
        final File upload = new File(DataBase.uploadFolder());
        // folder.list() stays null until the server creates base.sync; one entry plus an empty
        // upload folder means the first part is up.
        await(15, () -> folder.list() != null && folder.list().length == 1 && upload.list().length == 0);
        await(15, () -> DataBase.syncGetAccount().endsWith("@127.0.0.1"));
        // A later change that this copy uploads only once the other copy watches the folder.
        account("Later", DataBase.GetDefaultCurrencyID());
        File later = tmp.newFile();
        DataBase.ExportAutoSyncData(later.getPath());
        // The part's cloud path is built from the base ID and its current timestamp, so it has to
        // be taken before the next change.
        String laterPart = "/base.sync/" + DataBase.GetID() + "." + DataBase.TimeStamp();
        // And a change that only a full copy "main" holds, as after the parts were compacted.
        account("Whole", DataBase.GetDefaultCurrencyID());
        File main = tmp.newFile();
        // SaveAs writes a full copy holding Cloud, Later and Whole, which is uploaded later as
        // main.
        DataBase.SaveAs(main.getPath());
        // Stopping sync here keeps Later and Whole off the server, so they can reach the second
        // copy only through the uploads below.
        app.StopAutomaticSync();
        DataBase.Close();

        // The second file is a byte copy of the first, so it is the same base under another path,
        // still without Cloud.
        assertEquals(DataBase.ERR_OK, DataBase.Open(Uri.fromFile(second)));
        DataBase.ActivateUser(0);
        assertFalse(hasAccount("Cloud"));
        signIn();
        final boolean[] told = {false};
        // The receiver only records that an update broadcast arrived, so the wait below needs both
        // the broadcast and the merged account.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = true;
            }
        }, new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
        app.resume();
        await(15, () -> told[0] && hasAccount("Cloud"));
        assertFalse(hasAccount("Later"));

        // The pause gives the second copy time to start watching the folder before the part
        // appears.
        Thread.sleep(1000);
        // A separate client holding the same token writes to the folder as the first copy would.
        DbxClientV2 firstCopy = new DbxClientV2(Dropbox.requestConfig("first copy"), server.token());
        firstCopy.files().uploadBuilder(laterPart).uploadAndFinish(new FileInputStream(later));
        await(15, () -> hasAccount("Later"));
        // Whole exists only in main, so the part alone cannot bring it.
        assertFalse(hasAccount("Whole"));
        firstCopy.files().uploadBuilder("/base.sync/main").uploadAndFinish(new FileInputStream(main));
        await(15, () -> hasAccount("Whole"));
    }

    private static boolean hasAccount(String name) {
        // Linear scan by name over the accounts GetAccounts returns.
        for (Account account : DataBase.GetAccounts(true, true))
            if (name.equals(account.Name))
                return true;
        return false;
    }
}
