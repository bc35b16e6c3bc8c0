/*
 * Static helpers shared across the app: premium checks, HTML and locale handling, category icons
 * loaded from assets at a size matched to screen density, loan repayment totals, file copying,
 * deletion and sharing, and a throttled in-app review prompt. It also holds the string keys used
 * for intent extras, broadcasts and preference entries, plus chart colours and the list of
 * selectable languages. densityDpi is shared mutable state read by both icon loaders, and
 * setCategoryImage builds on them with a text-initials fallback. Several methods read the
 * application class's static preferences, store manager and context, so that class must be set up
 * before they are called.
 */
package com.sydeza.finance.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.R;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class Utils
{
    /**
     * True when the store manager reports a legacy premium purchase or when the running package
     * name is the separate pro package. Either check alone is enough, and the store manager is
     * asked first.
     */
    public static boolean isProVersion()
    {
        if (SydezaFinanceApplication.storeManager.isLegacyPremium())
            return true;
        if (SydezaFinanceApplication.Context.getPackageName().equals("com.sydeza.finance.pro"))
            return true;
        return false;
    }
    public static Spanned fromHtml(String html)
    {
        // From N on, FROM_HTML_MODE_LEGACY keeps the block spacing of the single-argument form,
        // which is deprecated there but is the only form on older releases.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(html);
    }

    /**
     * Screen density in dpi, read by getImageBitmap and getImageBitmapSmall. While it is still 0
     * both fall into their lowest bucket, for example 32x32 tagged DENSITY_NONE in getImageBitmap.
     */
    public static int densityDpi = 0;
    /**
     * Product identifier strings for the one-time upgrade and two pairs of yearly and monthly
     * subscriptions.
     */
    public static final String PREMIUM_VERSION_SKU = "full_version";
    public static final String YEARLY_SUBSCRIPTION_SKU = "premium_subscription_year";
    public static final String MONTHLY_SUBSCRIPTION_SKU = "premium_subscription_month";
    public static final String PREMIUM_YEARLY_SUBSCRIPTION_SKU = "premium_subscription_year2";
    public static final String PREMIUM_MONTHLY_SUBSCRIPTION_SKU = "premium_subscription_month2";

    public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * 24 * 60 * 60 * 1000 milliseconds. requestReview divides millisecond gaps by it to get whole
     * days.
     */
    public static final long MILSEC_PER_DAY = 86400000;
    /**
     * Threshold below which a value counts as zero. CalculateAmountToPay treats a monthly rate at
     * or below it as no interest.
     */
    public static final double MinAmount = 0.0000000000001;
    /**
     * Keys for intent extras and broadcasts. Only the string value is matched, so the same
     * constant must be used where an extra is put and where it is read.
     */
    public static final String COPY_ENTRY_MESSAGE = "com.sydeza.finance.copyEntry";
    public static final String NO_EDITING_MESSAGE = "com.sydeza.finance.noEditing";
    public static final String READONLY_MESSAGE = "com.sydeza.finance.readonly";
    public static final String ACCOUNT_NAME_MESSAGE = "com.sydeza.finance.accountName";
    public static final String ACCOUNT_CURRENCY_MESSAGE = "com.sydeza.finance.AccountCurrency";
    public static final String ACCOUNT_ID_MESSAGE = "com.sydeza.finance.accountID";
    public static final String ACCOUNT_IDS_MESSAGE = "com.sydeza.finance.accountIDs";
    public static final String ACCOUNT_GROUP_ID_MESSAGE = "com.sydeza.finance.accountGroupID";
    public static final String TARGET_ACCOUNT_MESSAGE = "com.sydeza.finance.TargetAccount";
    public static final String WITHDRAW_ACCOUNT_MESSAGE = "com.sydeza.finance.WithdrawAccount";
    public static final String BASE_AMOUNT_MESSAGE = "com.sydeza.finance.BaseAmount";
    public static final String CURRENCY_ID_MESSAGE = "com.sydeza.finance.currencyID";
    public static final String CURRENCY_AMOUNT_MESSAGE = "com.sydeza.finance.CurrencyAmount";
    public static final String IMAGE_INDEX_MESSAGE = "com.sydeza.finance.imageIndex";
    public static final String CATEGORY_ID_MESSAGE = "com.sydeza.finance.categoryID";
    public static final String HIDDEN_CATEGORY_ID_MESSAGE = "com.sydeza.finance.hiddenCategoryID";
    public static final String ROOT_CATEGORY_ID_MESSAGE = "com.sydeza.finance.rootCategoryID";
    public static final String FAMILY_ID_MESSAGE = "com.sydeza.finance.familyID";
    public static final String PAYEE_ID_MESSAGE = "com.sydeza.finance.payeeID";
    public static final String PROJECT_ID_MESSAGE = "com.sydeza.finance.projectID";
    public static final String LOAN_ID_MESSAGE = "com.sydeza.finance.loanID";
    public static final String TRANSACTION_ID_MESSAGE = "com.sydeza.finance.transactionID";
    public static final String SCHEDULE_TRANSACTION_ID_MESSAGE = "com.sydeza.finance.scheduleTransactionID";
    public static final String SPLIT_ID_MESSAGE = "com.sydeza.finance.splitID";
    public static final String TEMPLATE_ID_MESSAGE = "com.sydeza.finance.templateID";
    public static final String DEFAULT_TEMPLATE_ID = "com.sydeza.finance.DefaultTemplateID";
    public static final String TIME_SHIFT_MESSAGE = "com.sydeza.finance.timeShift";
    public static final String AMOUNT_MESSAGE = "com.sydeza.finance.Amount";
    public static final String PERIOD_MESSAGE = "com.sydeza.finance.Period";
    public static final String PAY_AMOUNT_MESSAGE = "com.sydeza.finance.PayAmount";
    public static final String QUANTITY_MESSAGE = "com.sydeza.finance.Quantity";
    public static final String LOAN_TYPE_MESSAGE = "com.sydeza.finance.LoanTypeMessage";
    public static final String PERCENT_MESSAGE = "com.sydeza.finance.Percent";
    public static final String TAX_MESSAGE = "com.sydeza.finance.Tax";
    public static final String ANNUITY_MESSAGE = "com.sydeza.finance.Annuity";
    public static final String OWNER_ID_MESSAGE = "com.sydeza.finance.ownerID";
    public static final String ONCE_MESSAGE = "com.sydeza.finance.Once";
    public static final String BUDGET_ID_MESSAGE = "com.sydeza.finance.budgetID";
    public static final String BUDGET_TYPE_MESSAGE = "com.sydeza.finance.budgetType";
    public static final String BUDGET_TITLE_MESSAGE = "com.sydeza.finance.budgetTitle";
    public static final String BUDGET_HISTORY_INDEX_MESSAGE = "com.sydeza.finance.budgetHistoryIndex";
    public static final String BUDGET_HISTORY_TITLE_MESSAGE = "com.sydeza.finance.budgetHistoryTitle";
    public static final String BUDGET_HISTORY_FORECAST_MESSAGE = "com.sydeza.finance.budgetHistoryForecast";
    public static final String STATUS_MESSAGE = "com.sydeza.finance.status";
    public static final String FIELD_ID_MESSAGE = "com.sydeza.finance.fieldID";
    public static final String DATE_MESSAGE = "com.sydeza.finance.DateMessage";
    public static final String FILE_NAME_MESSAGE = "com.sydeza.finance.FileNameMessage";
    public static final String LAST_FILE_NAME = "com.sydeza.finance.LastDataBaseFile";
    public static final String SYNC_SETUP_BROADCAST = "com.sydeza.finance.SyncSetupBroadcast";
    public static final String UPDATE_DATA_BROADCAST = "com.sydeza.finance.UpdateDataBroadcast";
    public static final String SCHEDULE_MESSAGE = "com.sydeza.finance.schedule";
    public static final String TEMPLATE_MESSAGE = "com.sydeza.finance.template";
    public static final String HIDDEN_MESSAGE = "com.sydeza.finance.hidden";
    public static final String OVERVIEW_MODE_MESSAGE = "com.sydeza.finance.OverviewMode";
    public static final String CHOOSING_MODE_MESSAGE = "com.sydeza.finance.ChoosingModeMessage";

    /**
     * Keys for SMS import settings and report options. Only the SMS keys here lack the package
     * prefix, and that prefix is part of the stored key.
     */
    public static final String SMS_PROVIDERS_LIST = "SMSProvidersList";
    public static final String SMS_ACCOUNT_CODE = "SMSAccountNumber";
    public static final String SMS_TEMPLATES_LIST = "SMSTemplatesList";
    public static final String SMS_LAST_DATE = "SMSLastDate";
    public static final String SMS_IMPORT_ENABLED = "SMSImportEnabled";
    public static final String PROVIDER_ID_MESSAGE = "com.sydeza.finance.providerID";
    public static final String REPORTS_SHOW_TRANSFERS = "com.sydeza.finance.ReportsShowTransfers";
    public static final String REPORTS_SHOW_EXPENSES = "com.sydeza.finance.ReportsShowExpenses";
    public static final String REPORTS_SHOW_LOANS = "com.sydeza.finance.ReportsShowLoans";
    public static final String REPORTS_SHOW_UNCLEARED = "com.sydeza.finance.ReportsShowUncleared";
    public static final String REPORTS_GROUPBY = "com.sydeza.finance.ReportsGroupBy";
    public static final String REPORT_TYPE = "com.sydeza.finance.ReportType";
    public static final String REPORT_OVERVIEW_CHART = "com.sydeza.finance.ReportOverviewChart";
    public static final String REPORT_TREND_CHART = "com.sydeza.finance.ReportTrendChart";
    public static final String REPORT_CASHFLOW = "com.sydeza.finance.ReportCashflow";
    public static final String REPORT_BALANCE = "com.sydeza.finance.ReportBalance";
    public static final String LOCK_TIMEOUT = "com.sydeza.finance.LockTimeout";
    public static final String INACTIVE_TIME_STAMP = "com.sydeza.finance.InactiveTimeStamp";
    public static final String SHOW_ALL_LOANS = "com.sydeza.finance.ShowAllLoans";
    public static final String OFFER_LAST_CHECK = "com.sydeza.finance.OfferLastCheck";
    public static final String RECENT_FILES = "com.sydeza.finance.RecentFiles";
    public static final String LAST_SMS_PROVIDERS_UPDATE = "com.sydeza.finance.LastSMSProvidersUpdate";
    public static final String CURRENT_OFFER = "com.sydeza.finance.current_offer";
    public static final String NONE_OPTION_VISIBLE = "com.sydeza.finance.NoneOptionVisible";

    /**
     * Unprefixed keys. FIRST_LAUNCH_DATE and REVIEW_REQUEST_DATE are read from shared preferences
     * by requestReview and hold epoch milliseconds.
     */
    public static final String APP_LANGUAGE = "ApplicationLanguage";
    public static final String APP_LANGUAGE_COUNTRY = "ApplicationLanguageCountry";
    public static final String CASH_ACCOUNT_ID = "CashAccountID";
    public static final String CARD_ACCOUNT_ID = "CardAccountID";
    public static final String BUDGET_SHOW_ALL = "BudgetShowAll";
    public static final String BUDGET_VIEW_MODE = "BudgetViewMode";
    public static final String BUDGET_GROUP_MODE = "BudgetGroupMode";
    public static final String BUDGET_CURRENT_INDEX = "BudgetCurrentIndex";
    public static final String BUDGET_TRANSACTIONS_VIEW_MODE = "BudgetTransactionsViewMode";
    public static final String BUDGET_TRANSACTIONS_GROUP_MODE = "BudgetTransactionsGroupMode";
    public static final String LOANS_VIEW_MODE = "LoansViewMode";
    public static final String LOANS_GROUP_MODE = "LoansGroupMode";
    public static final String LOAN_TRANSACTIONS_GROUP_MODE = "LoanTransactionsGroupMode";
    public static final String REPORT_TRANSACTIONS_GROUP_MODE = "ReportTransactionsGroupMode";
    public static final String OVERVIEW_GROUP_MODE = "OverviewGroupMode";
    public static final String TRANSACTIONS_VIEW_MODE = "TransactionsViewMode";
    public static final String TRANSACTIONS_GROUP_MODE = "TransactionsGroupMode";
    public static final String TRANSACTIONS_ADDED = "TransactionsAdded";
    public static final String TEMPLATES_GROUP_MODE = "TemplatesGroupMode";
    public static final String DROPBOX_FILE_REVISION = "DropboxFileRevision";
    public static final String SHOW_HIDDEN_ACCOUNTS = "ShowHiddenAccounts";
    public static final String FIRST_LAUNCH_DATE = "FirstLaunchDate";
    public static final String REVIEW_REQUEST_DATE = "ReviewRequestDate";
    public static final String DATABASE_INITIAL_SCREEN = "DataBaseInitialScreen";
    public static final String LAST_SYNC_DATE = "LastSyncDate";
    public static final String APP_PRESENTED = "AppPresented";

    public static final String LAST_USER_ID = "LastUserID";

    public static final String USER_ID_MESSAGE = "com.sydeza.finance.userID";

    public static final String PURCHASE_STATE = "com.sydeza.finance.premium.State";
    public static final String PURCHASE_COMPLETED_BROADCAST = "com.sydeza.finance.PurchaseCompletedBroadcast";
    public static final String AUTOMATIC_EXRATE_UPDATE = "AutomaticExrateUpdate";
    public static final String LAST_EXRATE_UPDATE = "LastExrateUpdate";

    /**
     * Eleven ARGB colours, each fully opaque since its top byte is FF.
     */
    public static final int[] ChartColors = new int[]{0xFF058DC7, 0xFF50B432, 0xFFF05800, 0xFFEDEF00, 0xFF24CBE5, 0xFF64E572, 0xFFFF9655, 0xFFFFF263, 0xFF6AF9C4, 0xFFB2DEFF, 0xFFA0A0A0};

    // Index of the locale's first day of week, counted from Monday = 0
    public static char getDefaultFirstWeekDay()
    {
        // Calendar.getInstance follows the default locale, so the result changes after SetLanguage
        // calls Locale.setDefault. A Sunday-first locale gives 6 and a Monday-first locale gives
        // 0. The return is the number 0 to 6 held in a char, not a digit character.
        Calendar calendar = Calendar.getInstance();
        switch (calendar.getFirstDayOfWeek())
        {
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            case Calendar.SUNDAY:
                return 6;
        }
        return 0;
    }

    /**
     * Loads category icon number index from the assets, choosing a bigger file for denser screens.
     * For example, densityDpi 320 loads the 64x64 file tagged DENSITY_XHIGH. Returns null when the
     * asset cannot be opened.
     */
    public static Bitmap getImageBitmap(AssetManager assetManager, int index)
    {
        int density = Bitmap.DENSITY_NONE;
        String imageFile;
        // The asset size is picked from the screen density and tagged with that density so it
        // draws at the intended size. DENSITY_NONE marks the 32x32 icon as unscaled.
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
        {
            imageFile = "Categories/32x32/category_" + index + ".png";
        }
        else if (densityDpi <= DisplayMetrics.DENSITY_HIGH)
        {
            imageFile = "Categories/48x48/category_" + index + "@2x.png";
            density = DisplayMetrics.DENSITY_HIGH;
        }
        else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH)
        {
            imageFile = "Categories/64x64/category_" + index + "@2x.png";
            density = DisplayMetrics.DENSITY_XHIGH;
        }
        else
        {
            imageFile = "Categories/96x96/category_" + index + "@3x.png";
            density = DisplayMetrics.DENSITY_XXHIGH;
        }

        Bitmap bitmap;
        InputStream istr;
        try {
            // The stream is closed only after decodeStream has read the whole image.
            istr = assetManager.open(imageFile);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
            bitmap.setDensity(density);
        }
        catch (IOException e)
        {
            return null;
        }
        return bitmap;
    }
    /**
     * Picks one density bucket smaller than getImageBitmap for the same screen. At 240 dpi the
     * 32x32 file is tagged 240 and draws 32 px across, where getImageBitmap would draw its 48x48
     * file at 48 px. Returns null when the asset cannot be opened.
     */
    public static Bitmap getImageBitmapSmall(AssetManager assetManager, int index)
    {
        int density = Bitmap.DENSITY_NONE;
        String imageFile;
        if (densityDpi <= DisplayMetrics.DENSITY_HIGH)
        {
            imageFile = "Categories/32x32/category_" + index + ".png";
            density = DisplayMetrics.DENSITY_HIGH;
        }
        else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH)
        {
            imageFile = "Categories/48x48/category_" + index + "@2x.png";
            density = DisplayMetrics.DENSITY_XHIGH;
        }
        else
        {
            imageFile = "Categories/64x64/category_" + index + "@2x.png";
            density = DisplayMetrics.DENSITY_XXHIGH;
        }

        Bitmap bitmap;
        InputStream istr;
        try {
            istr = assetManager.open(imageFile);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
            bitmap.setDensity(density);
        }
        catch (IOException e)
        {
            return null;
        }
        return bitmap;
    }

    /**
     * Total to repay on a loan. interest is an annual percentage and is turned into a monthly
     * fraction, so 12 becomes 0.01. With interest_type, one year of simple interest is added
     * whatever number_of_pays is: 1000 at 12% gives 1120. Otherwise, with at least one payment,
     * annuity gives the fixed monthly payment times the payment count, and the other branch gives
     * equal principal parts plus interest on the remaining balance. A zero, negative or tiny rate
     * returns amount unchanged. So does a payment count of zero or less when interest_type is
     * false.
     */
    public static double CalculateAmountToPay(double amount, double interest, boolean interest_type, int number_of_pays, boolean annuity)
    {
        double result = amount;
        double interestRate = interest / 12.0 * 0.01;
        if (interestRate > MinAmount)
        {
            if (interest_type)
            {
                result = amount + amount * interestRate * 12;
            }
            else if (number_of_pays > 0)
            {
                if (annuity)
                {
                    // Standard annuity payment times n. For 1000 at 12% over 12 payments: 1.01^12
                    // ≈ 1.126825, payment ≈ 1000 * 0.01 * 1.126825 / 0.126825 ≈ 88.85, total ≈
                    // 1066.19.
                    result = amount * interestRate * Math.pow(1 + interestRate, number_of_pays) / (Math.pow(1 + interestRate, number_of_pays) - 1) * number_of_pays;
                }
                else
                {
                    // Each month pays amount / n of principal plus interest on what is still owed
                    // before that payment. For 1000 at 12% over 12 months the interest is 0.01 *
                    // 83.33 * (12 + 11 + ... + 1) = 65, so the total is 1065.
                    double pay = amount / number_of_pays;
                    result = 0;
                    double remain = amount;
                    for (int m = 0; m < number_of_pays; m++)
                    {
                        result += pay;
                        result += remain * interestRate;
                        remain -= pay;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a context whose resources use the given language and optional country, and callers
     * must use the returned context. language must not be null. An empty language returns the
     * context untouched. Both paths also call Locale.setDefault for the whole process, which
     * changes getSiteUrl, getSupportURL and getDefaultFirstWeekDay.
     */
    public static Context SetLanguage(Context context, String language, String country)
    {
        if (language.isEmpty())
            return context;
        else
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, language, country);
        }
        else
            return updateResourcesLegacy(context, language, country);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language, String country) {

        // An empty country gives a language-only locale, as for the one-element rows of Languages.
        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        // createConfigurationContext builds a new context and leaves the passed one as it was, so
        // only the returned context shows the new locale.
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language, String country) {
        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);

        // updateConfiguration changes the existing resources in place, which is why this path
        // returns the same context it was given.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Each row is a language code, optionally followed by a region, in the form SetLanguage takes.
     * "in" and "iw" are the older codes that Java's Locale itself uses.
     */
    public static final String[][] Languages = new String[][] {
            {"en"},
            {"af"},
            {"ar"},
            {"az"},
            {"bg"},
            {"ca"},
            {"cs"},
            {"da"},
            {"de"},
            {"el"},
            {"es"},
            {"es", "AR"},
            {"es", "CO"},
            {"es", "EC"},
            {"es", "MX"},
            {"es", "VE"},
            {"fa"},
            {"fi"},
            {"fr"},
            {"hr"},
            {"hu"},
            {"hy"},
            {"in"},
            {"it"},
            {"iw"},
            {"ja"},
            {"lt"},
            {"nl"},
            {"no"},
            {"pl"},
            {"pt"},
            {"ro"},
            {"ru"},
            {"sk"},
            {"sl"},
            {"sq"},
            {"sv"},
            {"th"},
            {"tr"},
            {"uk"},
            {"zh"},
            {"zh", "TW"}
    };

    /**
     * Sets both the EditText showing the current value and the private wheel paint that draws the
     * neighbouring values. If reflection fails, the exception is logged and neither colour
     * changes, because setTextColor comes after the field lookup.
     */
    public static void setNumberPickerTextColor(NumberPicker numberPicker, int color)
    {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            // The work is done once for each EditText child found.
            if(child instanceof EditText){
                try{
                    // The wheel paint is private, so it is reached via reflection
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    // Forces a redraw so the wheel picks up the new paint colour.
                    numberPicker.invalidate();
                }
                catch(NoSuchFieldException e){
                    // A missing field or blocked access only logs a warning, and the picker keeps
                    // its default colours.
                    Log.w("NumberPickerTextColor", e);
                }catch(IllegalAccessException e){
                    Log.w("NumberPickerTextColor", e);
                }catch(IllegalArgumentException e){
                    Log.w("NumberPickerTextColor", e);
                }
            }
        }
    }
    /**
     * A positive iconIndex shows the asset icon on the opaque circle0 background. Otherwise it
     * shows up to two initials from title on a circle whose drawable and transparency come from
     * id, or with no circle when id is 0. small selects getImageBitmapSmall.
     */
    public static void setCategoryImage(AssetManager assetManager, ImageView categoryImage, TextView categoryText, View categoryBackground, int iconIndex, String title, long id, boolean small)
    {
        if (iconIndex > 0)
        {
            if (small)
                categoryImage.setImageBitmap(getImageBitmapSmall(assetManager, iconIndex));
            else
                categoryImage.setImageBitmap(getImageBitmap(assetManager, iconIndex));
            categoryImage.setVisibility(View.VISIBLE);
            categoryText.setVisibility(View.INVISIBLE);
            categoryBackground.setVisibility(View.VISIBLE);
            categoryBackground.setBackgroundResource(R.drawable.circle0);
            categoryBackground.getBackground().setAlpha(255);
        }
        else {
            if (title != null) {
                // Initials of up to two words, preferring the longer words
                String[] words = title.trim().split("\\W+");
                String abbr="";
                // Each pass takes first letters only from words longer than m and stops at two
                // letters, so longer words are tried first. "Car and home" finds only "H" at m =
                // 3, then "CA" at m = 2. If no pass reaches two letters, the last pass's result
                // stays, so "Food" gives "F" and an empty title gives "".
                for (int m=3;m>=0;m--) {
                    abbr = "";
                    for (String word : words) {
                        if (word.length() > m)
                            abbr += word.substring(0, 1).toUpperCase();
                        if (abbr.length() > 1)
                            break;
                    }
                    if (abbr.length()>1)
                        break;
                }
                categoryText.setText(abbr);
            } else
                categoryText.setText(null);
            categoryImage.setVisibility(View.INVISIBLE);
            categoryText.setVisibility(View.VISIBLE);
            // A zero id gets no background circle behind its initials.
            if (id==0) {
                categoryBackground.setVisibility(View.INVISIBLE);
            }
            else {
                categoryBackground.setVisibility(View.VISIBLE);
                // id modulo nine picks one of the nine circles, and Math.abs keeps negative ids in
                // range. id 10 gives 1, which is circle2, and id -5 gives 5.
                categoryBackground.setBackgroundResource(CategoryBackgrounds[Math.abs(((Long) (id % CategoryBackgrounds.length)).intValue())]);
                // Alpha is 90 plus id modulo 165, rounded down to a multiple of 15. id 100 gives
                // 190 and then 180. Non-negative ids span 90 to 240.
                categoryBackground.getBackground().setAlpha((((Long) (90 + id % 165)).intValue() / 15) * 15);
            }
        }
    }

    /**
     * Same as the full form, always with the full-size icon.
     */
    public static void setCategoryImage(AssetManager assetManager, ImageView categoryImage, TextView categoryText, View categoryBackground, int iconIndex, String title, long id)
    {
        setCategoryImage(assetManager, categoryImage, categoryText, categoryBackground, iconIndex, title, id, false);
    }

    /**
     * circle0 is not in this list. In the shown code it is used only behind icons.
     */
    private static final int[] CategoryBackgrounds = {R.drawable.circle1, R.drawable.circle2, R.drawable.circle3, R.drawable.circle4, R.drawable.circle5, R.drawable.circle6, R.drawable.circle7, R.drawable.circle8, R.drawable.circle9};

    /**
     * Uppercases the default locale's full string, including any country part, and tests for
     * substrings in a fixed order, where the first match wins. "pt_BR" matches PT, "uk_UA" matches
     * UA in the first test, and "en_DE" matches DE through its country. If nothing matches, the
     * general address is returned.
     */
    public static String getSiteUrl()
    {
        if (Locale.getDefault().toString().toUpperCase().contains("RU") || Locale.getDefault().toString().toUpperCase().contains("UA"))
            return "https://www.vendor-ru.example/";
        else
        if (Locale.getDefault().toString().toUpperCase().contains("FR"))
            return "https://www.vendor.example/fr/";
        else
        if (Locale.getDefault().toString().toUpperCase().contains("DE"))
            return "https://www.vendor.example/de/";
        else
        if (Locale.getDefault().toString().toUpperCase().contains("IT"))
            return "https://www.vendor.example/it/";
        else
        if (Locale.getDefault().toString().toUpperCase().contains("PT"))
            return "https://www.vendor.example/pt/";
        else
        if (Locale.getDefault().toString().toUpperCase().contains("PL"))
            return "https://www.vendor.example/pl/";
        else
        if (Locale.getDefault().toString().toUpperCase().contains("ES"))
            return "https://www.vendor.example/es/";
        else
        if (Locale.getDefault().toString().toUpperCase().contains("TR"))
            return "https://www.vendor.example/tr/";
        return "https://www.vendor.example/";
    }
    /**
     * Uses the same RU or UA substring test as getSiteUrl to choose between two support addresses.
     */
    public static String getSupportURL()
    {
        if (Locale.getDefault().toString().toUpperCase().contains("RU") || Locale.getDefault().toString().toUpperCase().contains("UA"))
            return "https://community.vendor-ru.example/";
        else
            return "https://community.vendor.example/";
    }

    /**
     * Copies in 1 KB chunks and overwrites any existing file at outputPath. Any exception is
     * printed and gives false, and an output file already partly written stays in place.
     */
    public static boolean copyFile(String inputPath, String outputPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();

            return true;
        }

        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // Covers the failure path, where the explicit close calls above were never reached.
            IOUtils.closeQuietly(in, out);
        }
    }

    /**
     * Returns "" for a null uri. Otherwise it reads the display-name column from the first row the
     * content resolver returns. When there is no row, the cursor is null or the query throws, it
     * falls back to the URI's last path segment.
     */
    public static String getFileName(Uri uri, Context context) {
        if (uri == null)
            return "";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            // Runs even after the early return inside try, so the cursor is always released.
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries.
     * Failures are silent, and only successful deletions are logged.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        if(fileOrDirectory.delete())
            Log.d("File deleted", fileOrDirectory.getAbsolutePath());
    }

    /**
     * Starts the Play in-app review only when premium is enabled, more than 5 whole days have
     * passed since first launch, and more than 30 whole days since the last request. Days are
     * rounded down by integer division, so 5 days and 23 hours still counts as 5. A missing
     * first-launch date defaults to now and blocks the request. A missing request date defaults to
     * 0 and lets it through.
     */
    public static void requestReview(Activity activity)
    {
        SharedPreferences preferences = SydezaFinanceApplication.Preferences;
        long FirstLaunchDate = preferences.getLong(FIRST_LAUNCH_DATE, new Date().getTime());
        long dateDiff = new Date().getTime() - FirstLaunchDate;

        long ReviewRequestDate = preferences.getLong(REVIEW_REQUEST_DATE, 0);
        long ReviewDateDiff = new Date().getTime() - ReviewRequestDate;

        if (!SydezaFinanceApplication.storeManager.isPremiumEnabled() || dateDiff / MILSEC_PER_DAY <= 5 || ReviewDateDiff / MILSEC_PER_DAY <= 30)
            return;

        // The timestamp is saved before the flow starts, so a request that then fails still starts
        // a new 30-day wait.
        preferences.edit().putLong(REVIEW_REQUEST_DATE, new Date().getTime()).apply();

        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // A failed request is dropped. On success the flow is launched, and its completion
                // is only logged because the Review API does not report whether the user left a
                // review.
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            Log.d("requestReview", "complete");
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a file through an explicit chooser that leaves out this app's own activities. A null
     * uri does nothing.
     */
    public static void shareUri(Context context, Uri fileUri)
    {
        if (fileUri == null)
            return;

        String type;
        // A non-content URI is treated as a file path and wrapped through the FileProvider with
        // authority package name plus ".fileprovider". getUriForFile throws if no such provider is
        // set up or the path is outside its configured roots.
        if (!fileUri.toString().startsWith("content")) {
            File file = new File(fileUri.getPath());
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        ContentResolver cR = context.getContentResolver();
        // The MIME type comes from the resolver for the content URI and is used both to find
        // targets and on each targeted intent.
        type = cR.getType(fileUri);
        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent intentShareFile = new Intent();
        intentShareFile.setAction(Intent.ACTION_SEND);
        intentShareFile.setType(type);

        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intentShareFile, 0);
        if(!resInfo.isEmpty()){
            for (ResolveInfo resolveInfo : resInfo) {
                // The app's own activities are skipped. Each other target gets its own explicit
                // intent carrying the stream and a read grant for the URI.
                if (!resolveInfo.activityInfo.packageName.equals(context.getPackageName())) {
                    Intent targeted = new Intent(Intent.ACTION_SEND);
                    targeted.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    targeted.setAction(Intent.ACTION_SEND);
                    targeted.putExtra(Intent.EXTRA_STREAM, fileUri);
                    targeted.setType(type);
                    targeted.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    targeted.setPackage(resolveInfo.activityInfo.packageName);
                    targetedShareIntents.add(targeted);
                }
            }
            // The first target becomes the chooser's main intent and the rest are passed as extra
            // initial intents. With no target but the app itself, nothing is shared.
            if (!targetedShareIntents.isEmpty()) {
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), context.getResources().getString(R.string.loc_85));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                context.startActivity(chooserIntent);
            }
        }
    }

    /**
     * Clamps data into the range between _min and _max. The bounds may be given in either order:
     * inrange(15, 10, 5) uses min 5 and max 10 and returns 10.
     */
    public static int inrange(int data, int _min, int _max)//включая границы
    {
        int min = _min<=_max ? _min : _max;
        int max = _min>_max ? _min : _max;
        if (data<min)
            return min;
        else
        if (data>max)
            return max;
        else
            return data;
    }
}
