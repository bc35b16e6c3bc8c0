package com.sydeza.finance;

import android.content.Context;
import android.net.Uri;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;

import org.json.JSONException;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * Test helper, not a test: a new base made from the template asset as the app makes it
 * (DataBase.New, SaveToStream to a file, Open, ActivateUser(0)), open as the administrator, and
 * its accounts and categories; a purchase reported by the store; waiting for the app's own threads.
 */
public final class BaseFixture {
    private BaseFixture() {
    }

    /** Returns the base's file in the app's files folder. */
    public static File newBase(Context context) throws IOException {
        InputStream template = context.getAssets().open("template.pfd");
        DataBase.New(template);
        template.close();
        File file = new File(context.getFilesDir(), "base.pfd");
        OutputStream out = new FileOutputStream(file);
        DataBase.SaveToStream(out);
        out.close();
        int err = DataBase.Open(Uri.fromFile(file));
        if (err != DataBase.ERR_OK)
            throw new IOException("Open: " + err);
        DataBase.ActivateUser(0);
        return file;
    }

    /** Adds an account; returns its ID. */
    public static long account(String name, long currencyID) {
        Account account = new Account();
        account.Name = name;
        account.CurrencyID = currencyID;
        return DataBase.AddAccount(account);
    }

    /** Adds a category under a root or another category; returns its ID. */
    public static long category(String name, long parentID) {
        Category category = new Category();
        category.Name = name;
        category.RootID = parentID;
        return DataBase.AddCategory(category);
    }

    /** What a store reports on a completed purchase of the product: test code alone makes the store answer paid. */
    public static void storeReportsPurchase(String sku) throws JSONException {
        Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseTime\":"
                + System.currentTimeMillis() + ",\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
        SydezaFinanceApplication.storeManager.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper until the condition holds, for at most the seconds given (downloads,
     * cloud calls and the file monitor run on their own threads), and asserts that it holds.
     */
    public static void await(int seconds, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < seconds * 20 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }
}
