/*
 * Keeps one open base of financial records in static state and exposes it as a static API; nearly
 * every query and edit passes straight through to Engine or to a native method. Open() loads the
 * base from a content URI, or from a same-named file in a per-URI cache folder if the stream is
 * rejected. For a writable base it then imports auto-sync parts from that folder, starts a
 * 60-second autosave loop on the main looper and sets up the Dropbox client; for every opened base
 * it starts a ten-second chain of file-monitoring threads. Saving merges the stored document
 * before overwriting it, and monitoring copies an outside change to a temp file that a background
 * task merges. Close() resets the fields and bumps a counter that ends both loops. Exchange rates
 * and SMS provider lists are downloaded on threads whose results reach weakly held listeners, and
 * a finished task hands its result to a listener that links late.
 */
package com.sydeza.finance.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.widget.Toast;

import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.R;
import com.sydeza.finance.utils.Dropbox;
import com.sydeza.finance.utils.SmsBroadcastReceiver;
import com.sydeza.finance.utils.StoreManager;
import com.sydeza.finance.utils.Utils;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so only one base is open per process; Open() calls Close() before
 * loading, so opening a second base drops the first.
 */
public class DataBase {

    /**
     * Fixed IDs of the root nodes under which each kind of entry is grouped; they can be passed as
     * the root or parent ID to the category and grouping queries below.
     */
    public static final long ACCOUNT_ROOT = 1;
    public static final long INCOME_ROOT = 2;
    public static final long EXPENSE_ROOT = 3;
    public static final long CATEGORY_ROOT = 4;
    public static final long TAG_ROOT = 5;
    public static final long FAMILY_ROOT = 6;
    public static final long PAYEE_ROOT = 7;
    public static final long LOAN_CATEGORY_ROOT = 8;
    public static final long BUDGET_CATEGORY_ROOT = 9;
    public static final long EVENT_CATEGORY_ROOT = 10;
    public static final long PROJECT_ROOT = 11;

    /**
     * Result codes returned by the open, load, save and sync calls; DecodeError turns them into
     * messages, and SyncDataBaseTask treats only ERR_OK as success.
     */
    public static final int ERR_OK = 0;
    public static final int ERR_NEED_UPDATE = 1;
    public static final int ERR_UPDATED = 2;
    public static final int ERR_BAD_BASE = 3;
    public static final int ERR_INVALID_PASSWORD = 4;
    public static final int ERR_TRANSACTIONS_LIMIT = 5;

    public static final int ERR_INVALID = -1;
    public static final int ERR_NOFILE = -2;
    public static final int ERR_CANT_UPDATE = -3;
    public static final int ERR_CANT_BACKUP = -4;
    public static final int ERR_LOW_VERSION = -5;
    public static final int ERR_HI_VERSION = -6;

    /**
     * Kinds of change reported by UndoStatus and RedoStatus; DecodeUndoStatus gives UNDO_NONE an
     * empty label.
     */
    public static final int UNDO_NONE = 0;
    public static final int UNDO_IMPORT = 1;
    public static final int UNDO_ADD = 2;
    public static final int UNDO_EDIT = 3;
    public static final int UNDO_DELETE = 4;
    public static final int UNDO_RECONCILIATION = 5;

    public static final int LS_CustomField1 = 0;
    public static final int LS_CustomField2 = 1;
    public static final int LS_CustomField3 = 2;
    public static final int LS_DropboxToken = 3;
    public static final int LS_AdminPassHint = 4;

    /**
     * Created on first use by FormatDate and FormatDateLong and then reused for every later call.
     */
    private static DateFormat mDateFormat;
    private static DateFormat mDateFormatLong;

    public static DbxClientV2 DropboxClient;

    /**
     * Replaced on each successful Open() by the preferences file named after the base ID; Close()
     * does not clear it, so it keeps pointing at the last opened base.
     */
    public static SharedPreferences Preferences;

    /**
     * Set by Open() and cleared by Close() or by a failed open; the autosave and monitoring loops
     * stop once it is null or not a content URI.
     */
    public static Uri FileUri;
    public static String FileName;
    /**
     * The cache subfolder named after the URI's hash; it holds the fallback copy, the auto-sync
     * parts, the monitoring temp file and the upload folder.
     */
    public static String CacheFolder;
    /**
     * Size and last-modified values read from the provider after the last save or detected change.
     * Both are 0 after Close(), so once a base is open, the first monitoring pass that gets either
     * value from the provider sees a difference and merges the document once.
     */
    private static int FileSize;
    private static int FileLastModified;
    // Counts Close() calls, so loops started for an earlier open end even when a base is opened
    // again before they next run.
    private static volatile int CloseCount;

    /**
     * Recomputed by UpdateDataBaseTask and zeroed by Close().
     */
    public static long TransactionsWaitingApprovalCount = 0;
    public static long LoansWaitingApprovalCount = 0;
    public static long BudgetsWaitingApprovalCount = 0;

    /**
     * Close() resets LastAccount to 0 but leaves LastDate and LastTransactionState as they were.
     */
    public static long LastAccount;
    public static Date LastDate;
    public static int LastTransactionState;

    /**
     * Undo and redo are ignored on read-only bases. After the engine step finishes, auto-sync data
     * is uploaded on the main thread.
     */
    public static void Undo() {
        if (!IsReadOnly())
            (new UndoTask()).execute();
    }

    public static void Redo() {
        if (!IsReadOnly())
            (new RedoTask()).execute();
    }

    /**
     * Resets every piece of per-file state, including the Dropbox client, so the next Open()
     * starts clean. Clearing FileUri and counting the close also stop the autosave and
     * file-monitoring loops.
     */
    public static void Close() {
        CloseCount++;
        CloseFile();
        TransactionsWaitingApprovalCount = 0;
        LoansWaitingApprovalCount = 0;
        BudgetsWaitingApprovalCount = 0;
        FileSize = 0;
        FileLastModified = 0;
        FileUri = null;
        FileName = null;
        CacheFolder = null;
        DropboxClient = null;
        LastAccount = 0;
    }

    public static int Open(Uri uri) {
        // Closing first resets all per-file fields and makes any autosave or monitoring loop of
        // the previous base stop at its next check.
        Close();

        FileUri = uri;
        // Each document gets its own folder, keyed by the URI's hash code; a URI hashing to 42
        // gives the cache directory followed by /42.
        CacheFolder = SydezaFinanceApplication.Context.getCacheDir().getAbsolutePath() + File.separator + uri.hashCode();
        int err = ERR_NOFILE;

        try {
            FileName = Utils.getFileName(uri, SydezaFinanceApplication.Context);

            InputStream stream = SydezaFinanceApplication.Context.getContentResolver().openInputStream(uri);
            // Any exception, such as a failed openInputStream, skips the rest of the block and
            // leaves err at ERR_NOFILE; it is only printed.
            err = LoadFromStream(stream);
            stream.close();

            String fname = CacheFolder + File.separator + FileName;
            // If the stream is not accepted as a base (ERR_INVALID), a file with the document's
            // name in the cache folder is opened instead, when one exists.
            if (err == ERR_INVALID && (new File(fname)).exists())
                err = OpenFromFile(fname);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Context context = SydezaFinanceApplication.Context;
        // Success is decided by the engine's own state, not by err, so the setup below runs
        // whenever the engine reports an open base.
        if (IsOpened()) {

            Preferences = context.getSharedPreferences(String.valueOf(GetID()), Context.MODE_PRIVATE);

            // Only URIs whose string starts with this provider authority are checked; if the
            // document's flags lack FLAG_SUPPORTS_WRITE the base becomes read-only, which skips
            // the imports, autosave and Dropbox setup below.
            if (FileUri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
                Cursor cursor = null;
                try {
                    // The query, since it only applies to a single document, will only return
                    // one row. There's no need to filter, sort, or select fields, since we want
                    // all fields for one document.
                    cursor = context.getContentResolver()
                            .query(FileUri, null, null, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        int COLUMN_FLAGS = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS);

                        int documentFlags = cursor.getInt(COLUMN_FLAGS);
                        if ((documentFlags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != DocumentsContract.Document.FLAG_SUPPORTS_WRITE)
                            SetReadOnly();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }

            if (!IsReadOnly()) {
                File dir = new File(CacheFolder);
                if (dir.exists()) {
                    File folder = new File(CacheFolder);
                    File[] listOfFiles = folder.listFiles();

                    // Each cache file whose upper-cased name starts with the base ID and a dot is
                    // imported as auto-sync data, with the isDropbox argument taken from whether
                    // the store subscription is active.
                    for (File file : listOfFiles) {
                        if (file.getName().toUpperCase().startsWith(GetID() + ".")) {
                            ImportAutoSyncData(file.getAbsolutePath(), SydezaFinanceApplication.storeManager.isSubscriptionActive());
                        }
                    }
                } else
                    dir.mkdir();

                startAutosaving();

                initDropbox();
            }

            // The imports above run first, so the base still opens as unmodified and the autosave
            // loop sees no pending change until the next edit.
            SetModified(false);
            DropLastUndo();
            // Started for read-only bases as well; each pass does nothing unless FileUri is a
            // content URI.
            new FileMonitoringThread().start();
        } else {
            // On failure the file fields are cleared again so nothing keeps referring to a
            // document that did not open.
            FileUri = null;
            CacheFolder = null;
            FileName = null;
        }

        return err;
    }

    public static void initDropbox() {
        if (!IsReadOnly()) {
            StoreManager storeManager = SydezaFinanceApplication.storeManager;

            // The store subscription, when both its ID and expiration exist, is written into the
            // base before the expiration date is read back below.
            if (storeManager.subscriptionID() != null && storeManager.subscriptionExpirationDate() != null) {
                syncUpdateSubscription(storeManager.subscriptionID(), storeManager.subscriptionExpirationDate());
            }

            String accessToken = syncGetToken();
            // Only whether a token exists is logged, never its value.
            Log.d("initDropbox", "token present: " + !accessToken.isEmpty());

            // The client is created only with a non-empty token and either an active store
            // subscription or a stored expiration later than the engine's current date; otherwise
            // DropboxClient keeps its current value, which is null right after Open().
            if (!accessToken.isEmpty() && (storeManager.isSubscriptionActive() || syncGetSubscriptionExpirationDate().getTime() > CurrentDate().getTime())) {

                DbxRequestConfig requestConfig = Dropbox.requestConfig("SydezaFinance/Android");
                DropboxClient = new DbxClientV2(requestConfig, accessToken);

                // Account details are fetched on a background thread only while none are stored in
                // the base.
                if (syncGetAccount().isEmpty()) {
                    Dropbox.UpdateAccountInfoThread thread = new Dropbox.UpdateAccountInfoThread();
                    thread.start();
                }
            }
        }
    }

    /**
     * Runs on the main looper every 60 seconds. It saves only when the app is in the foreground,
     * the base is modified and it is writable. It reschedules itself only while FileUri is a
     * content URI and no Close() came since it started, so Close() ends the loop.
     */
    private static void startAutosaving() {
        // Captured when this pass is scheduled; because every pass reschedules from inside its own
        // check, the value only stays equal while no Close() intervenes.
        final int closeCount = CloseCount;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (FileUri != null && FileUri.toString().startsWith("content") && closeCount == CloseCount) {
                    // Being in the background only skips the save; the rescheduling below still
                    // happens, so the loop keeps running until a close or a URI change.
                    if (!SydezaFinanceApplication.AppInBackgound && IsModified() && !IsReadOnly())
                        (new SaveDataBaseTask()).execute();
                    startAutosaving();
                }
            }
        }, 60000);
    }

    public static boolean isDemoBase() {
        // True only when the open base's ID equals one of these two fixed values.
        return (GetID() == 14267767157316L || GetID() == 14268674716414L);
    }

    /**
     * Does nothing while no base is open (CacheFolder null); each named file is deleted from the
     * cache folder and the delete result is ignored.
     */
    public static void removeLocalParts(ArrayList<String> PartList) {
        if (CacheFolder != null) {
            for (String partName : PartList) {
                File file = new File(CacheFolder + File.separator + partName);
                file.delete();
            }
        }
    }

    /**
     * Lists cache-folder files whose names start with the base ID, case-sensitively and without
     * the dot that Open() requires. The names are sorted and then reversed, giving descending
     * string order: "5.1", "5.2" and "5.10" come back as "5.2", "5.10", "5.1", because the
     * comparison is by characters, not numbers.
     */
    public static ArrayList<String> getLocalParts() {
        ArrayList<String> backupList = new ArrayList<>();

        if (CacheFolder != null) {
            File folder = new File(CacheFolder);
            File[] listOfFiles = folder.listFiles();
            if (listOfFiles != null) {
                for (File file : listOfFiles) {
                    if (file.getName().startsWith(String.valueOf(GetID())))
                        backupList.add(file.getName());
                }
            }
            Collections.sort(backupList);
            Collections.reverse(backupList);
        }

        return backupList;
    }

    public static String FormatCurrency(double val, long currencyID, boolean withSymbol) {
        // Values within 1e-13 of zero are snapped to 0, so a leftover such as -1e-15 cannot print
        // as a negative zero like -0.00.
        if (Math.abs(val) < 0.0000000000001)
            val = 0;

        Currency currency = GetCurrency(currencyID);

        // A default-locale formatter with the currency's Decimals as both minimum and maximum
        // fraction digits: with Decimals 2, 3.456 prints 3.46 and 3 prints 3.00.
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(currency.Decimals);
        df.setMaximumFractionDigits(currency.Decimals);

        String value = df.format(val);
        // With AlignRight the symbol follows the number, otherwise it precedes it; with symbol X,
        // 3.00 becomes 3.00X or X3.00.
        if (withSymbol) {
            if (currency.AlignRight)
                value += currency.Symbol;
            else
                value = currency.Symbol + value;
        }
        return value;
    }

    public static String FormatCurrency(double val, long currencyID) {
        return FormatCurrency(val, currencyID, false);
    }

    public static String FormatDouble(double val, int decimals) {
        // Prints up to decimals fraction digits with trailing zeros dropped: 2.50 prints 2.5, and
        // 1.0 / 3 with the default of 10 prints 0.3333333333.
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(decimals);

        return df.format(val);
    }

    public static String FormatDouble(double val) {
        return FormatDouble(val, 10);
    }

    public static String FormatDate(Date date) {
        // Both date formatters use GMT, the same zone as the calendars in FormatInterval, so the
        // printed day matches the day those calendars compute.
        if (mDateFormat == null) {
            mDateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
            mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        }
        return mDateFormat.format(date);
    }

    public static String FormatDateLong(Date date) {
        if (mDateFormatLong == null) {
            mDateFormatLong = SimpleDateFormat.getDateInstance(DateFormat.FULL);
            mDateFormatLong.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        }
        return mDateFormatLong.format(date);
    }

    public static String FormatInterval(Context context, Date date1, Date date2) {
        // Twelve localized strings indexed by the zero-based Calendar.MONTH value, used for the
        // whole-month label below.
        String months[] = new String[]{
                context.getResources().getString(R.string.loc_100),
                context.getResources().getString(R.string.loc_101),
                context.getResources().getString(R.string.loc_102),
                context.getResources().getString(R.string.loc_103),
                context.getResources().getString(R.string.loc_104),
                context.getResources().getString(R.string.loc_105),
                context.getResources().getString(R.string.loc_106),
                context.getResources().getString(R.string.loc_107),
                context.getResources().getString(R.string.loc_108),
                context.getResources().getString(R.string.loc_109),
                context.getResources().getString(R.string.loc_110),
                context.getResources().getString(R.string.loc_111),
        };
        Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
        Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
        cal1.setTime(date1);
        cal2.setTime(date2);

        int year1 = cal1.get(Calendar.YEAR);
        int month1 = cal1.get(Calendar.MONTH);
        int day1 = cal1.get(Calendar.DAY_OF_MONTH);
        int year2 = cal2.get(Calendar.YEAR);
        int month2 = cal2.get(Calendar.MONTH);
        int day2 = cal2.get(Calendar.DAY_OF_MONTH);

        // Identical dates give a single long-form date instead of a range.
        if (date1.compareTo(date2) == 0) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
            return dateFormat.format(date1);
        }

        // Whole month: the 1st to the actual last day of one month and year; month1 = month2 = 1
        // with day2 equal to that month's maximum prints months[1] followed by the year.
        if (year1 == year2 && month1 == month2 && day1 == 1 && day2 == cal2.getActualMaximum(Calendar.DAY_OF_MONTH))
            return months[month1] + " " + String.valueOf(year1);
        else if (year1 == year2 && month1 % 3 == 0 && Math.abs(month1 - month2) == 2 && day1 == 1 && day2 == cal2.getActualMaximum(Calendar.DAY_OF_MONTH))
            return "Q" + String.valueOf(((month1 + 1) / 3) + 1) + " " + String.valueOf(year1);
        else if (year1 == year2 && month1 == 0 && month2 == 11 && day1 == 1 && day2 == cal2.getActualMaximum(Calendar.DAY_OF_MONTH))
            return String.valueOf(year1);
        else if (FormatDate(date1).length() > 12)
            return FormatDate(date1) + "\n" + FormatDate(date2);
        else
            return FormatDate(date1) + " - " + FormatDate(date2);
    }

    public static String DecodeError(int error, Context context) {
        String result;

        // Codes without a case, including ERR_OK and ERR_UPDATED, fall to the default text, which
        // shows the raw number.
        switch (error) {
            case ERR_NEED_UPDATE:
                result = context.getResources().getString(R.string.loc_1107);
                break;
            case ERR_BAD_BASE:
                result = context.getResources().getString(R.string.loc_1108);
                break;
            case ERR_INVALID_PASSWORD:
                result = context.getResources().getString(R.string.loc_1058);
                break;
            case ERR_INVALID:
                result = context.getResources().getString(R.string.loc_1109);
                break;
            case ERR_NOFILE:
                result = context.getResources().getString(R.string.loc_1052);
                break;
            case ERR_CANT_UPDATE:
                result = context.getResources().getString(R.string.loc_1111);
                break;
            case ERR_CANT_BACKUP:
                result = context.getResources().getString(R.string.loc_1112);
                break;
            case ERR_LOW_VERSION:
                result = context.getResources().getString(R.string.loc_1113);
                break;
            case ERR_HI_VERSION:
                result = context.getResources().getString(R.string.loc_1114);
                break;
            case ERR_TRANSACTIONS_LIMIT:
                result = context.getResources().getString(R.string.loc_9006);
                break;
            default:
                result = "Unknown error: " + Integer.valueOf(error).toString();
        }
        return result;
    }

    public static String DecodeUndoStatus(int status, Context context) {
        // UNDO_NONE and any unlisted status give an empty string.
        switch (status) {
            case UNDO_IMPORT:
                return context.getResources().getString(R.string.loc_40);
            case UNDO_ADD:
                return context.getResources().getString(R.string.loc_37);
            case UNDO_EDIT:
                return context.getResources().getString(R.string.loc_38);
            case UNDO_DELETE:
                return context.getResources().getString(R.string.loc_39);
            case UNDO_RECONCILIATION:
                return context.getResources().getString(R.string.loc_41);
            default:
                return "";
        }
    }

    public static String cloudFolder() {
        // The file name's extension and any path are dropped: "home.abc" gives "/home.sync".
        return "/" + FilenameUtils.getBaseName(FileName) + ".sync";
    }

    public static String uploadFolder() {
        // Built from CacheFolder, so it is meant for use while a base is open; the folder is
        // created on first request.
        String uploadFolder = CacheFolder + File.separator + "upload";
        File dir = new File(uploadFolder);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return uploadFolder;
    }

    /**
     * From here to clearDemo each method either passes its arguments straight to Engine or is
     * declared native; none adds checks of its own.
     */
    public static void Init() { Engine.init(); }

    public static void CloseFile() { Engine.closeFile(); }

    public static native void Delete();

    public static long GetID() { return Engine.getID(); }

    public static boolean IsOpened() { return Engine.isOpened(); }

    public static boolean IsModified() { return Engine.isModified(); }

    public static void SetModified(boolean isModified) { Engine.setModified(isModified); }

    public static boolean IsReadOnly() { return Engine.isReadOnly(); }

    public static void SetReadOnly() { Engine.setReadOnly(); }

    public static int OpenFromFile(String filename) { return Engine.openFromFile(filename); }

    public static int LoadFromStream(InputStream stream) { return Engine.loadFromStream(stream); }

    public static int New(InputStream stream) { return Engine.newBase(stream); }

    public static int SaveToStream(OutputStream stream) { return Engine.saveToStream(stream); }

    public static int SaveAs(String filename) { return Engine.saveAs(filename); }

    /**
     * SyncDataBaseTask calls this with isDropbox false.
     */
    public static int SynchronizeFromFile(String filename, boolean isDropbox) { return Engine.synchronizeFromFile(filename, isDropbox); }

    public static int SynchronizeFromStream(InputStream stream) { return Engine.synchronizeFromStream(stream); }

    public static int ImportAutoSyncData(String filename, boolean isDropbox) { return Engine.importAutoSyncData(filename, isDropbox); }

    public static int ExportAutoSyncData(String filename) { return Engine.exportAutoSyncData(filename); }

    public static boolean IsAutoSyncEnabled() { return Engine.isAutoSyncEnabled(); }

    public static void SetAutoSyncEnabled(boolean enabled) { Engine.setAutoSyncEnabled(enabled); }

    public static boolean HasAutoSyncData() { return Engine.hasAutoSyncData(); }

    public native static boolean Activate(String subscriptionID);

    public static void InitUndo(int status) { Engine.initUndo(status); }

    public static void DropLastUndo() { Engine.dropLastUndo(); }

    public static void DoUndo() { Engine.doUndo(); }

    public static int UndoStatus() { return Engine.undoStatus(); }

    public static void DoRedo() { Engine.doRedo(); }

    public static int RedoStatus() { return Engine.redoStatus(); }

    public static String GetAdminPassword() { return Engine.getAdminPassword(); }

    public static String GetAdminPasswordHint() { return Engine.getAdminPasswordHint(); }

    public static void SetPassword(String password, String hint) { Engine.setPassword(password, hint); }

    public static Date IntervalBegin() { return Engine.intervalBegin(); }

    public static Date IntervalEnd() { return Engine.intervalEnd(); }

    public static void IntervalNext() { Engine.intervalNext(); }

    public static void IntervalPrevious() { Engine.intervalPrevious(); }

    public native static void IntervalSet(Date from, Date to);

    public static Date CurrentTime() { return Engine.currentTime(); }

    public static Date CurrentDate() { return Engine.currentDate(); }

    public static void IntervalSetDay() { Engine.intervalSetDay(); }

    public static void IntervalSetWeek() { Engine.intervalSetWeek(); }

    public static void IntervalSetMonth() { Engine.intervalSetMonth(); }

    public static void IntervalSetQuarter() { Engine.intervalSetQuarter(); }

    public static void IntervalSetYear() { Engine.intervalSetYear(); }

    public native static int GetFirstWeekDay();

    public native static void SetFirstWeekDay(char day);

    public native static int GetWeekNumber(Date date);

    public native static Date FirstEntryDate();

    public static long GenerateID() { return Engine.generateID(); }

    public static long TimeStamp() { return Engine.timeStamp(); }

    public static String GetAccountName(long ID) { return Engine.getAccountName(ID); }

    public static long GetAccountCurrency(long ID) { return Engine.getAccountCurrency(ID); }

    public static Account[] GetAccounts(boolean ShowHidden, boolean ShowClosed) { return Engine.getAccounts(ShowHidden, ShowClosed); }

    public native static AccountGroup[] GetAccountGroups();

    public native static Category[] GetCategories(long ParentID);

    public native static Category[] GetAllCategories(long RootID);

    public static long GetTopParent(long CategoryID, long RootID) { return Engine.getTopParent(CategoryID, RootID); }

    public static Currency GetCurrency(long ID) { return Engine.getCurrency(ID); }

    public native static Category[] categoriesGetAll(long rootID);

    public static Node categoriesGetGrouped(long rootID, long currencyID, long[] select) { return Engine.categoriesGetGrouped(rootID, currencyID, select); }

    public static long categoriesGetRoot(long ID) { return Engine.categoriesGetRoot(ID); }

    public static Currency[] GetCurrencies(boolean withUnused) { return Engine.getCurrencies(withUnused); }

    public static long GetDefaultCurrencyID() { return Engine.getDefaultCurrencyID(); }

    public static void SetDefaultCurrencyID(long ID) { Engine.setDefaultCurrencyID(ID); }

    public static long GetDefaultAccountID() { return Engine.getDefaultAccountID(); }

    public native static void SetDefaultAccountID(long ID);

    public static Transaction[] GetSplitTransactions(long ID) { return Engine.getSplitTransactions(ID); }

    public static Transaction[] GetTransactions(long currencyID, Date from, Date to, long[] accountIDs, long categoryID, long familyID, long payeeID, long projectID, boolean overview) { return Engine.getTransactions(currencyID, from, to, accountIDs, categoryID, familyID, payeeID, projectID, overview); }

    public static long transactionsCount() { return Engine.transactionsCount(); }

    /**
     * Returns the same object as GetLoan for the same ID.
     */
    public static Loan GetLoanTransactions(long ID) { return Engine.getLoan(ID); }

    public static Loan GetLoan(long ID) { return Engine.getLoan(ID); }

    public static Loan[] GetLoans(long accountID, long category, long payee, long project, boolean hidden) { return Engine.getLoans(accountID, category, payee, project, hidden); }

    public native static DayBalance[] GetDaysBalance(long[] accountID, long currencyID, Date from, Date to, boolean forecast, boolean hidden, boolean closed);

    public static Transaction GetTransaction(long ID) { return Engine.getTransaction(ID); }

    public static Account GetAccount(long ID) { return Engine.getAccount(ID); }

    public native static AccountGroup GetAccountGroup(long ID);

    public static Category GetCategory(long ID) { return Engine.getCategory(ID); }

    public static String GetCategoryName(long ID) { return Engine.getCategoryName(ID); }

    public static User[] GetUsers(boolean withHidden) { return Engine.getUsers(withHidden); }

    public static User GetUser(long ID) { return Engine.getUser(ID); }

    public native static User GetAdmin();

    public native static boolean HasChildren(long ID);

    /**
     * Same call as GetAutoCompleteData further down.
     */
    public static AutoCompleteItem[] GetDescriptionAutoCompleteData() { return Engine.getAutoCompleteData(); }

    public native static AutoCompleteItem[] GetCategoriesAutoCompleteData(long parent, boolean expense);

    public static ScheduleTransaction[] GetTemplates(boolean includeHidden, boolean includeClosed) { return Engine.getTemplates(includeHidden, includeClosed); }

    public static ScheduleTransaction GetScheduleTransaction(long ID) { return Engine.getScheduleTransaction(ID); }

    public static AutoCompleteItem[] GetAutoCompleteData() { return Engine.getAutoCompleteData(); }

    public static long ApplyScheduleTransaction(long ID) { return Engine.applyScheduleTransaction(ID); }

    public native static Split[] ParseJSONFile(String filename);

    public static void SetExRate(long fromID, long toID, double XRate, boolean addHistory) { Engine.setExRate(fromID, toID, XRate, addHistory); }

    public static double GetExRate(long fromID, long toID) { return Engine.getExRate(fromID, toID); }

    public static double GetExRateA(long fromID, long toID) { return Engine.getExRateA(fromID, toID); }

    public static Budget GetBudget(long ID) { return Engine.getBudget(ID); }

    public static Budget[] GetBudgets(int period, long account, long category, long payee, long project, boolean showChildrenCategories, boolean showChildrenPayees) { return Engine.getBudgets(period, account, category, payee, project, showChildrenCategories, showChildrenPayees); }

    public static Budget GetBudgetHistory(long ID, boolean includeUnapproved, int days, boolean unaccounted, long account, long category, long payee, long project) { return Engine.getBudgetHistory(ID, includeUnapproved, days, unaccounted, account, category, payee, project); }

    public static long GetWaitingApprovalCount() { return Engine.getWaitingApprovalCount(); }

    public native static Split[] GetSplits();

    public static Split GetSplit(long ID) { return Engine.getSplit(ID); }

    public native static long ImportSplitTransaction(Transaction trx);

    public native static long ImportSplit(Split split);

    public native static void SetEntryOrder(long ID, int order);

    public static void syncSetToken(String token) { Engine.syncSetToken(token); }

    public static String syncGetToken() { return Engine.syncGetToken(); }

    public static void syncSetAccount(String account) { Engine.syncSetAccount(account); }

    public static String syncGetAccount() { return Engine.syncGetAccount(); }

    public static void syncUpdateSubscription(String firebaseToken, Date expiration) { Engine.syncUpdateSubscription(firebaseToken, expiration); }

    public static Date syncGetSubscriptionExpirationDate() { return Engine.syncGetSubscriptionExpirationDate(); }

    public static void WipeData(boolean wipeAccounts, boolean wipeCategories, boolean wipeTransactions,
                                         boolean wipeTemplates, boolean wipeLoans, boolean wipeBudgets, boolean wipeUsers, boolean wipeSettings) { Engine.wipeData(wipeAccounts, wipeCategories, wipeTransactions, wipeTemplates, wipeLoans, wipeBudgets, wipeUsers, wipeSettings); }

    public static long AddTransaction(Transaction trx) { return Engine.addTransaction(trx); }

    public static long AddScheduleTransaction(Transaction trx, Schedule sched) { return Engine.addScheduleTransaction(trx, sched); }

    public static long AddSplit(Split split) { return Engine.addSplit(split); }

    public static long AddAccount(Account account) { return Engine.addAccount(account); }

    public native static long AddAccountGroup(AccountGroup accountGroup);

    public static long AddCategory(Category category) { return Engine.addCategory(category); }

    public static long AddCurrency(Currency currency) { return Engine.addCurrency(currency); }

    public static long AddUser(User user) { return Engine.addUser(user); }

    public static long AddLoan(Loan loan) { return Engine.addLoan(loan); }

    public static long AddBudget(Budget budget) { return Engine.addBudget(budget); }

    public static long EditTransaction(Transaction trx) { return Engine.editTransaction(trx); }

    public static long EditScheduleTransaction(Transaction trx, Schedule sched) { return Engine.editScheduleTransaction(trx, sched); }

    public static long EditSplit(Split split) { return Engine.editSplit(split); }

    public static long EditAccount(Account account) { return Engine.editAccount(account); }

    public native static long EditAccountGroup(AccountGroup accountGroup);

    public static long EditCategory(Category category) { return Engine.editCategory(category); }

    public static long EditCurrency(Currency currency) { return Engine.editCurrency(currency); }

    public native static long EditUser(User user);

    public static long EditLoan(Loan loan) { return Engine.editLoan(loan); }

    public static long EditBudget(Budget budget) { return Engine.editBudget(budget); }

    public static boolean DeleteSplit(long ID) { return Engine.deleteSplit(ID); }

    public static boolean DeleteTransaction(long ID) { return Engine.deleteTransaction(ID); }

    public static boolean DeleteScheduleTransaction(long ID) { return Engine.deleteScheduleTransaction(ID); }

    public static boolean DeleteAccount(long ID) { return Engine.deleteAccount(ID); }

    public native static boolean DeleteAccountGroup(long ID);

    public static boolean DeleteCategory(long ID) { return Engine.deleteCategory(ID); }

    public static boolean DeleteCurrency(long ID) { return Engine.deleteCurrency(ID); }

    public native static boolean DeleteUser(long ID);

    public static boolean DeleteLoan(long ID) { return Engine.deleteLoan(ID); }

    public static boolean DeleteBudget(long ID) { return Engine.deleteBudget(ID); }

    public static boolean ActivateUser(long ID) { return Engine.activateUser(ID); }

    public static long GetActiveUserID() { return Engine.getActiveUserID(); }

    public static boolean HasParentCategory(long ID, long parent) { return Engine.hasParentCategory(ID, parent); }

    public native static String GetLocalString(int id);

    public native static void SetLocalString(int id, String value);

    public static String GetString(long id) { return Engine.getString(id); }

    /**
     * Every ID-based read-only check that uses Engine here goes through isEntryIDReadOnly, so one
     * ID gives the same answer whichever entry kind is asked about.
     */
    public static boolean isSplitReadOnly(Split split) { return Engine.isEntryReadOnly(split); }

    public static boolean isSplitIDReadOnly(long id) { return Engine.isEntryIDReadOnly(id); }

    public native static boolean isAccountReadOnly(Account account);

    public static boolean isAccountIDReadOnly(long id) { return Engine.isEntryIDReadOnly(id); }

    public static boolean isCategoryReadOnly(Category category) { return Engine.isEntryReadOnly(category); }

    public static boolean isCategoryIDReadOnly(long id) { return Engine.isEntryIDReadOnly(id); }

    public native static boolean isCategoryIDExists(long id);

    public native static boolean isAccountGroupReadOnly(AccountGroup accountGroup);

    public native static boolean isAccountGroupIDReadOnly(long id);

    public native static boolean isLoanReadOnly(Loan loan);

    public static boolean isLoanIDReadOnly(long id) { return Engine.isEntryIDReadOnly(id); }

    public static boolean isTransactionReadOnly(Transaction transaction) { return Engine.isEntryReadOnly(transaction); }

    public static boolean isTransactionIDReadOnly(long id) { return Engine.isEntryIDReadOnly(id); }

    public static boolean isTemplateIDReadOnly(long id) { return Engine.isEntryIDReadOnly(id); }

    public native static boolean isBudgetReadOnly(Budget budget);

    public static boolean isBudgetIDReadOnly(long id) { return Engine.isEntryIDReadOnly(id); }

    public native static void clearDemo();

    /**
     * Value starts at 0 and stays 0 unless a downloaded rate is parsed; UpdateExRatesTask treats a
     * non-positive Value as a failed pair.
     */
    static class CurrencyPair {
        public long Currency1ID;
        public long Currency2ID;
        public double Value;

        public CurrencyPair(long ID1, long ID2) {
            Currency1ID = ID1;
            Currency2ID = ID2;
        }
    }

    /**
     * Receives the ex-rate task's list of failed currencies, or the providers download's error
     * message (null on success).
     */
    public interface UpdateDataListener {
        void onDataUpdated(String result);
    }

    /**
     * The pending ex-rate task; DownloadExRatesThread fills and runs it, and it is cleared once
     * its result is delivered, or at once in automatic mode.
     */
    public static UpdateExRatesTask mUpdateExRatesTask;

    public interface UpdateDataBaseListener {
        void onDataBaseUpdated();
    }

    /**
     * The pending count task, cleared once a listener has received its result.
     */
    public static UpdateDataBaseTask mUpdateDataBaseTask;

    /**
     * Writes the open base back to FileUri; the autosave loop runs it only when the base is
     * modified, and it does nothing for a read-only base or with no file or context.
     */
    public static class SaveDataBaseTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            ParcelFileDescriptor pfd = null;
            InputStream is = null;
            FileOutputStream fileOutputStream = null;

            if (FileUri != null && SydezaFinanceApplication.Context != null && !IsReadOnly()) {
                try {
                    // Only content URIs are read back before the write; for other schemes the
                    // write below happens directly.
                    if (FileUri.toString().startsWith("content")) {
                        // Merge the current file contents before overwriting it
                        is = SydezaFinanceApplication.Context.getContentResolver().openInputStream(FileUri);
                        SynchronizeFromStream(is);
                        is.close();
                    }

                    // The document is opened with mode "w" through the content resolver, so one
                    // code path serves every provider.
                    pfd = SydezaFinanceApplication.Context.getContentResolver().
                            openFileDescriptor(FileUri, "w");
                    fileOutputStream =
                            new FileOutputStream(pfd.getFileDescriptor());
                    // Cutting the file to zero length before writing means a save shorter than the
                    // old file leaves no old bytes after the new end.
                    fileOutputStream.getChannel().truncate(0);
                    DataBase.SaveToStream(fileOutputStream);

                    fileOutputStream.close();
                    pfd.close();

                    // Reached only after the write and the closes succeed; an IOException skips
                    // it, so the base stays modified and the next autosave pass tries again.
                    SetModified(false);

                    // The provider's size and last-modified values after this write are stored, so
                    // the monitoring thread does not take the app's own save for an outside
                    // change; missing columns leave the old values.
                    Cursor cursor = SydezaFinanceApplication.Context.getContentResolver()
                            .query(FileUri, null, null, null, null, null);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            int size_index = cursor.getColumnIndex(OpenableColumns.SIZE);
                            int last_modified_index = cursor.getColumnIndex("last_modified");

                            if (size_index != -1 && !cursor.isNull(size_index))
                                FileSize = cursor.getInt(size_index);
                            if (last_modified_index != -1 && !cursor.isNull(last_modified_index))
                                FileLastModified = cursor.getInt(last_modified_index);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    final String error = e.getLocalizedMessage();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SydezaFinanceApplication.Context, SydezaFinanceApplication.Context.getResources().getString(R.string.loc_87) + "\n\n" + error, Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // Releases anything an exception left open; streams already closed above are
                    // closed again quietly.
                    IOUtils.closeQuietly(is, fileOutputStream, pfd);
                }
            }
            return null;
        }
    }

    /**
     * Merges a temp copy made by the monitoring thread into the open base and broadcasts an update
     * on success.
     */
    private static class SyncDataBaseTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... filenames) {
            int err = ERR_NOFILE;
            // Needs exactly one non-null file name and an open base; otherwise the result is false
            // and nothing is broadcast.
            if (filenames.length == 1 && filenames[0] != null && IsOpened()) {
                err = SynchronizeFromFile(filenames[0], false);
                File file = new File(filenames[0]);
                // The temp copy is deleted whatever the merge returned.
                file.delete();

                // Marked modified even when the merge fails, so the autosave loop writes the base
                // back on its next pass.
                SetModified(true);
            }
            return err == ERR_OK;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; local listeners hear about the merge only when it returned
            // ERR_OK.
            if (result)
                LocalBroadcastManager.getInstance(SydezaFinanceApplication.Context).sendBroadcast(new Intent("com.sydeza.finance.UpdateDataBroadcast"));
        }
    }

    private static class UndoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            DoUndo();
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            SydezaFinanceApplication.UploadAutoSyncData();
        }
    }

    private static class RedoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            DoRedo();
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            SydezaFinanceApplication.UploadAutoSyncData();
        }

    }

    /**
     * Applies rates already downloaded by DownloadExRatesThread; in manual mode it reports the
     * currencies left without any rate to a listener that may link before or after it finishes.
     */
    public static class UpdateExRatesTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<DataBase.UpdateDataListener> mListener;
        private boolean mAutomaticMode;
        private boolean mInitialLoad;
        private ArrayList<CurrencyPair> mCurrencies;
        private ArrayList<String> mResultValues;
        private String Result;

        /**
         * In automatic mode no listener is ever linked and the result is dropped; InitialLoad
         * stops rate history from being added.
         */
        public UpdateExRatesTask(boolean AutomaticMode, boolean InitialLoad) {
            mAutomaticMode = AutomaticMode;
            mInitialLoad = InitialLoad;
        }

        /**
         * A listener linked after the task finished gets the stored result at once and the pending
         * task is released; an earlier link is served from onPostExecute. The listener is held
         * weakly so a destroyed screen is not kept alive.
         */
        public void linkListener(DataBase.UpdateDataListener listener) {
            if (mAutomaticMode) return;
            mListener = new WeakReference<>(listener);

            if (mListener.get() != null && getStatus() == AsyncTask.Status.FINISHED) {
                DataBase.mUpdateExRatesTask = null;
                if (!isCancelled())
                    mListener.get().onDataUpdated(Result);
            }
        }

        /**
         * Line i of values belongs to pair i of currencies, so both lists must come in the same
         * order; values may be null, and then the background step does nothing.
         */
        public void setCurrencies(ArrayList<CurrencyPair> currencies, ArrayList<String> values) {
            mCurrencies = currencies;
            mResultValues = values;
        }

        protected Void doInBackground(Void... voids) {
            if (mCurrencies != null && mResultValues != null) {
                // The loop stops at the shorter list, so pairs without a line keep Value 0.
                for (int i = 0; i < mResultValues.size() && i < mCurrencies.size(); i++) {
                    // A line such as "EURUSD,1.085" gives index 7 and the value 1.085; a line
                    // without a comma gives index 0 and is skipped, and a value that fails to
                    // parse is printed. Either way the pair keeps Value 0.
                    int index = mResultValues.get(i).indexOf(",") + 1;
                    if (index > 0)
                        try {
                            mCurrencies.get(i).Value = Double.valueOf(mResultValues.get(i).substring(index, mResultValues.get(i).length()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }

                ArrayList<Long> errorCurrenciesIDs = new ArrayList<>();
                ArrayList<Long> goodCurrenciesIDs = new ArrayList<>();

                // A positive value is stored in the pair's own order, currency 1 to currency 2;
                // every currency of a good or a failed pair is recorded once.
                for (CurrencyPair pair : mCurrencies) {
                    if (pair.Value > 0) {
                        SetExRate(pair.Currency1ID, pair.Currency2ID, pair.Value, !mInitialLoad);
                        if (!goodCurrenciesIDs.contains(pair.Currency1ID)) goodCurrenciesIDs.add(pair.Currency1ID);
                        if (!goodCurrenciesIDs.contains(pair.Currency2ID)) goodCurrenciesIDs.add(pair.Currency2ID);
                    } else {
                        if (!errorCurrenciesIDs.contains(pair.Currency1ID)) errorCurrenciesIDs.add(pair.Currency1ID);
                        if (!errorCurrenciesIDs.contains(pair.Currency2ID)) errorCurrenciesIDs.add(pair.Currency2ID);
                    }
                }
                // A currency counts as failed only if no pair involving it succeeded: with pairs
                // A-B good and A-C failed, only C is reported.
                errorCurrenciesIDs.removeAll(goodCurrenciesIDs);

                // Result is an empty string when every currency got a rate and stays null when
                // nothing was downloaded; otherwise it holds one "\nName (Code)" line per failed
                // currency.
                Result = "";
                for (Long currencyID : errorCurrenciesIDs) {
                    Currency currency = DataBase.GetCurrency(currencyID);
                    Result += "\n" + currency.Name + " ("+ currency.Code + ")";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The update time is stored even when nothing was downloaded; Preferences must already
            // have been set by an Open().
            DataBase.Preferences.edit().putLong("LastExrateUpdate", (new Date()).getTime()).apply();

            if (mAutomaticMode) {
                DataBase.mUpdateExRatesTask = null;
            } else if (mListener != null && mListener.get() != null) {
                DataBase.mUpdateExRatesTask = null;
                if (!isCancelled())
                    mListener.get().onDataUpdated(Result);
            }
        }
    }

    /**
     * Recomputes the three waiting-approval counters in the background and then tells the linked
     * listener, using the same late-link handling as UpdateExRatesTask.
     */
    public static class UpdateDataBaseTask extends AsyncTask<Void, Void, Void> {
        WeakReference<UpdateDataBaseListener> Listener;

        /**
         * Delivers at once when the task has already finished; otherwise onPostExecute delivers,
         * provided the weakly held listener still exists.
         */
        public void linkListener(UpdateDataBaseListener listener) {
            Listener = new WeakReference<>(listener);

            if (Listener.get() != null && this.getStatus() == AsyncTask.Status.FINISHED) {
                mUpdateDataBaseTask = null;
                if (!this.isCancelled())
                    Listener.get().onDataBaseUpdated();
            }
        }

        protected Void doInBackground(Void... voids) {
            // The loan and budget counters are zeroed here and rebuilt below; the transaction
            // count comes straight from the engine.
            TransactionsWaitingApprovalCount = GetWaitingApprovalCount();
            LoansWaitingApprovalCount = 0;
            BudgetsWaitingApprovalCount = 0;

            Loan[] loans = GetLoans(0, 0, 0, 0, true);
            for (Loan loan: loans)
                if (!loan.ExpireDate.after(CurrentDate()))
                    LoansWaitingApprovalCount++;

            // Budgets are counted only in the pro version; otherwise their counter stays 0.
            if (Utils.isProVersion()) {
                Budget[] budgets = GetBudgets(-1, 0, 0, 0, 0, true, true);
                for (Budget budget : budgets) {
                    // Counted when it is a budget whose newest history entry is in range and
                    // -ForecastAmount > -History[0].Amount, which is ForecastAmount <
                    // History[0].Amount: a forecast of -150 against -100 gives 150 > 100 and
                    // counts.
                    if (budget.IsBudget() && budget.History.length > 0 && budget.History[0].inRange &&  -budget.ForecastAmount > -budget.History[0].Amount)
                        BudgetsWaitingApprovalCount++;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (Listener != null && Listener.get() != null) {
                mUpdateDataBaseTask = null;
                if (!this.isCancelled())
                    Listener.get().onDataBaseUpdated();
            }
        }
    }

    /**
     * Builds the list of currency pairs to quote, downloads one line per pair and hands both to
     * the pending UpdateExRatesTask; an ID of 0 means no currency is singled out.
     */
    public static class DownloadExRatesThread extends Thread {
        long mCurrencyID;

        public DownloadExRatesThread() {
            mCurrencyID = 0;
        }
        public DownloadExRatesThread(long currencyID) {
            mCurrencyID = currencyID;
        }

        @Override
        public void run() {
            ArrayList<String> output = null;

            List<Currency> currencies = new ArrayList<>(Arrays.asList(GetCurrencies(false)));
            ArrayList<CurrencyPair> pairsArray = new ArrayList<>();

            if (mCurrencyID != 0) {
                boolean found = false;
                for (Currency currency: currencies)
                    if (mCurrencyID == currency.ID()) {
                        found = true;
                        break;
                    }
                // A requested currency that GetCurrencies(false) did not return is added, so its
                // pairs can still be quoted.
                if (!found)
                    currencies.add(GetCurrency(mCurrencyID));
            }

            // With fewer than two currencies no request is made, output stays null and the pending
            // task gets an empty pair list.
            if (currencies.size() >= 2) {
                String pairs = "";
                boolean pairExists;
                for (Currency currency1 : currencies)
                    for (Currency currency2 : currencies) {
                        // Both currencies must allow rate updates and have non-empty codes that
                        // differ ignoring case; when an ID was given, one side must be that
                        // currency, so only its pairs are quoted.
                        if (currency1.UpdateExRates && currency2.UpdateExRates && !currency1.Code.isEmpty() && !currency2.Code.isEmpty() &&
                                !currency1.Code.equalsIgnoreCase(currency2.Code) && (mCurrencyID == 0 || mCurrencyID == currency1.ID() || mCurrencyID == currency2.ID())) {
                            pairExists = false;
                            // The nested loops visit both (A, B) and (B, A); a pair already stored
                            // in either order is skipped, and the comma is added only after this
                            // check.
                            for (CurrencyPair pair : pairsArray) {
                                if ((pair.Currency1ID == currency1.ID() && pair.Currency2ID == currency2.ID()) ||
                                        (pair.Currency2ID == currency1.ID() && pair.Currency1ID == currency2.ID()))
                                    pairExists = true;
                            }
                            if (pairExists)
                                continue;
                            if (!pairs.isEmpty())
                                pairs += ",";

                            // The stored orientation follows the current rate: if GetExRate(A, B)
                            // is 0.8 the codes are sent as B then A and the pair is stored as (B,
                            // A); with 1.25 it would be (A, B).
                            double rate = GetExRate(currency1.ID(), currency2.ID());
                            if (rate > 1.0) {
                                pairs += currency1.Code + currency2.Code;
                                pairsArray.add(new CurrencyPair(currency1.ID(), currency2.ID()));
                            } else {
                                pairs += currency2.Code + currency1.Code;
                                pairsArray.add(new CurrencyPair(currency2.ID(), currency1.ID()));
                            }
                        }
                    }

                BufferedReader reader = null;
                try {
                    // The server root comes from a system property with a built-in default; the
                    // query carries the comma-joined pair codes, such as "EURUSD,GBPUSD".
                    URL url = new URL(System.getProperty("com.sydeza.finance.downloadServer", "https://www.sydeza.com") + "/downloads/quotes.php?currencies=" + pairs);

                    URLConnection connection = url.openConnection();
                    // Five-second connect and read limits; a timeout or any other exception is
                    // printed and leaves output null or partly filled.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);

                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    output = new ArrayList<>();
                    String line;

                    while ((line = reader.readLine()) != null)
                        output.add(line);
                } catch (Exception e) {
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

            // Without a pending task the downloaded lines are discarded; with one, its lists are
            // filled before execute() runs it.
            if (mUpdateExRatesTask != null) {
                mUpdateExRatesTask.setCurrencies(pairsArray, output);
                mUpdateExRatesTask.execute();
            }
        }
    }

    /**
     * One pass of the document watcher: it compares the provider's size and last-modified values
     * with the stored ones and, on a difference, copies the document and merges it.
     */
    private static class FileMonitoringThread extends Thread {
        /**
         * Captured when the thread object is created, in the pass before; the next pass is started
         * only if no Close() has happened since then.
         */
        private final int mCloseCount = CloseCount;

        @Override
        public void run() {
            if (FileUri != null && FileUri.toString().startsWith("content")) {
                if (!SydezaFinanceApplication.AppInBackgound) {
                    try {
                        // A single byte is read from the document before its metadata is queried;
                        // a failure here is only printed, and the pass goes on.
                        InputStream is = SydezaFinanceApplication.Context.getContentResolver().openInputStream(FileUri);
                        is.read();
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Close() may have run on another thread meanwhile; without a URI there is
                    // nothing to query.
                    if (FileUri == null) return;

                    Cursor cursor = null;
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        // The query, since it only applies to a single document, will only return
                        // one row. There's no need to filter, sort, or select fields, since we want
                        // all fields for one document.
                        cursor = SydezaFinanceApplication.Context.getContentResolver()
                                .query(FileUri, null, null, null, null, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            // Starting from the stored values means a column the provider does not
                            // report never looks like a change.
                            int size = FileSize;
                            int last_modified = FileLastModified;
                            int size_index = cursor.getColumnIndex(OpenableColumns.SIZE);
                            int last_modified_index = cursor.getColumnIndex("last_modified");

                            if (size_index != -1 && !cursor.isNull(size_index))
                                size = cursor.getInt(size_index);
                            if (last_modified_index != -1 && !cursor.isNull(last_modified_index))
                                last_modified = cursor.getInt(last_modified_index);

                            Log.d("Monitor", String.valueOf(size) + " " + String.valueOf(last_modified));
                            // Any difference in either value counts as an outside change; the new
                            // values are stored first, so a failed copy is not retried until the
                            // document changes again.
                            if (size != FileSize || last_modified != FileLastModified) {
                                FileSize = size;
                                FileLastModified = last_modified;

                                // The document is copied to the cache folder as its name plus
                                // ".tmp", in 1 KB chunks, and handed to SyncDataBaseTask, which
                                // merges it and deletes the copy.
                                String SrcFileName = CacheFolder + File.separator + FileName + ".tmp";
                                is = SydezaFinanceApplication.Context.getContentResolver().openInputStream(FileUri);
                                File fout = new File(SrcFileName);
                                os = new FileOutputStream(fout);
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = is.read(buf)) != -1)
                                    os.write(buf, 0, len);
                                is.close();
                                os.flush();
                                os.close();
                                is.close();

                                (new SyncDataBaseTask()).execute(SrcFileName);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null)
                            cursor.close();
                        IOUtils.closeQuietly(is, os);
                    }
                }

                // Instead of looping, each pass sleeps ten seconds and then starts a fresh thread.
                // The chain ends once FileUri is null or no longer a content URI, after Close()
                // (even when a base is opened again within the sleep), or when the sleep is
                // interrupted. While the app is in the background no check is made, but the chain
                // keeps running.
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    return;
                }

                if (mCloseCount == CloseCount)
                    (new FileMonitoringThread()).start();
            }
        }
    }

    /**
     * Downloads the SMS provider and template lists, merges them with the ones stored in
     * application preferences, saves the result and notifies a weakly held listener on the main
     * thread.
     */
    public static class DownloadProvidersThread extends Thread {
        WeakReference<DataBase.UpdateDataListener> mListener;

        ArrayList<SMSProvider> mProviders;
        ArrayList<SMSTemplate> mTemplates;
        private String Result;

        public DownloadProvidersThread(DataBase.UpdateDataListener listener) {
            // The update time is stored when the thread is constructed, before any download, so a
            // failed download still counts as the latest update.
            SydezaFinanceApplication.Preferences.edit().putLong("com.sydeza.finance.LastSMSProvidersUpdate", (new Date()).getTime()).apply();

            mListener = new WeakReference<>(listener);

            // Each stored preference string is turned back into a provider or template; a missing
            // set gives empty lists.
            ArrayList<String> providersList = new ArrayList<> (SydezaFinanceApplication.Preferences.getStringSet("SMSProvidersList", new ArraySet<String>()));
            mProviders = new ArrayList<>();
            for (String line: providersList)
                mProviders.add(new SMSProvider(line));

            ArrayList<String> templatesList = new ArrayList<> (SydezaFinanceApplication.Preferences.getStringSet("SMSTemplatesList", new ArraySet<String>()));
            mTemplates = new ArrayList<>();
            for (String line: templatesList)
                mTemplates.add(new SMSTemplate(line));
        }

        @Override
        public void run() {
            String result_text = "";
            BufferedReader reader = null;
            try {
                // Uses the same server property and default as the ex-rate download, with the same
                // five-second limits.
                URL url = new URL(System.getProperty("com.sydeza.finance.downloadServer", "https://www.sydeza.com") + "/downloads/sms_providers.json");

                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line;
                while ((line = reader.readLine()) != null)
                    result_text += line;

                String language = Locale.getDefault().getLanguage();

                JSONObject fileObject = new JSONObject(result_text);
                JSONObject jsonObject;
                // The section for the device language is used when the file has one, otherwise the
                // "en" section; without either the JSON call throws and Result gets its message.
                if (fileObject.has(language))
                    jsonObject = fileObject.getJSONObject(language);
                else
                    jsonObject = fileObject.getJSONObject("en");

                JSONArray providersList = jsonObject.getJSONArray("providers");
                JSONArray templatesList = jsonObject.getJSONArray("templates");

                for (int i = 0; i < providersList.length(); i++) {
                    SMSProvider provider = new SMSProvider(providersList.getJSONObject(i));
                    // A downloaded provider keeps the Enabled choice of the stored one with the
                    // same ID, and replaces it; stored providers missing from the download stay in
                    // the list.
                    for (SMSProvider oldProvider: mProviders)
                        if (oldProvider.ID == provider.ID) {
                            provider.Enabled = oldProvider.Enabled;
                            mProviders.remove(oldProvider);
                            break;
                        }
                    mProviders.add(provider);
                }

                for (int i = 0; i < templatesList.length(); i++) {
                    SMSTemplate template = new SMSTemplate(templatesList.getJSONObject(i));
                    // Templates are merged the same way but also keep the stored TemplateID.
                    for (SMSTemplate oldTemplate: mTemplates)
                        if (oldTemplate.ID == template.ID) {
                            template.Enabled = oldTemplate.Enabled;
                            template.TemplateID = oldTemplate.TemplateID;
                            mTemplates.remove(oldTemplate);
                            break;
                        }
                    mTemplates.add(template);
                }

                // Both lists are saved as string sets, so entries whose strings are equal are
                // stored once.
                ArrayList<String> providersStrings = new ArrayList<>();
                for (SMSProvider provider: mProviders)
                    providersStrings.add(provider.toString());
                SydezaFinanceApplication.Preferences.edit().putStringSet("SMSProvidersList", new ArraySet<>(providersStrings)).apply();

                ArrayList<String> templatesStrings = new ArrayList<>();
                for (SMSTemplate template: mTemplates)
                    templatesStrings.add(template.toString());
                SydezaFinanceApplication.Preferences.edit().putStringSet("SMSTemplatesList", new ArraySet<>(templatesStrings)).apply();
                // The receiver's provider data is cleared so that the saved lists take effect.
                SmsBroadcastReceiver.ClearProviders();

            } catch (Exception e) {
                // On any failure nothing is saved and Result carries the exception message; on
                // success Result stays null.
                Result = e.getLocalizedMessage();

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

            // The listener is called on the main thread whether the download succeeded or failed,
            // if it still exists.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable notification = new Runnable() {
                @Override
                public void run() {
                    if (mListener.get() != null)
                        mListener.get().onDataUpdated(Result);
                }
            };
            mainHandler.post(notification);
        }
    }
}
