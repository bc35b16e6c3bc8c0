/*
 * Runs the app's file handling against document providers backed by a JUnit temporary folder. Each
 * test sets the static folder before registering its provider, and the provider instances, created
 * by Robolectric, find their files through it. Tests open or create a base through the launcher,
 * answer the caught picker intent with the document's Uri, then build the main screen from the
 * intent that follows. The document is read back as JSON to check what the autosave, the file
 * monitor and a save on memory trim wrote. Async tasks run inline, and the main looper's clock is
 * moved by hand to reach the timed saves.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import com.sydeza.finance.database.DataBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.sydeza.finance.Screens.idle;
import static com.sydeza.finance.Screens.menu;
import static com.sydeza.finance.Screens.row;
import static com.sydeza.finance.Screens.text;
import static com.sydeza.finance.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavingTest {
    /**
     * Authority of the Documents provider; its Uris end with the file's name in the folder.
     */
    private static final String AUTHORITY = "com.sydeza.finance.test.documents";
    /**
     * The current test's temporary folder, static so that the provider instances can reach it.
     */
    static File folder;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A document provider as the picker's are: files of a folder, with size and last change. */
    public static class Documents extends ContentProvider {
        static File file(Uri uri) {
            return new File(folder, uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the folder's file in the mode the caller passes, parsed from strings such as
            // "r" or "rw".
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with the file's name, byte length and last change in ms; these columns are
            // returned whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "last_modified"});
            File file = file(uri);
            cursor.addRow(new Object[]{file.getName(), file.length(), file.lastModified()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A drive's provider: name, size and the document's flags, but no last change. */
    public static class Drive extends Documents {
        /**
         * Flags reported for every document; each test sets them before opening.
         */
        static int flags;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The same row as in Documents, with the flags column in place of last_modified.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_FLAGS});
            File file = file(uri);
            cursor.addRow(new Object[]{file.getName(), file.length(), flags});
            return cursor;
        }
    }

    /**
     * A drive's document opened from the launcher: a writable one gets its changes saved though
     * the provider tells no last change; one without the write flag opens read-only.
     */
    @Test
    public void aDriveDocumentIsSavedAndWithoutTheWriteFlagOpensReadOnly() throws Exception {
        folder = temp.getRoot();
        // The provider is registered under the authority that the Uri below names.
        Robolectric.setupContentProvider(Drive.class, "com.google.android.apps.docs.storage");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Uri uri = Uri.parse("content://com.google.android.apps.docs.storage/Drive.pfd");
        File file = new File(folder, "Drive.pfd");
        // A new base file from the fixture becomes the document, and the base left open by the
        // fixture is closed before the launcher opens the document.
        Files.copy(BaseFixture.newBase(RuntimeEnvironment.getApplication()).toPath(), file.toPath());
        DataBase.Close();

        Drive.flags = DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
        open(uri);
        assertFalse(DataBase.IsReadOnly());
        BaseFixture.account("Wallet", DataBase.GetDefaultCurrencyID());
        // Sixty seconds of looper time pass before the file is checked for Wallet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(names(file).contains("Wallet"));
        DataBase.Close();

        // With no flags the write flag is missing, and the same document opens read-only.
        Drive.flags = 0;
        open(uri);
        assertTrue(DataBase.IsReadOnly());
        DataBase.Close();
    }

    /** Opens the document through the launcher's "Open file", and the main screen. */
    private static void open(Uri uri) {
        ActivityFileBrowser launcher = Robolectric.buildActivity(ActivityFileBrowser.class).setup().get();
        launcher.findViewById(R.id.button_open).performClick();
        Intent picker = shadowOf(launcher).getNextStartedActivity();
        // Intents with a component start the app's own screens; the picker is the first one
        // without a component.
        while (picker.getComponent() != null) // the introduction slides come first
            picker = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The picked Uri is the base's file by the time the main screen is started.
        assertEquals(uri, DataBase.FileUri);
        Robolectric.buildActivity(ActivityAccounts.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /**
     * A base made from the launcher in a document of a provider and changed on the main screen
     * is written back by the autosave; a copy saved over the document elsewhere is merged by the
     * file monitor and shown; one saved just before the app goes to the background is merged by
     * the save and kept.
     */
    @Test
    public void changesReachTheDocumentAndCopiesSavedOverItAreMerged() throws Exception {
        folder = temp.getRoot();
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Uri uri = Uri.parse("content://" + AUTHORITY + "/Home.pfd");
        File file = new File(folder, "Home.pfd");

        ActivityFileBrowser launcher = Robolectric.buildActivity(ActivityFileBrowser.class).setup().get();
        // Taken off first so that the next started intent is the picker's.
        shadowOf(launcher).getNextStartedActivity(); // the introduction slides
        launcher.findViewById(R.id.button_new).performClick();
        Intent picker = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Activity main = Robolectric.buildActivity(ActivityAccounts.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        menu(main, R.id.action_new);
        Intent add = shadowOf(main).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(ActivityEditAccount.class, add).setup().get();
        type(editor, R.id.name, "Wallet");
        editor.findViewById(R.id.fab).performClick();
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        idle();
        // Right after the change the document still lacks Wallet and the base is marked modified,
        // so the write has not happened yet.
        assertFalse(names(file).contains("Wallet"));
        assertTrue(DataBase.IsModified());

        // Moving the looper 60 s ahead runs the autosave, which writes Wallet and clears the
        // modified mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(names(file).contains("Wallet"));
        assertFalse(DataBase.IsModified());

        // The file monitor looks every 10 s.
        saveOtherCopy(file, "Wallet", "Purse");
        // The wait of 12 is longer than one 10 s monitor period; the merged rename then shows as
        // the first account.
        BaseFixture.await(12, () -> name(main).equals("Purse"));
        assertEquals("Purse", name(main));

        saveOtherCopy(file, "Purse", "Bag");
        // The trim goes to the application, not an activity, and after it both the base and the
        // file hold Bag with nothing left modified.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals("Bag", DataBase.GetAccounts(true, true)[0].Name);
        assertTrue(names(file).contains("Bag"));
        assertFalse(DataBase.IsModified());
        DataBase.Close();
    }

    /** Another device's copy: the account renamed there later, saved over the document. */
    private static void saveOtherCopy(File file, String from, String to) throws Exception {
        JSONObject doc = new JSONObject(read(file));
        JSONArray entries = doc.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++)
            if (from.equals(entries.getJSONObject(i).optString("Name")))
                entries.getJSONObject(i).put("Name", to).put("mt", (System.currentTimeMillis() + 1000) * 10);
        // The new content is written to a sibling file and moved over the document, so the
        // document is replaced whole.
        File copy = new File(file.getParentFile(), "copy");
        Files.write(copy.toPath(), doc.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(copy.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The names of the entries in the document. */
    private static List<String> names(File file) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray entries = new JSONObject(read(file)).getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++)
            if (entries.getJSONObject(i).has("Name"))
                names.add(entries.getJSONObject(i).getString("Name"));
        return names;
    }

    /** The name of the first account on the main screen. */
    private static String name(Activity main) {
        return text(row(main, 1), R.id.name);
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8, the charset saveOtherCopy writes with.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
