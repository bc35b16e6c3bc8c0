package com.sydeza.finance;

import android.content.Context;
import android.net.Uri;

import com.sydeza.finance.database.DataBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Test helper, not a test: a new base made from the template asset as the app makes it
 * (DataBase.New, SaveToStream to a file, Open, ActivateUser(0)), open as the administrator.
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
}
