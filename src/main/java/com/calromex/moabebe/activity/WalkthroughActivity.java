/*
 * Shows a six-page swipeable introduction, where each page pairs a background image with a text
 * image and a circle indicator tracks the current page, plus login and join buttons. Either button
 * opens MainActivity at the matching URL and then finishes this screen. Any ad popup list that
 * came in the launching intent is passed on to MainActivity. onCreate reads that list before the
 * buttons are usable, so a click always sees its final value.
 */
package com.calromex.moabebe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calromex.moabebe.Constants;
import com.calromex.moabebe.R;
import com.calromex.moabebe.model.ADPopup;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.LogUtil;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class WalkthroughActivity extends BaseActivity implements View.OnClickListener{

    private final String tag = "WalkthroughActivity";
    private ViewPager pager;
    private StepPagerAdapter adapter;
    private PageIndicator indicator;
    /**
     * Ad popup list taken from the launching intent in onCreate; it stays null when the intent
     * carries no such extra.
     */
    private ArrayList<ADPopup> adPopups;

    /**
     * Builds the intent from the given URL, an ad-popup-check flag that is always true, and the
     * popup list when there is one. finish() then removes this screen, so going back from
     * MainActivity does not return to the walkthrough.
     */
    private void startMainActivity(String url){
        LogUtil.d(tag, "startMainActivity, url : " + url + ", adPopups : " + adPopups);

        Intent i = new Intent(WalkthroughActivity.this, MainActivity.class);
        i.putExtra(Constants.EXTRA_URL, url);
        i.putExtra(Constants.EXTRA_AD_POPUP_CHECK, true);

        // When the list is null the extra is left out entirely, so MainActivity sees no popup list
        // rather than an empty one.
        if(adPopups != null) {
            i.putParcelableArrayListExtra(Constants.EXTRA_POPUP_LIST, adPopups);
        }
        startActivity(i);
        finish();
    }

    /**
     * Since super is never called, the default finish does not run; the buttons are the only way
     * forward from this screen.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled on the walkthrough screen
    }

    @Override
    public void onClick(View v) {
        // Only the two button ids are registered with this listener in onCreate, so no other view
        // reaches this switch.
        switch (v.getId()){
            case R.id.btn_login:
                startMainActivity(APIUtil.getURL(APIUtil.URL_LOGIN));
                break;

            case R.id.btn_join:
                startMainActivity(APIUtil.getURL(APIUtil.URL_JOIN));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_join).setOnClickListener(this);

        // Read once, before any click can call startMainActivity, which forwards this same
        // reference.
        adPopups = getIntent().getParcelableArrayListExtra(Constants.EXTRA_POPUP_LIST);

        adapter = new StepPagerAdapter();
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // setViewPager is called after setAdapter, so the indicator can take its dot count from
        // the pager's six pages.
        indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // All three callbacks are empty, so page changes trigger no extra work here.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Inner, non-static adapter, so it can use the activity's getLayoutInflater. Pages are
     * inflated on demand and removed again when the pager drops them.
     */
    class StepPagerAdapter extends PagerAdapter{

        private final String tag = "WalkthroughPagerAdapter";

        /**
         * Parallel to stepTexts: index i of each array supplies page i's background and text
         * image. getCount uses only this array's length, so stepTexts must be at least as long.
         */
        private int[] stepImages = new int[]{
                R.drawable.sph_step01,
                R.drawable.sph_step02,
                R.drawable.sph_step03,
                R.drawable.sph_step04,
                R.drawable.sph_step05,
                R.drawable.sph_step06
        };

        private int[] stepTexts = new int[]{
                R.drawable.sph_step01_txt,
                R.drawable.sph_step02_txt,
                R.drawable.sph_step03_txt,
                R.drawable.sph_step04_txt,
                R.drawable.sph_step05_txt,
                R.drawable.sph_step06_txt
        };


        @Override
        public int getCount() {
            return stepImages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LogUtil.e(tag, "instantiateItem(), position : " + position);

            // Inflated with no parent, then attached by hand below. The view itself is returned as
            // the page key, which isViewFromObject matches by identity.
            View v = getLayoutInflater().inflate(R.layout.item_walkthrough, null);
            ImageView ivBg = (ImageView)v.findViewById(R.id.iv_bg);
            ImageView ivText = (ImageView)v.findViewById(R.id.iv_text);

            ivBg.setImageResource(stepImages[position]);
            ivText.setImageResource(stepTexts[position]);

            container.addView(v, 0);
            return v;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key returned by instantiateItem is the view itself, so the cast is enough to
            // detach that page.
            container.removeView((View)object);
        }
    }
}
