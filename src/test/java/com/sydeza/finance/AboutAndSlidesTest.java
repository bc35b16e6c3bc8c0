/*
 * Drives the first-start slides and the About screen under Robolectric, building each screen from
 * the intent the one before it started. The slides activity comes from the launcher's first
 * started intent; it is paged to its last slide and closed. A second launcher is then built to
 * show that the close is remembered. The About screen is then checked for its version text, its
 * licence dialog and the intent behind its support link.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.sydeza.finance.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutAndSlidesTest {

    /**
     * The first start shows the slides: paged to the last, Skip becomes Close, and once closed the
     * launcher shows them no more. About shows the version and the charting library's licence.
     */
    @Test
    public void slidesShowOnceAndAboutShowsVersionAndLicence() {
        // setup() runs the launcher through create, start and resume, so on this first start the
        // slides intent is already queued when the next line reads it.
        ActivityFileBrowser launcher = Robolectric.buildActivity(ActivityFileBrowser.class).setup().get();
        ActivityPresentation slides = Robolectric.buildActivity(ActivityPresentation.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        Button close = slides.findViewById(R.id.button_close);
        assertEquals(slides.getString(R.string.loc_35002), close.getText().toString());
        ViewPager pager = slides.findViewById(R.id.viewpager);
        int last = pager.getAdapter().getCount() - 1;
        pager.setCurrentItem(last);
        // Paging posts work to the main looper. Idling it lets the page change and the Skip button
        // relabel before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
        // Reaches the fragment at the last position through the adapter, so that the title of the
        // last slide can be read from its view.
        Fragment slide = (Fragment) pager.getAdapter().instantiateItem(pager, last);
        assertEquals(slides.getString(R.string.loc_35910), ((TextView) slide.getView().findViewById(R.id.title)).getText().toString());
        assertEquals(slides.getString(R.string.loc_8), close.getText().toString());
        close.performClick();
        assertTrue(slides.isFinishing());
        // A fresh launcher, built after the close: a null next intent means the slides are not
        // started again.
        launcher = Robolectric.buildActivity(ActivityFileBrowser.class).setup().get();
        assertNull(shadowOf(launcher).getNextStartedActivity());

        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.chart_license).performClick();
        // The licence text is read from the standard message view of the latest dialog. Only its
        // start is compared with the first licence string.
        TextView licence = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(licence.getText().toString().startsWith(about.getString(R.string.charting_lib_license1)));
        about.findViewById(R.id.support).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Utils.getSupportURL(), link.getDataString());
    }
}
