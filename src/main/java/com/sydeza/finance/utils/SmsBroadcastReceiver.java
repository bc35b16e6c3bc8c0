/*
 * Turns incoming or stored SMS messages into transactions. A dynamically registered receiver
 * catches new SMS, and ParseSMSTask either takes those messages or queries the inbox for messages
 * from provider numbers that are newer than the stored "SMSLastDate". Each message is split into
 * tokens and matched against its provider's enabled templates; the best-scoring template that uses
 * up all of its own tokens supplies accounts, amounts, date, time and description. Providers and
 * templates sit in static lists that are filled lazily from preferences and dropped by
 * ClearProviders. Each match that is not a duplicate gets a category guessed from autocomplete
 * data and is saved, and onPostExecute stores the newest message date, shows toasts and triggers
 * sync and a screen refresh.
 */
package com.sydeza.finance.utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.R;
import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.AutoCompleteItem;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.SMSProvider;
import com.sydeza.finance.database.SMSTemplate;
import com.sydeza.finance.database.ScheduleTransaction;
import com.sydeza.finance.database.Transaction;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class SmsBroadcastReceiver extends BroadcastReceiver {
    /**
     * Instance registered by RegisterReceiver; while it is non-null, later calls do not register a
     * second receiver.
     */
    public static SmsBroadcastReceiver SmsReceiver = null;

    /**
     * Lazily filled cache of enabled providers, shared by every task; null means FillProviders
     * must run before the next parse.
     */
    private static ArrayList<SMSProvider> mProviders = null;
    /**
     * Lazily filled cache of all templates, enabled or not, sorted by descending ID; null together
     * with mProviders means reload.
     */
    private static ArrayList<SMSTemplate> mTemplates = null;

    /**
     * Template placeholders: each one is a whole whitespace-separated token of SMSTemplate.Text,
     * compared with equals, except that DESCRIPTION_TAG may carry an end marker glued after it.
     */
    private static final String AMOUNT_TAG = "%SUM%";
    private static final String DESCRIPTION_TAG = "%DESCRIPTION%";
    private static final String DATE_TAG = "%DATE%";
    private static final String TIME_TAG = "%TIME%";
    private static final String ACCOUNT_TAG = "%ACCOUNT%";
    private static final String ANY_TAG = "*";
    /**
     * Epoch milliseconds of midnight at the start of 2000 in GMT; parsed dates below it are taken
     * as lacking a year, and final dates at or below it are replaced by the current time.
     */
    private static final long MILLENIUM_DATE = 946684800000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Parsing starts only for the SMS-received action, with a writable open database and with
        // SMS import switched on in preferences, which defaults to off.
        if(Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())
                && DataBase.IsOpened() && !DataBase.IsReadOnly()
                && DataBase.Preferences.getBoolean("SMSImportEnabled", false)) {
            Log.d("sms", "onReceive: #" + Telephony.Sms.Intents.getMessagesFromIntent(intent).length);

            // The show flag is false, so no count toast appears; a non-null message array also
            // makes the task post a notification toast for the transaction it adds.
            new ParseSMSTask(context, Telephony.Sms.Intents.getMessagesFromIntent(intent),
                    false).execute();
        }
    }

    /**
     * Forces the next ParseSMSTask to reload providers and templates from preferences, so settings
     * edits take effect.
     */
    public static void ClearProviders() {
        mProviders = null;
        mTemplates = null;
    }

    /**
     * Rebuilds both caches from string sets in SydezaFinanceApplication.Preferences; each string
     * is decoded by the SMSProvider or SMSTemplate constructor. Empty lists result when the sets
     * are missing, and the task then stops early.
     */
    static void FillProviders() {
        mProviders = new ArrayList<>();
        mTemplates = new ArrayList<>();

        ArrayList<String> strArray = new ArrayList<>(SydezaFinanceApplication.
                Preferences.getStringSet("SMSProvidersList", new ArraySet<String>()));
        for(int i = 0; i < strArray.size(); i++) {
            SMSProvider provider = new SMSProvider(strArray.get(i));
            // Disabled providers are dropped here; templates are all kept and their Enabled flag
            // is checked during matching instead.
            if(provider.Enabled)
                mProviders.add(provider);
        }
        strArray = new ArrayList<>(SydezaFinanceApplication.
                Preferences.getStringSet("SMSTemplatesList", new ArraySet<String>()));
        for(int i = 0; i < strArray.size(); i++) {
            SMSTemplate template = new SMSTemplate(strArray.get(i));
            mTemplates.add(template);
        }
        // Sorts by ID in descending order, so higher IDs are tried first; because a template must
        // strictly beat the best score, the higher ID wins a tie.
        Comparator<SMSTemplate> comparator = new Comparator<SMSTemplate>() {
            @Override
            public int compare(SMSTemplate smsTemplate, SMSTemplate smsTemplate1) {
                return Long.compare(smsTemplate1.ID, smsTemplate.ID);
            }
        };
        Collections.sort(mTemplates, comparator);
    }

    /**
     * Both READ_SMS (for the inbox query) and RECEIVE_SMS (for the broadcast) must be granted; if
     * either is missing, the result is false.
     */
    public static boolean isSmsPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Registers the receiver at runtime on the application context, at most once and only with SMS
     * permissions.
     */
    public static void RegisterReceiver(){
        if(SmsReceiver == null && isSmsPermissionGranted(SydezaFinanceApplication.Context)) {
            SmsReceiver = new SmsBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            SydezaFinanceApplication.Context.registerReceiver(SmsReceiver, intentFilter);
            // On first registration the last SMS date is set to now, so a later inbox scan imports
            // only messages that arrive after this point, not the whole history.
            if(DataBase.IsOpened() && !DataBase.Preferences.contains("SMSLastDate"))
                DataBase.Preferences.edit().putLong("SMSLastDate",  new Date().getTime()).apply();

        }
    }

    /**
     * Plain holder for one SMS: receive time in epoch milliseconds, sender address and full body
     * text.
     */
    private static class MySmsMessage {
        Long Date;
        String Phone;
        String Body;
        /**
         * The default time is the moment of construction, which is what live broadcast messages
         * use, since their own timestamp is not read.
         */
        MySmsMessage() {Date = new Date().getTime(); Phone = ""; Body = "";}
        MySmsMessage(Long date, String phone, String body) {Date = date; Phone = phone; Body = body;}
    }

    /**
     * Background parse in two modes: with a message array it handles one live SMS, and with null
     * it scans the inbox for messages newer than "SMSLastDate".
     */
    public static class ParseSMSTask extends AsyncTask<Void, Void, Void> {
        /**
         * Existing transactions since the last SMS date, loaded only in inbox mode for duplicate
         * checks; null in live mode, so the check is skipped.
         */
        private Transaction[] mTransactions;
        /**
         * Starts at the stored last date and rises to the newest processed message's date;
         * onPostExecute writes it back.
         */
        private Long mLastSMSDate;
        private boolean mShowMessage;
        private boolean mPostNotification;
        private int mTransactionsCount;
        private WeakReference<Context> mContext;
        /**
         * Last transaction added, which is the one shown in the notification toast.
         */
        private Transaction mTransaction;
        private ArrayList<MySmsMessage> mMessages;

        /**
         * Without a stored date, the current time is used, so an inbox scan would find nothing
         * older.
         */
        public ParseSMSTask(Context context, SmsMessage[] messages, boolean show) {
            mContext = new WeakReference<>(context);
            mLastSMSDate = DataBase.Preferences.getLong("SMSLastDate", new Date().getTime());
            mTransactionsCount = 0;
            mShowMessage = show;
            // A live message posts a notification; an inbox scan (null messages) does not.
            mPostNotification = messages != null;
            if(messages != null) {
                MySmsMessage mySMS = new MySmsMessage();
                StringBuilder bodyText = new StringBuilder();
                // A long SMS arrives as several parts; their bodies are joined in order into one
                // message, and the sender is taken from the parts, the last one being kept.
                for (SmsMessage message : messages) {
                    mySMS.Phone = message.getDisplayOriginatingAddress();
                    bodyText.append(message.getMessageBody());
                }
                mySMS.Body = bodyText.toString();
                mMessages = new ArrayList<>();
                mMessages.add(mySMS);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Lazy load of the shared caches before any matching.
            if(mProviders == null || mTemplates == null)
                FillProviders();
            // The task stops when the context was collected, the database is closed or read-only,
            // or nothing is configured to match against.
            if (mContext.get() == null || !DataBase.IsOpened() || DataBase.IsReadOnly()
                    || mProviders.isEmpty() || mTemplates.isEmpty())
                return null;
            // Inbox mode: read all matching stored messages into mMessages.
            if(mMessages == null) {
                if (!isSmsPermissionGranted(mContext.get()))
                    return null;
                try {
                    ContentResolver resolver = mContext.get().getContentResolver();
                    String[] projection = {Telephony.Sms.DATE, Telephony.Sms.ADDRESS, Telephony.Sms.BODY};
                    // Selects messages after the last date from any provider address; "1=2" seeds
                    // the OR chain so that each address can be appended as " OR address = ?" and
                    // the SQL stays valid with no addresses, matching nothing.
                    StringBuilder selection = new StringBuilder(Telephony.Sms.DATE + " > " + mLastSMSDate + " AND (1=2");
                    ArrayList<String> args = new ArrayList<>();
                    for (SMSProvider provider : mProviders) {
                        // A provider's PhoneNumber may hold several comma-separated addresses;
                        // each is trimmed and bound as its own argument.
                        String[] addrs = provider.PhoneNumber.split(",");
                        for(String addr: addrs) {
                            selection.append(" OR " + Telephony.Sms.ADDRESS + " = ?");
                            args.add(addr.trim());
                        }
                    }
                    selection.append(")");
                    Cursor smsInboxCursor = resolver.query(Telephony.Sms.Inbox.CONTENT_URI, projection, selection.toString(), args.toArray(new String[0]), Telephony.Sms.Inbox.DEFAULT_SORT_ORDER);
                    if (smsInboxCursor == null)
                        return null;
                    // No new messages: the cursor is closed and the task ends without touching the
                    // undo state.
                    if (smsInboxCursor.getCount() == 0) {
                        smsInboxCursor.close();
                        return null;
                    }
                    mMessages = new ArrayList<>();
                    smsInboxCursor.moveToFirst();
                    while (!smsInboxCursor.isAfterLast()) {
                        Long date = smsInboxCursor.getLong(smsInboxCursor.getColumnIndexOrThrow(Telephony.Sms.DATE));
                        String phone = smsInboxCursor.getString(smsInboxCursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
                        String body = smsInboxCursor.getString(smsInboxCursor.getColumnIndexOrThrow(Telephony.Sms.BODY));
                        mMessages.add(new MySmsMessage(date, phone, body));
                        smsInboxCursor.moveToNext();
                    }
                    smsInboxCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                // Loads transactions from the last SMS date to now, which the duplicate check
                // below uses to avoid re-importing messages.
                mTransactions = DataBase.GetTransactions(DataBase.GetDefaultCurrencyID(), new Date(mLastSMSDate), DataBase.CurrentDate(), new long[]{}, 0, 0, 0, 0, false);
            }
            Account[] accounts = DataBase.GetAccounts(true, false);
            // Without accounts no transaction can be placed, so nothing is imported.
            if(accounts.length == 0)
                return null;
            for(Account acc: accounts)
                acc.Code = DataBase.Preferences.getString("SMSAccountNumber"+acc.ID(), "");
            // Undo is set up once before the loop, ahead of every AddTransaction call of this
            // import.
            DataBase.InitUndo(DataBase.UNDO_IMPORT);
            AutoCompleteItem[] autoCompletes = null;
            for (MySmsMessage message : mMessages) {
                Log.d("sms", "ParseSMSTask: " + message.Date);
                // The date advances for every message, matched or not, so unmatched messages are
                // not rescanned next time.
                mLastSMSDate = Math.max(message.Date, mLastSMSDate);
                Transaction newTransation = DataBase.GetTransaction(0);
                // matched marks whether some template produced newTransation; bestScore is the
                // highest score among this provider's fully consumed templates.
                boolean matched = false;
                int bestScore = 0;
                for (SMSProvider provider: mProviders) {
                    boolean providerFound = false;
                    for(String addr: provider.PhoneNumber.split(","))
                        if (addr.trim().equalsIgnoreCase(message.Phone.trim())) {
                            providerFound = true;
                            break;
                        }
                    // A message with an empty sender is tried against every provider.
                    if (!providerFound && !message.Phone.isEmpty())
                        continue;
                    for (SMSTemplate smsTemplate : mTemplates) {
                        // Only enabled templates that belong to this provider are tried.
                        if (!smsTemplate.Enabled || smsTemplate.ProviderID != provider.ID) continue;
                        String delimiters = "\\s+";
                        // ExtraSeparator characters join whitespace in a character class; for
                        // example "," splits "Card,1234 paid" into "Card", "1234", "paid".
                        if (smsTemplate.ExtraSeparator != null)
                            delimiters = "[" + smsTemplate.ExtraSeparator + "\\s]+";
                        String[] tokensString = message.Body.split(delimiters);
                        String[] tokensTemplate = smsTemplate.Text.split("\\s+");
                        // Each pass of the matching loop moves jChar by one and iChar by at most
                        // one, so a template with more tokens than the message can never be used
                        // up.
                        if (tokensTemplate.length > tokensString.length) continue;
                        // Missing formats and separators are inherited from the provider; the
                        // assignment stays on the cached template object.
                        if (smsTemplate.DateFormat == null) smsTemplate.DateFormat = provider.DateFormat;
                        if (smsTemplate.TimeFormat == null) smsTemplate.TimeFormat = provider.TimeFormat;
                        if (smsTemplate.DecimalSeparator == null) smsTemplate.DecimalSeparator = provider.DecimalSeparator;
                        if (smsTemplate.ThousandSeparator == null) smsTemplate.ThousandSeparator = provider.ThousandSeparator;
                        DecimalFormat decimalFormat = new DecimalFormat();
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        // Only the decimal separator is set from the template, with '.' when it is
                        // empty.
                        symbols.setDecimalSeparator((smsTemplate.DecimalSeparator.isEmpty()) ? '.' : smsTemplate.DecimalSeparator.charAt(0));
                        decimalFormat.setDecimalFormatSymbols(symbols);
                        SimpleDateFormat dateFormat = new SimpleDateFormat(smsTemplate.DateFormat, Locale.getDefault());
                        // Parsers work in GMT, so a parsed date is midnight GMT and a parsed time
                        // modulo a day is its milliseconds past midnight.
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        SimpleDateFormat timeFormat = new SimpleDateFormat(smsTemplate.TimeFormat, Locale.getDefault());
                        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        ArrayList<Long> accountIDS = new ArrayList<>();
                        ArrayList<Double> amounts = new ArrayList<>();
                        // Shifts the receive instant by the device zone's current offset so that,
                        // read in GMT like the parsers, it shows local wall-clock time; for
                        // example, 10:00 UTC in a GMT+3 zone becomes 13:00.
                        Date date = new Date(message.Date + TimeZone.getDefault().getOffset(new Date().getTime()));
                        // The default time of day comes from the SMS receive time and is used
                        // unless %TIME% or a time after %DATE% is parsed.
                        long time = date.getTime() % Utils.MILSEC_PER_DAY;
                        StringBuilder description = new StringBuilder();
                        boolean collectDescription = false;
                        int iChar = 0;
                        int jChar = 0;
                        // Score: +10 for each exact literal token, +9 for each case-insensitive
                        // one, +1 for each parsed account, amount, date or time; a hard mismatch
                        // resets it to 0.
                        int score = 0;
                        for (; iChar < tokensTemplate.length && jChar < tokensString.length; ) {
                            Log.d("sms", "tokens: " + tokensTemplate[iChar] + " - " + tokensString[jChar]);
                            // A token containing one of an account's codes adds that account,
                            // first account first; with no match the step neither fails nor
                            // scores, so an account token is optional.
                            if (tokensTemplate[iChar].equals(ACCOUNT_TAG)) {
                                for (Account acc : accounts) {
                                    String[] codes = acc.Code.split("[,\\s]+");
                                    boolean found = false;
                                    for (String code : codes)
                                        if (!code.isEmpty() && tokensString[jChar].contains(code)) {
                                            Log.d("sms", "account: " + acc.Name);
                                            accountIDS.add(acc.ID());
                                            found = true;
                                            break;
                                        }
                                    if (found) {
                                        collectDescription = false;
                                        score++;
                                        break;
                                    }
                                }
                            } else if (tokensTemplate[iChar].equals(AMOUNT_TAG)) {
                                try {
                                    // Strips leading characters that are neither digits nor '-',
                                    // and trailing non-digits; for example "USD-1234.50;" becomes
                                    // "-1234.50".
                                    StringBuilder number = new StringBuilder(tokensString[jChar].replaceAll("^[^\\d-]*|\\D*$", ""));
                                    // With a space as thousand separator, the following tokens are
                                    // absorbed while they parse as numbers; for example "1",
                                    // "234,50" with ',' as decimal separator becomes "1234,50",
                                    // that is 1234.5.
                                    if (smsTemplate.ThousandSeparator != null && smsTemplate.ThousandSeparator.equals(" ")) {
                                        // a space as thousand separator splits the number into several tokens
                                        while (jChar < tokensString.length - 1) {
                                            String numPart = tokensString[jChar + 1].replaceAll("^\\D*|\\D*$", "");// remove not digits
                                            try {
                                                decimalFormat.parse(numPart);
                                                number.append(numPart);
                                                jChar++;
                                            } catch (ParseException e) {
                                                break;
                                            }
                                        }
                                    }
                                    Number n = decimalFormat.parse(number.toString());
                                    amounts.add(n.doubleValue());
                                    collectDescription = false;
                                    score++;
                                } catch (ParseException e) {
                                    // While a description is being collected, a failed parse is
                                    // not an error; the token goes into the description and the
                                    // same tag is tried again on the next token.
                                    if (!collectDescription) {
                                        Log.d("sms", "template failed: " + tokensTemplate[iChar] + " - " + tokensString[jChar]);
                                        score = 0;
                                        break;
                                    }
                                }
                            } else if (tokensTemplate[iChar].equals(DATE_TAG)) {
                                try {
                                    Date parsedDate = dateFormat.parse(tokensString[jChar].replaceAll("^\\D*|\\D*$", ""));
                                    // A date format without a year parses into 1970, below the
                                    // threshold, so the year is replaced with that of the SMS
                                    // date, or of the current database date if the SMS date itself
                                    // is before 2000.
                                    if (parsedDate.getTime() < MILLENIUM_DATE) {// no year? -> take the year of the SMS date
                                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                                        Calendar arCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                                        if (date.getTime() < MILLENIUM_DATE)
                                            arCalendar.setTime(DataBase.CurrentDate());
                                        else
                                            arCalendar.setTime(date);
                                        calendar.setTime(parsedDate);
                                        calendar.set(Calendar.YEAR, arCalendar.get(Calendar.YEAR));
                                        parsedDate = calendar.getTime();
                                    }
                                    Date timeDate = null;
                                    // A time right after the date token is tried as well; if it
                                    // fails, the earlier time is kept and the date still counts.
                                    if (jChar + 1 < tokensString.length) {
                                        try {
                                            timeDate = timeFormat.parse(tokensString[jChar + 1].replaceAll("^\\D*|\\D*$", ""));
                                            time = timeDate.getTime() % Utils.MILSEC_PER_DAY;
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    date = parsedDate;
                                    collectDescription = false;
                                    score++;
                                } catch (ParseException e) {
                                    if (!collectDescription) {
                                        Log.d("sms", "template failed: " + tokensTemplate[iChar] + " - " + tokensString[jChar]);
                                        score = 0;
                                        break;
                                    }
                                }
                            } else if (tokensTemplate[iChar].equals(TIME_TAG)) {
                                try {
                                    Date timeDate = timeFormat.parse(tokensString[jChar].replaceAll("^\\D*|\\D*$", ""));
                                    time = timeDate.getTime() % Utils.MILSEC_PER_DAY;
                                    collectDescription = false;
                                    score++;
                                } catch (ParseException e) {
                                    if (!collectDescription) {
                                        Log.d("sms", "template failed: " + tokensTemplate[iChar] + " - " + tokensString[jChar]);
                                        score = 0;
                                        break;
                                    }
                                }
                            } else if (tokensTemplate[iChar].equals(DESCRIPTION_TAG)) {
                                // A bare %DESCRIPTION% starts collecting: iChar moves to the next
                                // template token, and message tokens are added until one matches
                                // that token.
                                collectDescription = true;
                                iChar++;
                            } else if (tokensTemplate[iChar].startsWith(DESCRIPTION_TAG)) {
                                // %DESCRIPTION% followed by an end marker takes tokens until the
                                // text ends with the marker, then removes it; for example
                                // "%DESCRIPTION%." over "Coffee", "shop." gives "Coffee shop".
                                String endTag = tokensTemplate[iChar].substring(DESCRIPTION_TAG.length());
                                description = new StringBuilder(tokensString[jChar]);
                                while (jChar < tokensString.length - 1 && !description.toString().endsWith(endTag)) {
                                    jChar++;
                                    description.append(" ").append(tokensString[jChar]);
                                }
                                if (description.toString().endsWith(endTag))
                                    description.delete(description.length() - endTag.length(), description.length());
                                collectDescription = false;
                            } else if (!tokensTemplate[iChar].equalsIgnoreCase(tokensString[jChar])) {
                                // "*" accepts any single token, and during description collection
                                // a mismatch only extends the description; otherwise the template
                                // fails.
                                if (!tokensTemplate[iChar].equals(ANY_TAG) && !collectDescription) {
                                    Log.d("sms", "template failed: " + tokensTemplate[iChar] + " - " + tokensString[jChar]);
                                    score = 0;
                                    break;
                                }
                            } else {//success
                                if (tokensTemplate[iChar].equals(tokensString[jChar]))
                                    score += 10;// exact match scores higher than a case-insensitive one
                                else
                                    score += 9;
                                collectDescription = false;
                            }
                            // While collecting, the current token goes into the description and
                            // the template index stays put; otherwise the template advances. The
                            // message index always advances.
                            if (collectDescription) {
                                description.append(" ").append(tokensString[jChar]);
                            } else iChar++;
                            jChar++;
                        }
                        // A template counts only if all its tokens were used up and it beats the
                        // best score so far; message tokens left over do not matter.
                        if (score > bestScore && iChar >= tokensTemplate.length) {
                            // Type -1 marks a skip template: a winning skip cancels any earlier
                            // match for this provider and stops its template loop.
                            if (smsTemplate.Type == -1) {// skip
                                matched = false;
                                break;
                            }
                            bestScore = score;
                            // A trailing bare %DESCRIPTION% takes all remaining message tokens.
                            if (collectDescription)
                                for (; jChar < tokensString.length; jChar++)
                                    description.append(" ").append(tokensString[jChar]);
                            newTransation = DataBase.GetTransaction(0);
                            ScheduleTransaction scTemplate = DataBase.GetScheduleTransaction(smsTemplate.TemplateID);
                            // The template's linked scheduled transaction, if it exists, gives the
                            // defaults; empty name and comment are filled from the description and
                            // the SMS body.
                            if (scTemplate.mTransaction.ID() != 0) {// make from template
                                newTransation.copyFrom(scTemplate.mTransaction, true);
                                newTransation.WithdrawAccountID = scTemplate.mTransaction.WithdrawAccountID;
                                newTransation.TargetAccountID = scTemplate.mTransaction.TargetAccountID;
                                if (newTransation.Name.isEmpty())
                                    newTransation.Name = description.toString().replaceAll("^[\\s]*|[\\s:,;]*$", "");
                                if (newTransation.Comment.isEmpty())
                                    newTransation.Comment = message.Body.replaceAll("\n", " ");
                            } else {
                                long defID = 0;
                                // Without a linked transaction, a default template stored for the
                                // first parsed account is used, then the common default; name,
                                // comment, cleared state and category are then always overwritten.
                                if (accountIDS.size() > 0)
                                    defID = DataBase.Preferences.getLong("com.sydeza.finance.DefaultTemplateID" + accountIDS.get(0), 0);
                                if (defID == 0)// fall back to the common default template
                                    defID = DataBase.Preferences.getLong("com.sydeza.finance.DefaultTemplateID", 0);
                                scTemplate = DataBase.GetScheduleTransaction(defID);
                                if (scTemplate.mTransaction.ID() != 0) {
                                    newTransation.copyFrom(scTemplate.mTransaction, true);
                                    newTransation.WithdrawAccountID = scTemplate.mTransaction.WithdrawAccountID;
                                    newTransation.TargetAccountID = scTemplate.mTransaction.TargetAccountID;
                                }
                                newTransation.Cleared = Transaction.CS_NON_CLEARED;
                                newTransation.CategoryID = 0;
                                newTransation.Name = description.toString().replaceAll("^[\\s]*|[\\s:,;]*$", "");
                                newTransation.Comment = message.Body.replaceAll("\n", " ");
                            }
                            // Keeps the day part of the date and swaps its time of day for the
                            // parsed or received time, for example the parsed day at midnight plus
                            // 14:30.
                            long dateMilliseconds = date.getTime() % Utils.MILSEC_PER_DAY;
                            date.setTime(date.getTime() - dateMilliseconds + time % Utils.MILSEC_PER_DAY);
                            // A date that is still at or before the year-2000 threshold is taken
                            // as invalid and replaced by the current time.
                            if (date.getTime() <= MILLENIUM_DATE) date = new Date();//today
                            newTransation.Date = date;
                            // The first parsed amount decides the sign for type 3; without amounts
                            // it is 0, which counts as income.
                            double amount = (amounts.isEmpty() ? 0 : amounts.get(0));
                            // Expense: only the withdraw side is kept; the account is the first
                            // parsed one, else the template's, else the first listed account; the
                            // amount is stored as an absolute value.
                            if (smsTemplate.Type == 0
                                    || (smsTemplate.Type == 3 && amount < 0)) {// OUTCOME, or undefined with negative amount
                                newTransation.TargetAccountID = 0;
                                newTransation.TargetAmount = 0;
                                if (!accountIDS.isEmpty())
                                    newTransation.WithdrawAccountID = accountIDS.get(0);
                                else if (newTransation.WithdrawAccountID == 0)// ID from template
                                    newTransation.WithdrawAccountID = accounts[0].ID();
                                newTransation.WithdrawAmount = Math.abs(amount);
                            } else if (smsTemplate.Type == 1
                                    || (smsTemplate.Type == 3 && amount >= 0)) {// INCOME, or undefined with positive amount
                                newTransation.WithdrawAccountID = 0;
                                newTransation.WithdrawAmount = 0;
                                if (!accountIDS.isEmpty())
                                    newTransation.TargetAccountID = accountIDS.get(0);
                                else if (newTransation.TargetAccountID == 0)// ID from template
                                    newTransation.TargetAccountID = accounts[0].ID();
                                newTransation.TargetAmount = Math.abs(amount);
                            } else if (smsTemplate.Type == 2) {// TRANSFER
                                if (!accountIDS.isEmpty())
                                    newTransation.WithdrawAccountID = accountIDS.get(0);
                                else if (newTransation.WithdrawAccountID == 0)// ID from template
                                    newTransation.WithdrawAccountID = accounts[0].ID();
                                if (accountIDS.size() > 1)
                                    newTransation.TargetAccountID = accountIDS.get(1);
                                else if (newTransation.TargetAccountID == 0)// ID from template
                                    newTransation.TargetAccountID = newTransation.WithdrawAccountID;
                                newTransation.WithdrawAmount = amounts.isEmpty() ? 0 : Math.abs(amounts.get(0));
                                newTransation.TargetAmount = amounts.size() > 1 ? Math.abs(amounts.get(1)) : newTransation.WithdrawAmount;
                            }
                            matched = true;
                        }
                    }
                    // The first provider with a winning non-skip template ends the provider
                    // search.
                    if (matched)
                        break;
                }
                if(!matched)
                    continue;
                boolean newTransactionFound = false;
                // Duplicate check in inbox mode: an SMS-made transaction with the same date to the
                // millisecond and the same comment (the flattened body) means this message was
                // imported before.
                if(mTransactions != null) {
                    for (Transaction transaction : mTransactions) {
                        if (!transaction.bSMS) continue;
                        if (transaction.Comment == null)
                            transaction.Comment = DataBase.GetString(transaction.CommentID);
                        if (Math.abs(transaction.Date.getTime() - newTransation.Date.getTime()) < 1
                                && transaction.Comment.equals(newTransation.Comment)) {
                            newTransactionFound = true;// already exists. Do not do anything
                            break;
                        }
                    }
                }
                if(newTransactionFound)
                    continue;
                // A category is guessed only when none was set and the name is longer than two
                // characters; the autocomplete data is loaded once per task.
                if(newTransation.CategoryID == 0 && newTransation.Name.length() > 2) {
                    if(autoCompletes == null)
                        autoCompletes = DataBase.GetDescriptionAutoCompleteData();
                    ArrayList<String> tokens = new ArrayList<>(Arrays.asList(newTransation.Name.split("\\s+")));
                    long foundCategory = 0;
                    int maxLength = 0;
                    for (AutoCompleteItem item : autoCompletes) {
                        // Items are skipped when their entry type does not fit the direction: type
                        // 0 when a target account is set, type 1 when a withdraw account is set,
                        // type 2 when the transaction is not a transfer.
                        if((item.EntryType == 0 && newTransation.TargetAccountID != 0)
                                || (item.EntryType == 1 && newTransation.WithdrawAccountID != 0)
                                || (item.EntryType == 2 && !newTransation.isTransfer()))
                            continue;
                        if(item.CategoryID == 0)
                            continue;
                        // Uppercased name and tokens are cached on the item for the rest of this
                        // loop.
                        if(item.UppercaseName == null)
                            item.UppercaseName = item.Name.toUpperCase().trim();
                        if(item.Tokens == null)
                            item.Tokens = item.UppercaseName.split("\\s+");
                        // Each name token of three or more characters that equals an item token,
                        // ignoring case, adds its length; for example "Coffee House" against
                        // "COFFEE CORNER" scores 6. The highest total wins, and on a tie the first
                        // item wins.
                        int len = 0;
                        for(String token : tokens) {
                            if(token.length() < 3)// skip tiny tokens
                                continue;
                            for(String pattern : item.Tokens) {
                                if(token.equalsIgnoreCase(pattern))
                                    len += token.length();
                            }
                        }
                        if(len > maxLength) {
                            maxLength = len;
                            foundCategory = item.CategoryID;
                        }
                    }
                    newTransation.CategoryID = foundCategory;
                }
                Log.d("sms", "transaction added: " + message.Body + " " + DataBase.FormatDate(newTransation.Date));
                // Flags the transaction as SMS-made, which the duplicate check above relies on for
                // later scans.
                newTransation.bSMS = true;
                newTransation.setAccessRestrictions(false, false, DataBase.GetActiveUserID());
                DataBase.AddTransaction(newTransation);
                mTransaction = newTransation;
                mTransactionsCount++;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Stores the newest processed message date so the next inbox scan starts after it.
            DataBase.Preferences.edit().putLong("SMSLastDate", mLastSMSDate).apply();
            // The count toast appears only when the caller asked for it and the context is still
            // alive.
            if(mShowMessage && mContext.get() != null)
                Toast.makeText(mContext.get(), mContext.get().getResources().getString(R.string.loc_19026) + " "
                        + mTransactionsCount, Toast.LENGTH_SHORT).show();
            // For a live message, shows the last added transaction: GMT-formatted date and time
            // (matching how dates were built), name and amount in the currency of the withdraw
            // account, or of the target account for income.
            if(mPostNotification && mContext.get() != null && mTransaction != null) {
                DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
                DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
                timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
                String message = dateFormat.format(mTransaction.Date) + " " + timeFormat.format(mTransaction.Date);
                message += " " + mTransaction.Name;
                if(mTransaction.WithdrawAccountID != 0)
                    message += " " + DataBase.FormatCurrency(mTransaction.WithdrawAmount,
                            DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID), true);
                else
                    message += " " + DataBase.FormatCurrency(mTransaction.TargetAmount,
                            DataBase.GetAccountCurrency(mTransaction.TargetAccountID), true);
                message = mContext.get().getResources().getString(R.string.loc_2074) + "\n" + message;
                Toast.makeText(mContext.get(), message, Toast.LENGTH_LONG).show();
            }
            // When something was added, sync data is uploaded and the UI is told to refresh; in
            // the background a flag is set so the update is sent later.
            if (mTransactionsCount > 0) {
                SydezaFinanceApplication.UploadAutoSyncData();
                if (!SydezaFinanceApplication.AppInBackgound && mContext.get() != null)
                    LocalBroadcastManager.getInstance(mContext.get()).sendBroadcast(new Intent("com.sydeza.finance.UpdateDataBroadcast"));
                else
                    SydezaFinanceApplication.SendUpdateBroadcast = true;
            }
        }
    }
}
