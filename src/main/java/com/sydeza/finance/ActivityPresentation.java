/*
 * Runs a swipeable introduction made of slides, each with a title, description and image, shown in
 * a ViewPager with matching tabs. onCreate fills a private adapter with slide data in order,
 * adding two extra slides when Utils.isProVersion() is true, and the adapter builds each page as a
 * FragmentSlide from that data. Leaving through onBackPressed, whether by back, the close button
 * or a returning activity result, records in preferences that the introduction has been shown.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ActivityPresentation extends AppCompatActivity {

    PagerAdapter mPagerAdapter;
    ViewPager mViewPager;
    Button mButtonClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentation);
        mButtonClose = (Button) findViewById(R.id.button_close);

        // Slides appear in the order of the addFragment calls. Without the pro version there are 8
        // slides; with it, two more go right after the first, giving 10.
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

        mPagerAdapter.addFragment(getResources().getString(R.string.loc_37003),
                getResources().getString(R.string.loc_37004),
                R.drawable.sync);

        if (Utils.isProVersion()) {
            mPagerAdapter.addFragment(getResources().getString(R.string.loc_35920),
                    getResources().getString(R.string.loc_36005),
                    R.drawable.accounts);

            mPagerAdapter.addFragment(getResources().getString(R.string.loc_35900),
                    getResources().getString(R.string.loc_35901),
                    R.drawable.categories);
        }

        mPagerAdapter.addFragment(getResources().getString(R.string.loc_37005),
                getResources().getString(R.string.loc_37006), R.drawable.wizard);

        mPagerAdapter.addFragment(getResources().getString(R.string.loc_68),
                getResources().getString(R.string.loc_75), R.drawable.text_message);

        mPagerAdapter.addFragment(getResources().getString(R.string.loc_35980),
                getResources().getString(R.string.loc_35981), R.drawable.currencies);

        mPagerAdapter.addFragment(getResources().getString(R.string.loc_35960),
                getResources().getString(R.string.loc_35961), R.drawable.reports);

        mPagerAdapter.addFragment(getResources().getString(R.string.loc_35950),
                getResources().getString(R.string.loc_35951), R.drawable.budget);

        mPagerAdapter.addFragment(getResources().getString(R.string.loc_35940),
                getResources().getString(R.string.loc_35941), R.drawable.loan);

        mPagerAdapter.addFragment(getResources().getString(R.string.loc_35910),
                getResources().getString(R.string.loc_35911), R.drawable.scheduler);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        // Relabels the close button on each page change. The last page, at index count minus 1 (7
        // of 8, or 9 of 10), gets one label, and every other page gets the other. The listener
        // fires only on a change, so page 0 starts with the layout's label.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mButtonClose.setText(getResources().getString(
                        (position == mPagerAdapter.getCount() - 1) ? R.string.loc_8 : R.string.loc_35002));
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context context) {
        SharedPreferences preferences = SydezaFinanceApplication.Preferences;
        super.attachBaseContext(Utils.SetLanguage(context,
                preferences.getString("ApplicationLanguage", ""),
                preferences.getString("ApplicationLanguageCountry", "")));
    }

    /**
     * Any returning activity result, whatever its code, ends the tour through onBackPressed so
     * that the shown flag is saved. super runs first so the result still reaches a fragment that
     * started the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        onBackPressed();
    }

    /**
     * Sets AppPresented before the activity finishes; apply writes the flag asynchronously.
     */
    @Override
    public void onBackPressed() {
        SydezaFinanceApplication.Preferences.edit().putBoolean("AppPresented", true).apply();
        super.onBackPressed();
    }

    /**
     * Keeps slide data in three parallel lists that addFragment appends to together, so index i in
     * each list belongs to the same slide. The size of the title list is the page count. As a
     * state adapter, it may destroy pages and later rebuild them through getItem.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        private final List<String> mTitles = new ArrayList<>();
        private final List<String> mDescriptions = new ArrayList<>();
        private final List<Integer> mImages = new ArrayList<>();

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void addFragment(String title, String description, int image) {
            mTitles.add(title);
            mDescriptions.add(description);
            mImages.add(image);
        }

        @Override
        public Fragment getItem(int position) {
            // Every page from this adapter is created with its buy button, subtitle and discount
            // text hidden.
            return FragmentSlide.newInstance(mTitles.get(position), mDescriptions.get(position), mImages.get(position), false);
        }

        @Override
        public int getCount() { return mTitles.size(); }
    }

    /**
     * The slide's content travels in the arguments bundle rather than in fields. This lets the
     * system recreate the fragment with the no-argument constructor and still show the same slide.
     */
    public static class FragmentSlide extends Fragment {
        public static FragmentSlide newInstance(String title, String description, int image, boolean showButton) {
            FragmentSlide fragmentSlide = new FragmentSlide();
            Bundle args = new Bundle();
            args.putString("Title", title);
            args.putString("Description", description);
            args.putInt("Image", image);
            args.putBoolean("ButtonVisible", showButton);
            fragmentSlide.setArguments(args);
            return fragmentSlide;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_slide, container, false);
            ((TextView)view.findViewById(R.id.title)).setText(getArguments().getString("Title"));
            ((TextView)view.findViewById(R.id.description)).setText(getArguments().getString("Description"));
            // An image id of 0 means no image, and the layout's own image is kept.
            if (getArguments().getInt("Image") != 0)
                ((ImageView)view.findViewById(R.id.image)).setImageResource(getArguments().getInt("Image"));
            // Subtitle, discount text and buy button share the ButtonVisible flag, so they appear
            // or hide together.
            view.findViewById(R.id.subtitle).setVisibility(getArguments().getBoolean("ButtonVisible") ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.discount_text).setVisibility(getArguments().getBoolean("ButtonVisible") ? View.VISIBLE : View.GONE);

            view.findViewById(R.id.button_buy).setVisibility(getArguments().getBoolean("ButtonVisible") ? View.VISIBLE : View.GONE);
            // The buy button opens the premium screen for a result. When that screen returns, the
            // host's onActivityResult closes the tour.
            if (getArguments().getBoolean("ButtonVisible")) {
                view.findViewById(R.id.button_buy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(),
                                com.sydeza.finance.ActivityPremiumVersion.class);
                        startActivityForResult(intent, 0);
                    }
                });
            }
            return view;
        }
    }
}
