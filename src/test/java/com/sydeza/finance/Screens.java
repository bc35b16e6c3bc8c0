package com.sydeza.finance;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper, not a test: the steps that the screen tests share, on a base made by BaseFixture.
 */
public final class Screens {
    /** The template's default currency, US Dollar. */
    static final long USD = 12;
    /** The template's Euro. */
    static final long EUR = 13;

    private Screens() {
    }

    /**
     * A new base whose AsyncTasks run at once (and post their results), with a "Cash" account in
     * US Dollar; returns the account's ID.
     */
    static long newBaseWithCash() throws IOException {
        BaseFixture.newBase(RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return BaseFixture.account("Cash", USD);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the view out on a 480 x 1600 screen, so that a list makes its rows. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        layout(list);
        return list;
    }

    static View row(Activity screen, int position) {
        return list(screen).getChildAt(position);
    }

    /** The text of the row's view, null where the row has no such view (a header). */
    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Chooses the item of the screen's toolbar menu. */
    static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Types the keys into the real calculator that the screen started with the request, then "=",
     * and hands the calculator's result back to the screen; returns the calculator.
     */
    static Activity calculate(Activity screen, Intent request, int... keys) {
        Activity calculator = Robolectric.buildActivity(ActivityCalculator.class, request).setup().get();
        for (int key : keys)
            calculator.findViewById(key).performClick();
        calculator.findViewById(R.id.buttonResult).performClick();
        shadowOf(screen).receiveResult(request, shadowOf(calculator).getResultCode(), shadowOf(calculator).getResultIntent());
        idle();
        return calculator;
    }

    /** The broadcast of an incoming SMS (one 3GPP part) from the number with the text. */
    static Intent sms(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0, 0x04, (byte) from.length(), (byte) 0x81});
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(new byte[]{0, 0, 0x42, 0x30, 0x11, 0x21, 0x43, 0, 0});
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }
}
