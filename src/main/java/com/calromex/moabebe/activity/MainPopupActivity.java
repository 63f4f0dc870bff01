/*
 * Shows the main ad popups as a full-screen, swipeable pager and sends the detail button to each
 * item's target. The popup list comes from the launching intent. Each page is an image inside a
 * scroll view, taken from an in-memory LRU cache or fetched with AQuery, and shrunk to at most
 * 2048 pixels tall before it is shown and cached. The detail button's label follows the current
 * page, and pressing it opens an external browser or MainActivity with the item's URL; the browser
 * route can first get a one-time login code from the server. Closing for today saves the current
 * date in preferences.
 */
package com.calromex.moabebe.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calromex.moabebe.Constants;
import com.calromex.moabebe.R;
import com.calromex.moabebe.authorization.AccessToken;
import com.calromex.moabebe.model.ADPopup;
import com.calromex.moabebe.model.ApiResult;
import com.calromex.moabebe.util.APICode;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.CommonUtil;
import com.calromex.moabebe.util.DateUtil;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.PrefManager;
import com.calromex.moabebe.util.StringUtil;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPopupActivity extends BaseActivity {

    private static final String TAG = "MainPopupActivity";
    private static final String BUNDLE_KEY_CONTENT = "MainPopupFragment:Content";
    /**
     * Items in pager order; the adapter, the page listener and the detail button all index into
     * this same list.
     */
    private ArrayList<ADPopup> popupList;
    private PopupAdapter adapter;
    private ViewPager viewPager;
    private PageIndicator pageIndicator;
    private TextView detailButton;
    /**
     * Decoded page images keyed by image URL, with sizes counted in kilobytes; created in
     * onCreate.
     */
    private LruCache<String, Bitmap> bitmapCache;
    /**
     * Image URL of the page the adapter built most recently.
     */
    private String content = "";

    /**
     * Tallest image height that is shown as is; taller bitmaps are scaled down to it.
     */
    private int maxTextureSize = 0;

    /**
     * Opens the URI in whichever app handles ACTION_VIEW, and the new-task flag starts that app in
     * its own task.
     */
    private void openUri(Uri uri) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setData(uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Asks the server for a one-time code, then opens a redirect URL in the browser that carries
     * the code and the target URL as query parameters.
     */
    private void openUrlWithOtp(final String url) {
        String apiImwebOtpURL = APIUtil.getPrevURL(APIUtil.URL_GET_OTP);
        // param
        Map<String, String> data = new HashMap<>();
        data.put(APICode.Key.OS_TYPE, APICode.Value.OS_ANDROID);
        data.put(APICode.Key.APP_VER, CommonUtil.getAppVersion(this));
        data.put(APICode.Key.AUTH_TOKEN, AccessToken.createFromCache(this).getAccessTokenString());

        mAq.ajax(apiImwebOtpURL, data, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String callbackUrl, JSONObject json, AjaxStatus status) {
                // The loading layout is hidden on every response, whether it succeeds or not.
                mAq.find(R.id.layout_loading).gone();
                if (json != null) {
                    try {
                        ApiResult result = new ApiResult(json);
                        if (result.isSuccess()) {
                            // 발급받은 OTP로 로그인 후 목적 URL로 이동
                            Uri.Builder builder = Uri.parse(APIUtil.getPrevURL(APIUtil.URL_OTP_GO)).buildUpon();
                            builder.appendQueryParameter(APICode.Key.OS_TYPE, APICode.Value.OS_ANDROID);
                            // The code comes from the response's login_otp field. If that field is
                            // missing, JSONException is caught below and nothing opens.
                            builder.appendQueryParameter("otp", json.getString("login_otp"));
                            builder.appendQueryParameter("url", url);
                            openUri(builder.build());
                        } else {
                            // On a failed result the server's message is shown instead of opening
                            // anything.
                            showToast(result.getResultMsg());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.e(TAG, "ajax callback is null, json : " + json);
                }
            }
        });
    }

    /**
     * Hands the URL to MainActivity and closes the popup, so back does not return to it.
     */
    private void openMainWithUrl(String url) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Constants.EXTRA_URL, url);
        startActivity(intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish to suppress the closing animation; onBackPressed goes through
        // here too.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tapping outside the popup window does not close it; only the close boxes, back or a
        // detail action do.
        this.setFinishOnTouchOutside(false);
        // This must run before setContentView, or requestWindowFeature throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_main_ad);

        // Lifts StrictMode checks for this thread, so disk or network calls made on it are not
        // flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        maxTextureSize = 2048;

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The launching intent must supply this list, because the log line below calls size() on
        // it.
        popupList = getIntent().getParcelableArrayListExtra(Constants.EXTRA_POPUP_LIST);

        LogUtil.e(TAG, "onCreate(), popupList size() : " + popupList.size());

        detailButton = (TextView) findViewById(R.id.btn_view_detail);
        adapter = new PopupAdapter(this, popupList);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);

        // onPageSelected does not fire for the first page, so its label is set here. An empty
        // label keeps the layout's default text.
        if (popupList.size() > 0 && !StringUtil.isEmpty(popupList.get(0).getButtonText())) {
            detailButton.setText(popupList.get(0).getButtonText());
        }
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // The item comes from the pager's current position; an item with no button text
                // falls back to the default detail label.
                ADPopup item = popupList.get(viewPager.getCurrentItem());
                if (StringUtil.isEmpty(item.getButtonText())) {
                    detailButton.setText(getString(R.string.btn_popup_view_detail));
                } else {
                    detailButton.setText(item.getButtonText());
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        LinearLayout boxCloseToday = (LinearLayout) findViewById(R.id.box_mainpopup_close3);
        LinearLayout boxClose = (LinearLayout) findViewById(R.id.box_mainpopup_close);

        boxCloseToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores today's date in FORMAT_DATE_TYPE_3 under the day-hide key before closing.
                String today = DateUtil.getDateToStringFromFormat(DateUtil.FORMAT_DATE_TYPE_3, new Date());
                PrefManager.setValueString(MainPopupActivity.this, PrefManager.KEY_MAIN_AD_DAY_HIDE, today);
                finish();
            }
        });
        boxClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on the page on screen. Browser items open externally, through the OTP flow
                // when isOtpLogin is set, and webview items open in MainActivity. Any other type
                // does nothing.
                ADPopup item = popupList.get(viewPager.getCurrentItem());


                if (item.getType().equals("browser")) {
                    if (item.isOtpLogin()) {
                        openUrlWithOtp(item.getUrl());
                    } else {
                        openUri(Uri.parse(item.getUrl()));
                    }
                } else if (item.getType().equals("webview")) {
                    openMainWithUrl(item.getUrl());
                }
            }
        });

        // The budget is one eighth of the heap limit, in kilobytes. For example, a 256 MB limit is
        // 262144 KB, which gives a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            protected int sizeOfBitmap(String key, Bitmap value) {
                // Cost is the bitmap's byte count in kilobytes, the same unit as the budget; at
                // four bytes per pixel, a 1000 by 2000 bitmap costs 8000000 / 1024 = 7812.
                return value.getByteCount() / 1024;
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }
        };

        // Restores the last image URL when the saved state carries one.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_KEY_CONTENT)) {
                content = savedInstanceState.getString(BUNDLE_KEY_CONTENT);
            }
        }
    }

    /**
     * Builds one page per popup, an ImageView wrapped in a ScrollView, and returns that page view
     * itself as the key object for ViewPager.
     */
    class PopupAdapter extends PagerAdapter {
        private final String TAG = "PopupAdapter";
        private ArrayList<ADPopup> popups;
        private Context context;
        private int position;

        public PopupAdapter(Context context, ArrayList<ADPopup> popups) {
            this.context = context;
            this.popups = popups;

            LogUtil.e(TAG, "PopupAdapter(), popupList.size() : " + this.popups.size());
        }

        public Bitmap getCachedBitmap(String imageKey) {
            return bitmapCache.get(imageKey);
        }

        /**
         * Adds a bitmap only when its URL has no entry yet, so the first bitmap stored for a URL
         * is kept.
         */
        public void cacheBitmap(String imageKey, Bitmap bitmap) {
            if (getCachedBitmap(imageKey) == null) {
                bitmapCache.put(imageKey, bitmap);
            }
        }

        public Bitmap downloadBitmap(String urlStr) {
            Bitmap bmp = null;
            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bmp = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
            }
            return bmp;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the ScrollView that instantiateItem returned for this page.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return popups.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            String imgUrl = popups.get(position).getImgUrl();
            String url = popups.get(position).getUrl();

            LogUtil.e(TAG, "instantiateItem(), ===========================");
            LogUtil.d(TAG, "instantiateItem(), position : " + position);
            LogUtil.d(TAG, "instantiateItem(), imgUrl : " + imgUrl);
            LogUtil.e(TAG, "instantiateItem(), url : " + url);

            // Each new page overwrites the shared content field with its image URL, which is also
            // the cache key.
            content = imgUrl;

            Bitmap bitmap = getCachedBitmap(content);

            final ImageView imageView = new ImageView(context);

            LogUtil.e(TAG, "instantiateItem(), 2 bitmap : " + bitmap);
            LogUtil.e(TAG, "instantiateItem(), 2 mContent : " + content);
            LogUtil.e(TAG, "instantiateItem(), 2 mMaxTextureSize : " + maxTextureSize);

            if (bitmap != null) {
                // The new width keeps the aspect ratio at maxTextureSize height. For example, 1000
                // by 4096 gives 1000 * (2048 / 4096) = 500, so the image becomes 500 by 2048.
                // Images no taller than 2048 are shown as they are, and newWidth goes unused.
                int newWidth = (int) (bitmap.getWidth() * ((float) maxTextureSize / bitmap.getHeight()));

                if (bitmap.getHeight() > maxTextureSize) {
                    imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, newWidth, maxTextureSize, true));
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            } else {
                // The image is fetched off the UI thread; the page shows it when it arrives.
                mAq.ajax(content, Bitmap.class, new AjaxCallback<Bitmap>() {
                    @Override
                    public void callback(String imageUrl, Bitmap mainPopupBitmap, AjaxStatus status) {
                        try {
                            // A null bitmap makes getWidth throw; the catch below then leaves the
                            // page blank and caches nothing.
                            int newWidth = (int) (mainPopupBitmap.getWidth() * ((float) maxTextureSize / mainPopupBitmap.getHeight()));
                            if (mainPopupBitmap.getHeight() > maxTextureSize) {
                                mainPopupBitmap = Bitmap.createScaledBitmap(mainPopupBitmap, newWidth, maxTextureSize, true);
                            }
                            imageView.setImageBitmap(mainPopupBitmap);
                            // The bitmap is cached after scaling, under the URL the callback
                            // reports, so a later page with the same URL reuses the reduced
                            // bitmap.
                            cacheBitmap(imageUrl, mainPopupBitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Adjusted bounds let the view take the image's aspect ratio, so a tall image can
            // scroll inside the ScrollView.
            imageView.setAdjustViewBounds(true);

            ScrollView scrollView = new ScrollView(context);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            scrollView.addView(imageView);
            // Index 0 places the new page first among the container's children.
            container.addView(scrollView, 0);

            return scrollView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem returns the very view it added to the
            // container.
            return view == object;
        }
    }
}
