/*
 * Shows a swipeable onboarding tutorial. An about slide is always shown, a battery-optimization
 * slide only while the app is not exempt, and an autostart slide only when an autostart intent
 * exists. SlidesAdapter inserts a blank slide at position 0 into the same list that onCreate
 * holds, so that list's size equals the page count. The buttons, the back key and the page
 * listener keep currentPage in step and hide Previous on the first page. Reaching the last page
 * calls showLastPageControls, which turns Next into a permission or finish button and freezes
 * paging.
 */
package com.tordelix.tzevaadom;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.FinishButtonListener;
import app.core.PermissionButtonListener;

import com.google.android.material.tabs.TabLayout;
import com.tordelix.tzevaadom.SSE.Monitor;
import com.tordelix.tzevaadom.SSE.SSEService;

import java.util.ArrayList;
import java.util.List;

public class Tutorial extends AppCompatActivity {

    /**
     * The no-argument form leaves the texts null and the image id 0, which makes the blank first
     * page.
     */
    public static class Slide {
        public String title;
        public String description;
        public String footer;
        public int imageResId;

        public Slide() {
        }

        public Slide(String title, String description, String footer, int imageResId) {
            this.title = title;
            this.description = description;
            this.footer = footer;
            this.imageResId = imageResId;
        }
    }

    public static class SlidesAdapter extends PagerAdapter {

        public Activity activity;
        public List<Slide> slides;

        /**
         * The blank slide is added to the caller's own list, so with two real slides the list
         * holds three entries and the last position is 2.
         */
        public SlidesAdapter(Activity activity, List<Slide> slides) {
            this.activity = activity;
            this.slides = slides;
            slides.add(0, new Slide());
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated view itself, as instantiateItem returns it.
            return view == object;
        }

        /**
         * Inflates one slide; the blank slide at index 0 has no texts and no image.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Slide slide = slides.get(position);
            View view = LayoutInflater.from(activity).inflate(R.layout.tutorial_slide, container, false);
            ((TextView) view.findViewById(R.id.slideTitle)).setText(slide.title);
            ((TextView) view.findViewById(R.id.slideDescription)).setText(slide.description);
            ((TextView) view.findViewById(R.id.slideFooter)).setText(slide.footer);
            ImageView image = view.findViewById(R.id.slideImage);
            // An image id of 0 means no image, and the image view is removed from the layout.
            if (slide.imageResId != 0) {
                image.setImageResource(slide.imageResId);
            } else {
                image.setVisibility(View.GONE);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public Button prevButton;
    public Button nextButton;
    public int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SSEService.SseUtils.applyRtlLayout(this);
        setContentView(R.layout.tutorial_screen);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        nextButton = findViewById(R.id.next);
        prevButton = findViewById(R.id.prev);

        // On creation currentPage is 0, so Previous starts hidden.
        prevButton.setVisibility(currentPage == 0 && prevButton.isEnabled() ? View.GONE : View.VISIBLE);

        final List<Slide> slideList = new ArrayList<>();
        slideList.add(new Slide(getString(R.string.appName), getString(R.string.about), "", R.drawable.ic_redalert));
        if (!Monitor.isBatteryOptimizationIgnored(this))
            slideList.add(new Slide(getString(R.string.batteryOptimizationTitle), getString(R.string.batteryOptimizationContentShorter), getString(R.string.tutorialSummary), 0));
        if (Monitor.getAutoStartIntent(this) != null)
            slideList.add(new Slide(getString(R.string.autoStartTitle), getString(R.string.autoStartContent), "", 0));

        viewPager.setAdapter(new SlidesAdapter(this, slideList));
        tabLayout.setupWithViewPager(viewPager);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage = viewPager.getCurrentItem();
                // Once the last page is reached, showLastPageControls replaces this listener, so
                // Next then grants permissions or finishes instead of paging.
                if (currentPage < slideList.size())
                    viewPager.setCurrentItem(++currentPage);
                prevButton.setVisibility(currentPage == 0 && prevButton.isEnabled() ? View.GONE : View.VISIBLE);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage = viewPager.getCurrentItem();
                if (currentPage > 0)
                    viewPager.setCurrentItem(--currentPage);
                prevButton.setVisibility(currentPage == 0 && prevButton.isEnabled() ? View.GONE : View.VISIBLE);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int pixelOffset) {
                // This can fire during a scroll before the page is selected, so the last-page
                // controls may appear early and be applied more than once.
                currentPage = position;
                if (position == slideList.size() - 1) {
                    // With only one real slide the last page is position 1, and it ends the
                    // tutorial directly; with more slides it first asks for the battery and
                    // autostart permissions.
                    showLastPageControls(Tutorial.this, position != 1);
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                if (position == slideList.size() - 1) {
                    showLastPageControls(Tutorial.this, position != 1);
                }
                // Previous is hidden on page 0, and also stays visible once disabled, because the
                // check requires isEnabled.
                prevButton.setVisibility(position == 0 && prevButton.isEnabled() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    /**
     * Called with true when any permission slide exists, and with false when only the about slide
     * is shown.
     */
    public static void showLastPageControls(Tutorial tutorial, boolean openPermissionScreens) {
        if (openPermissionScreens) {
            tutorial.nextButton.setText(tutorial.getString(R.string.givePermission));
            tutorial.nextButton.setOnClickListener(new PermissionButtonListener(tutorial));
        } else {
            tutorial.nextButton.setText(tutorial.getString(R.string.endButton));
            tutorial.nextButton.setOnClickListener(new FinishButtonListener(tutorial));
        }
        // During a fake drag, ViewPager ignores touch swipes, so the user stays on the last page.
        tutorial.viewPager.beginFakeDrag();
        tutorial.prevButton.setVisibility(View.GONE);
        // Disabling Previous also makes the back key do nothing from here on, since the current
        // page is no longer 0.
        tutorial.prevButton.setEnabled(false);
        tutorial.tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity together with the activities beneath it in the task;
        // on any later page, back acts as Previous.
        if (currentPage == 0 || prevButton == null) {
            finishAffinity();
        } else {
            if (prevButton.isEnabled())
                prevButton.callOnClick();
        }
    }
}
